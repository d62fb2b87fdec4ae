package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

//INTERNAL
class DigestEntry {
	DigestEntry(SignedDataStream ctx, AlgorithmID algorithm, byte[] digest) {
		this(ctx);
		this.algorithm = algorithm;
		this.digest = digest;
		// An entry created with an explicit digest value is not active; entries created from only
		// an algorithm or context are marked as active.
		this.active = false;
	}

	DigestEntry(SignedDataStream ctx, AlgorithmID algorithm) {
	  this(ctx);
		this.algorithm = algorithm;
	}
	
	DigestEntry(SignedDataStream ctx) {
		this.ctx = ctx;
		
		active = true;
	}
	
  byte[] digest;
  
  AlgorithmID algorithm;
  
  InputStreamHashEngine hashEngine;
  
  boolean active;
  
  private final SignedDataStream ctx;
  
  void setDigest( byte[] digest ) {
    this.digest = digest;
  }
  
  /**
   * Hashing uses the algorithm OID while equals compares implementation names; an AlgorithmID
   * argument is also treated as equal when its implementation name matches.
   */
  public int hashCode() {
    return algorithm.getAlgorithm().hashCode();
  }

  /**
   * The hash is taken once, from the engine, and cached; it fails if no engine is attached or its
   * stream is not set.
   */
  byte[] getDigest() throws CMSRuntimeException {
    if (digest == null) {
      if (hashEngine == null) {
        throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
      }
      if (hashEngine.getInputStream() == null) {
        throw new CMSRuntimeException("Cannot calculate message digest value. InputStream not set yet!");
      }
      digest = hashEngine.getHash();
    }
    return digest;
  }

  /**
   * Updates the hash engine of this entry with the given data.
   */
  void update(byte[] data) {
    hashEngine.update(data);
  }

  void setActive(boolean active) {
  	this.active = active;
	}
  
  boolean isActive() {
    return active;
  }
  
  public boolean equals( Object digestEntry ) {
    try {
      if( digestEntry instanceof DigestEntry )
	      return this.algorithm.getImplementationName().equals(((DigestEntry)digestEntry).algorithm.getImplementationName());
      else if( digestEntry instanceof AlgorithmID )
        return this.algorithm.getImplementationName().equals(((AlgorithmID)digestEntry).getImplementationName());
    } catch(Exception ex) {
    	// implementation names not comparable: treated as not equal
		} 

		return false;
  }
}
