package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

import java.io.InputStream;
import java.util.Vector;

/**
 * Collection of <CODE>DigestEntry</CODE> which
 * handles the digest entries by the corresponding <CODE>SignedDataStream</CODE>.
 */
class DigestEntryList extends Vector {
  
  /**
   * The corresponding SignedDataStream.
   */    
  private final SignedDataStream owner;
  
  /**
   * Compute the digest value of each active <CODE>DigestEntry</CODE>
   * object in the given byte array.
   *
   * @param data the data to hash.
   * @param restore if set to true the new hash value is computed for each active
   *      DigestEntry, otherwise only for active entries that have no hash engine.
   * @throws NoSuchAlgorithmException If one of the hash algorithms is not supported.
   */
  void computeDigests(byte[] data, boolean restore) throws NoSuchAlgorithmException {
    
    if (data != null) {
      
      /* Choose the SecurityProvider to be used. */
      SecurityProvider sp = owner.securityProvider;
      if (sp == null) {
        sp = SecurityProvider.getSecurityProvider();
      }
      
      DigestEntry current;      
      
      /* Compute a hash value for each active digest entry. */
      for (int i = 0; i < elementCount; i++) {
        current = (DigestEntry)elementData[i];
        if (current.isActive() && (restore || (current.hashEngine == null))) {
          try {
            current.digest = sp.getHash(current.algorithm, data);
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException("No MessageDigest implementation for "
                                                + current.algorithm.getAlgorithm().getName());
          }
        } /* endif */
      } /* endfor */
      
    } /* endif */
    
  } /* computeDigests() */

  
  /**
   * Link the given <CODE>InputStream</CODE> to an <CODE>InputStreamHashEngine</CODE>.
   *
   * @param in  the <CODE>InputStream</CODE> to operate on.
   * @param restore if set to true a new hash engine is set for each active
   *      DigestEntry, otherwise only for active entries that have no hash engine.
   * @return the <CODE>InputStream</CODE> which is used to read the original <CODE>InputStream</CODE>.
   * @throws NoSuchAlgorithmException If one of the hash algorithms is not supported.
   */
  InputStream wrapStreams(InputStream in, boolean restore) throws NoSuchAlgorithmException {
    
    if (in != null) {

      /* Choose the SecurityProvider to be used. */
      SecurityProvider sp = owner.securityProvider;
      if (sp == null) {
        sp = SecurityProvider.getSecurityProvider();
      }
      
      DigestEntry current;      

      /* Wrap each active digest InputStream. */
      for (int i = 0; i < elementCount; i++) {
        current = (DigestEntry)elementData[i];
        if (current.isActive() && (restore || (current.hashEngine == null))) {
          try {
            current.hashEngine = sp.getInputStreamHashEngine(current.algorithm, in);
            in = current.hashEngine.getInputStream();
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException(ex.toString());
          }        
        }
      }
      
    } /* endif */
    
    return in;
  } /* wrapStreams() */
  
  /**
   * Adds active digest entries for the given digest algorithms.
   *
   * @param digestAlgorithms the digest algorithms to add.
   */
  void addAlgorithms(AlgorithmID[] digestAlgorithms) {
    
    for (int i = 0; i < digestAlgorithms.length; i++) {
      addAlgorithm(digestAlgorithms[i]);
    }

  } /* addAlgorithms() */
  
  /**
   * Update the given hash engine with the data provided in the specified array.
   *
   * @param algorithm the hash algorithm.
   * @param buffer    the buffer containing the data bytes to be used to update the
   *                  the hash engine of the specified digest entry.
   * @throws NoSuchAlgorithmException If there is no handler for the specified
   *                                  digest entry.
   */
  void updateDigest(AlgorithmID algorithm, byte[] buffer) throws NoSuchAlgorithmException {

    findEntry(algorithm).update(buffer);
    
  } /* updateDigest() */
  
  /**
   * Compile the digest algorithms to be used.
   *
   * @return the array of <CODE>AlgorithmIDs</CODE>.
   */
  AlgorithmID[] getAlgorithms() {
    
    AlgorithmID[] algorithms = new AlgorithmID[elementCount];
    
    for (int i = 0; i < elementCount; i++) {
      algorithms[i] = ((DigestEntry)elementData[i]).algorithm;
    }
    
    return algorithms;
  } /* getAlgorithms() */

  
  /**
   * Get the index of the <CODE>DigestEntry</CODE> for the given
   * <CODE>AlgorithmID</CODE>.
   *
   * @param algorithmID  the <CODE>AlgorithmID</CODE> to search for.
   * @return the index element of the entry or -1 if no <CODE>DigestEntry</CODE>
   *         could be found for the given <CODE>AlgorithmID</CODE>.
   */  
  private int indexOfEntry(AlgorithmID algorithmID) {
        
    for (int i = 0; i < elementCount; i++) {
      if (((DigestEntry)elementData[i]).equals(algorithmID) ) {
        return i;
      }
    } /* endfor */

    return -1;
  } /* indexOfEntry() */
  
  /**
   * Get the <CODE>DigestEntry</CODE> for the given <CODE>AlgorithmID</CODE>.
   *
   * @param algorithmID  the <CODE>AlgorithmID</CODE> to search for.
   * @return the <CODE>DigestEntry</CODE>.
   * @throws NoSuchAlgorithmException if there is no entry for the specified algorithm.
   * @see #indexOfEntry
   */
  private DigestEntry findEntry(AlgorithmID algorithmID) throws NoSuchAlgorithmException {
    
    DigestEntry current;
    for (int i = 0; i < elementCount; i++) {
      current = (DigestEntry)elementData[i];
      if (current.equals(algorithmID)) {
        return current;
      }
    }
    
    throw new NoSuchAlgorithmException("No such MessageDigest: " + algorithmID.getName());
  } /* findEntry() */
  
  /**
   * Get the digest value computed for the given <CODE>AlgorithmID</CODE>.
   *
   * @param algorithmID  the <CODE>AlgorithmID</CODE> of the digest entry to be processed.
   * @return the digest of the corresponding <CODE>DigestEntry</CODE>.
   * @throws CMSRuntimeException if the digest cannot be obtained.
   * @throws NoSuchAlgorithmException if there is no entry for the specified algorithm.
   */  
  byte[] digestOf(AlgorithmID algorithmID) throws CMSRuntimeException, NoSuchAlgorithmException {

    return findEntry(algorithmID).getDigest();
  } /* digestOf() */
  
  /**
   * Do we already have a <CODE>DigestEntry</CODE> for the given algorithm?
   * @param algorithmID  the <CODE>AlgorithmID</CODE>.
   * @return true if there is an entry for the specified algorithm.
   */
  boolean hasEntry(AlgorithmID algorithmID) {

    try {
      findEntry(algorithmID);
      return true;
    } catch (Exception ex) {}
    
    return false;
  }
  
  /**
   * Adds a digest entry holding the received digest for the given algorithm.
   * 
   * @param algorithmID the algorithm ID to be added to the SignedDataStream's DigestAlgorithmIDs
   * @param digest   the digest computed by the remote SignedData creator
   */
  void addDigest(AlgorithmID algorithmID, byte[] digest) {
    
    DigestEntry entry = new DigestEntry(owner, algorithmID, digest);
    int i = indexOfEntry(algorithmID);
    if (i == -1) {
      addElement(entry);
    } else {
      setElementAt(entry, i);
    }
  }
  
  /**
   * Add the given DigestAlgorithmIdentifier to this
   * <CODE>SignedDataStream</CODE> in an active/inactive state.
   * If the specified DigestEntry already exists and is active, this method does nothing.
   * If an existing digest entry is inactive and <code>activate</code> is set,
   * it is activated.
   *
   * @param algorithmID the <CODE>AlgorithmID</CODE> of the digest algorithm to be added.
   * @param activate the active state of a new entry; if set to true an already
   *        existing inactive entry is activated.
   * @return true if the <CODE>AlgorithmID</CODE> could be added or activated, otherwise false. 
   */
  boolean addAlgorithm(AlgorithmID algorithmID, boolean activate) {

    boolean result = false; 

    if (! hasEntry(algorithmID)) {
      DigestEntry newEntry = new DigestEntry(owner, algorithmID);
      newEntry.setActive(activate);
      addElement(newEntry);
      result = true;
    } else if (activate) {
      try {
        DigestEntry entry = findEntry(algorithmID);
        if (! entry.isActive()) {
          entry.setActive(activate);
          result = true;
        }
      } catch (NoSuchAlgorithmException ex) {
        // should not occur
      }
    }
    
    return result;
  } /* addAlgorithm() */
  
  /**
   * Add an active <CODE>AlgorithmID</CODE> to this
   * <CODE>SignedDataStream</CODE>. If the <CODE>AlgorithmID</CODE>
   * to be added is already set and active, the call is ignored.
   *
   * @param algorithmID  the <CODE>AlgorithmID</CODE> of the digest algorithm to be added.
   */
  boolean addAlgorithm(AlgorithmID algorithmID) {
    return addAlgorithm(algorithmID, true);
  } /* addAlgorithm() */
  
  /**
   * Constructs a <CODE>DigestEntryList</CODE> object using the
   * <CODE>AlgorithmID</CODE>s stored in the given array.
   *
   * @param owner  the corresponding <CODE>SignedDataStream</CODE>.
   * @param algorithmIDs  the array of <CODE>AlgorithmID</CODE>s to add to the
   *               new <CODE>DigestEntryList</CODE>.
   */
  DigestEntryList(SignedDataStream owner, AlgorithmID[] algorithmIDs) {
    this.owner = owner;
    /* Add AlgorithmIDs. */
    addAlgorithms(algorithmIDs);

  } /* DigestEntryList() */
  
  
  /**
   * Constructs an empty <CODE>DigestEntryList</CODE> object.
   *
   * @param owner  the corresponding <CODE>SignedDataStream</CODE>.
   */
  DigestEntryList(SignedDataStream owner) {
    this.owner = owner;

  } /* DigestEntryList() */
  
} /* DigestEntryList */
