package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Streaming CMS SignedData: when signing, content is digested while it is read and signatures are
 * computed during encoding; when parsing, certificates, revocation infos and SignerInfos are read
 * only after the content stream reaches its end.
 */
public class SignedDataStream implements DigestProvider, EncodeListener, EOFListener, ContentStream {
	
	//INTERNAL
	static Class signerInfoClass;
	static Class algorithmIdClass;
  	
  //listener notified before and after the signatures are computed
  private SDSEncodeListener sdsEncodeListener;

  /**
   * This parameter stores the SecurityProvider instance, which is passed to the
   * SignerInfos of this object that have no SecurityProvider set.
   */
  protected SecurityProvider securityProvider;
	
	//INTERNAL
  protected int blockSize;
  
  //INTERNAL
  protected int mode;
  
  //INTERNAL
  protected InputStream inputStream;
  
  //INTERNAL
  protected DerInputStream derInput;
  
  //INTERNAL
  protected Vector signerInfos;
  
  /**
   * This parameter indicates the version number of the SignedData object.
   * 
   * <p>Default: 1</p>
   */
  protected int version = 1;

	/**
	 * This parameter holds a collection of revocation information.
	 */
	protected RevocationInfoChoices revocationInfoChoices;

	/**
   * This parameter holds a collection of CMSCertificates.
   */
  protected CertificateSet certificateSet;

	/**
   * The EncapsulatedContentInfo object containing the input data
   * which is to be signed. 
   */
  protected EncapsulatedContentInfoStream encapsulatedContentInfo;
  
/**
   * The object identifier of the encapsulated content.
   */
  protected ObjectID contentType;
  
  /**
   * This holds the digest algorithms and their digest values.
   */
  DigestEntryList digests;
  
  /**
	 * The mode for stream handling: the content is not included.
	 */
	public static final int EXPLICIT = 2;
	
	
	/**
	 * The mode for stream handling: the content is included.
	 */
	public static final int IMPLICIT = 1;
	
	/**
	 * Indicates whether debug output is enabled.
	 */
	private static boolean debug = DebugCMS.getDebugMode() && SignedDataStream.debug;
	
	//INTERNAL
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	
	/////////////////PUBLIC METHODS CONCERNING VERIFICATION/////////////////////////

  /**
   * Verifies the signature of the SignerInfo identified by the given certificate,
   * using the public key of this certificate.
   * 
   * @param certificate The certificate containing the public key for verification.
   * @return the SignerInfo whose signature has been verified
   * @exception CMSSignatureException If there is no signer for this certificate or if
   *                                  a signature verification error occurs.
   */
  public SignerInfo verify(X509Certificate certificate) throws CMSSignatureException {
    int signerInfoIndex = getSignerInfoIndex(certificate);
    // getSignerInfoIndex returns the first matching SignerInfo, so only that signer is verified
    // when several match.
    if (signerInfoIndex == -1) {
      throw new CMSSignatureException("Cannot do verification. No signer for this certificate!");
    }
    verify(certificate.getPublicKey(), signerInfoIndex);
    return (SignerInfo)signerInfos.elementAt(signerInfoIndex);
  }

  /**
   * Checks the signature using the supplied public key and the SignerInfo
   * object specified by the index.
   * 
   * @param pk the public key to verify given signature value
   * @param signerInfoIndex the SignerInfo index parameter
   *
   * @exception CMSSignatureException If the index is wrong or a signature verification error occurs.
   */
  public void verify(PublicKey pk, int signerInfoIndex) throws CMSSignatureException {
    // get the structure describing the signatureInfo
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos.size()) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }
    SignerInfo signerInfo = (SignerInfo)signerInfos.elementAt(signerInfoIndex);
    
    if (!signerInfo.verifySignature(pk)) {
      throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", signerInfo.getSignerIdentifier());
    }
  }
  
  /**
   * The signatureInfo that is identified by the index of signerInfo is verified
   * using the certificate available with this SignedDataStream.
   * Please note that the associated certificate revocation list (CRL) is not checked.
   * 
   * @param signerInfoIndex the index of SignerInfo
   * @return the X509Certificate used for verification 
   * @exception CMSSignatureException if the index is wrong, the certificate is not found
   *            or a signature verification error occurs
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    // get the structure describing the signatureInfo
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos.size()) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }
    SignerInfo signerInfo = (SignerInfo)signerInfos.elementAt(signerInfoIndex);
    CertificateIdentifier signerIdentifier = signerInfo.getSignerIdentifier();
    X509Certificate sc = null;
    
    // we have to establish the identity of the signer first
    try {        
    	// Any lookup failure, including a missing certificate set, is reported as
    	// CertificateNotFoundException carrying the signer identifier.
    	sc = this.getCertificate(signerIdentifier);
    } catch (Exception ex) {
    	throw new CertificateNotFoundException("Certificate for verifying the signature not found!", signerIdentifier);
    }     
    
    verify(sc.getPublicKey(), signerInfoIndex);
    return sc;
  }

	/**
	 * Returns a string representation of this SignedDataStream.
	 * 
	 * @param detailed whether to include the details of the encapsulated content
	 *        and the SignerInfos
	 * @return the string representation
	 */
	public String toString(boolean detailed) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Version: " + version + "\n");
		AlgorithmID[] digestAlgorithms = digests.getAlgorithms();
		if (digestAlgorithms.length > 0) {
			buffer.append("DigestAlgorithms: ");
			for (int i = 0; i < digestAlgorithms.length; i++) {
				buffer.append(digestAlgorithms[i].getName() + ",");
			}
			// drop the trailing comma
			buffer.setLength(buffer.length() - 1);
			buffer.append("\n");
		}
		buffer.append("EncapsulatedContentInfo: {\n");
		if (encapsulatedContentInfo != null) {
			Utils.printIndented(encapsulatedContentInfo.toString(detailed), true, buffer);
		}
		buffer.append("\n}\n");
		if (certificateSet != null && !certificateSet.isEmpty()) {
			buffer.append(certificateSet);
		}
		if (revocationInfoChoices != null && !revocationInfoChoices.isEmpty()) {
			buffer.append(revocationInfoChoices);
		}
		buffer.append("SignerInfos: " + signerInfos.size() + "\n");
		if (detailed) {
			int index = 1;
			Enumeration en = signerInfos.elements();
			while (en.hasMoreElements()) {
				buffer.append("SignerInfo " + index + ": {\n");
				Utils.printIndented(((SignerInfo)en.nextElement()).toString(true), true, buffer);
				buffer.append("\n}\n");
				index++;
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns a string representation of this SignedDataStream without details.
	 * 
	 * @return the string representation
	 */
	public String toString() {
		return toString(false);
	}

	/////////////////PUBLIC METHODS CONCERNING SIGNING/////////////////////////
	
	/**
	 * Encodes this SignedData object and writes the encoding to the given OutputStream.
	 * In implicit mode the content is encoded using the given block size.
	 * A negative block size uses the block size set for this object
	 * (2048 bytes by default). 
	 * @param out the OutputStream to write to
	 * @param blockSizeIn the block size to use
	 * @exception IOException If a problem occurred while writing to the OutputStream.
	 */
	public void writeTo(OutputStream out, int blockSizeIn) throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(blockSizeIn), out);
		} catch (CMSException cmse) {
			throw new IOException(cmse.toString());
		}
	}

	/**
	 * Converts this SignedDataStream to a ASN1 Object.
	 * This method uses the block size set for this object.
	 *
	 * @exception CMSException If the object could not be created.
	 */
	public ASN1Object toASN1Object() throws CMSException {
		return toASN1Object(-1);
	}
	
	/**
	 * Encodes the CMS SignedData object and writes the encoding
	 * to the given OutputStream.
	 * 
	 * @param out the OutputStream to write to
	 * 
	 * @exception IOException If an error occured when writing to the OutputStream
	 */
	public void writeTo(OutputStream out) throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CMSException cmse) {
			throw new IOException(cmse.toString());
		}
	}
	
	//not part of public API
	protected ASN1Object toASN1Object(int localBlockSize) throws CMSException {

		// A negative block size means the object's own setting, which is 2048 by default.
		if (localBlockSize < 0) {
			localBlockSize = this.blockSize;
		}
    
		if (mode == IMPLICIT) {
			try {
	      // In implicit mode the digest engines are attached here, so the content is hashed while
	      // it is encoded; this must happen before the stream is wrapped into the encapsulated
	      // content info below.
	      inputStream = digests.wrapStreams(inputStream, false);
			} catch (NoSuchAlgorithmException e) {
				throw new CMSException("No implementation for hash algorithm: " + e.getMessage());
			}
		}
    
		// set up encapsulated content info
		if (mode != IMPLICIT || inputStream == null) {
			this.encapsulatedContentInfo = new EncapsulatedContentInfoStream(contentType);
		} else {
			this.encapsulatedContentInfo = new EncapsulatedContentInfoStream(inputStream, contentType);
			this.encapsulatedContentInfo.setBlockSize(localBlockSize);
		}
    
		// set up the SignedData SEQUENCE
		SEQUENCE output = new SEQUENCE(true);

		try {
			output.addComponent(new INTEGER(version));
			output.addComponent(ASN.createSetOf(digests.getAlgorithms()));
			output.addComponent(encapsulatedContentInfo.toASN1Object());

			// add EncodeListener; it adds certificates, crls and SignerInfos when encoding
			output.addEncodeListener(this, 1, 2);

		} catch (CodingException ce) {
		  throw new CMSException(ce.toString());
		}
		
		return output;
	}

	/**
	 * This method can be used to specify a set of SignerInfos, which are to be
	 * used for future signing operations.
	 * This method updates the version number of this signedData object.
	 * Please note that all previously set SignerInfo objects
	 * are removed. <code>null</code> entries are ignored.
	 *
	 * @param signerInfos the signerInfos 
	 * @exception NoSuchAlgorithmException If a signer has an unsupported digest algorithm.
	 */
	public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
		this.signerInfos.removeAllElements();
		
		if (signerInfos != null) {
			for (int i = 0; i < signerInfos.length; i++) {
				if (signerInfos[i] == null) {
					continue;
				}
				addSignerInfo(signerInfos[i]);
			}
		}
		updateVersion();
	}
	

	/**
	 * This method can be used to set the security provider. <p>
	 * This method also sets the SecurityProvider of all SignerInfos contained
	 * in this SignedDataStream which have no SecurityProvider set.
	 *
	 * @param securityProvider the new security provider
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
		
		if (signerInfos != null) {
			Object[] it = Util.toArray(this.signerInfos);
			for (int i = 0; i < it.length; i++) {
				SignerInfo si = (SignerInfo)it[i];
				
				if (si.getSecurityProvider() == null) {
					si.setSecurityProvider(this.securityProvider);
				}
			}
		}
	}
	
	/**
	 * Set the SDSEncodeListener to be invoked by the SignedDataStream
	 * before and after the signatures are computed.
	 * 
	 * @param sdsEncodeListener the SDSEncodeListener
	 * @exception NoSuchAlgorithmException if a digest algorithm of the
	 * 		SDSEncodeListener is not supported		
	 */
	public void setSDSEncodeListener(SDSEncodeListener sdsEncodeListener) throws NoSuchAlgorithmException {
		this.sdsEncodeListener = sdsEncodeListener;

		if (sdsEncodeListener != null) {
			AlgorithmID[] algos = sdsEncodeListener.getDigestAlgorithms();
			if (algos != null) {
				boolean mustDigest = false;
				for (int i = 0; i < algos.length; i++) {
					// The stream is rewrapped only if at least one of the listener's algorithms
					// was added as a new digest entry.
					if (digests.addAlgorithm(algos[i])) {
						mustDigest = true;
					}
				}
				
				if (mustDigest) {
					inputStream = digests.wrapStreams(inputStream, false);
				}
			}
			OutputStream os = sdsEncodeListener.getOutputStream();
			if (os != null) {
				// The copy wrapper sits outside the digest engines, so the listener's output
				// receives the same bytes that are digested.
				inputStream = new CopyInputStream(inputStream, os);
			}
		}
	}
	
	/**
	 * This method can be used to set a revocationInfoChoices.
	 * Please note that a previously set revocationInfoChoices is replaced;
	 * if <code>null</code> is given, all revocationInfos are removed.
	 * This method updates the version number of this signedDataStream.
	 *
	 * @param revocationInfoChoices the revocationInfoChoices
	 */
	public void setRevocationInfoChoices(RevocationInfoChoices revocationInfoChoices) {
		// With null the existing collection is emptied rather than replaced, so
		// revocationInfoChoices is never left null.
		if (revocationInfoChoices == null) {
			this.revocationInfoChoices.removeAllRevocationInfos();
		} else {
			this.revocationInfoChoices = revocationInfoChoices;
		}
		updateVersion();
		
	}

	/**
	 * This method sets the message digest value to use for the given
	 * digest algorithm.
	 *
	 * @param algorithm the algorithm ID
	 * @param digestValue the digest value
	 * @exception NoSuchAlgorithmException If the digest algorithm is not supported.
	 */
	public void setMessageDigest(AlgorithmID algorithm, byte[] digestValue) throws NoSuchAlgorithmException {
		digests.addDigest(algorithm, digestValue);
	}

	/**
	 * Sets the InputStream containing the content to be signed.
	 * The digest engines are attached to the new inputStream; if this fails,
	 * the inputStream is used as given.
	 * 
	 * @param in the InputStream containing the content to be signed
	 */
	public void setInputStream(InputStream in) {
		try {
			// Attaching can fail when no engine is available; in that case the stream is used
			// unwrapped and no digests are computed from it.
			inputStream = digests.wrapStreams(in, true);
		} catch (Exception ioe) { // digest engines could not be attached
			inputStream = in;
		}
	}

	 /**
   * This method sets the CMSCertificates available to other recipients
   * to verify the signatures.
   * It removes all previously added certificates. To append additional
   * certificates use addCertificates.
   * 
   * @param certificates An array of certificates or null if no certificates are to be added.
   */
  public void setCertificates(Certificate[] certificates) {
    if (certificates == null || certificates.length == 0) {
    	certificateSet.removeAllCertificates();
    } else {
      certificateSet.setCertificates(certificates);
    }
    updateVersion();
  }
  
  /**
   * This method sets the certificateSet to be used in this object.
   * Previously set certificate set is removed.
   * This method updates the version number of this signedDataStream.
   * 
   * @param certificates the new CertificateSet
   */
  public void setCertificateSet(CertificateSet certificates) {
    // With null the existing set is emptied rather than replaced, so certificateSet stays non-null
    // for the getters that dereference it.
    if (certificates == null) {
    	this.certificateSet.removeAllCertificates();
    } else {
    	certificateSet = certificates;
    } 
    updateVersion();
  }
	
  /**
   * This method is used to set the X509CRLs. 
   * It removes all previously added CRLs! To append additional CRLs use addCRLs.
   * This method updates the version number of this signedDataStream.
   * 
   * @param crls which are to be added or null if no crls are to be added.
   */
  public void setCRLs(X509CRL[] crls) {
    if (crls == null || crls.length == 0) {
    	this.revocationInfoChoices.removeAllRevocationInfos();
    } else {
      revocationInfoChoices.setRevocationInfos(crls);
    }
    updateVersion();
  }

	/**
	 * Sets the block size used for encoding the content.
	 * 
	 * @param blockSize the block size
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * This method is called when we have reached the end of the content stream.
	 * We can now retrieve the signers' information objects.
	 * 
	 * @exception java.io.IOException If an error occured.
	 */
	public void notifyEOF() throws IOException {
		try {

			while (true) {
				if (!derInput.nextIsContextSpecific()) {
					break;
				}
				
				// Only tags 0 and 1 are accepted here; any other context-specific tag aborts
				// parsing with a CMSParsingException, which surfaces as an IOException.
				int implicitTag = derInput.readContextSpecific(17);
				switch (implicitTag) {
					case 0: certificateSet = new CertificateSet(derInput);
						continue;
					case 1:revocationInfoChoices = new RevocationInfoChoices(derInput);
						continue;
					default:
						throw new CMSParsingException("Invalid implicit tag "+implicitTag+"!");
				}
			}
			// SignerInfos are parsed only after the optional context-specific certificate [0] and
			// revocation info [1] blocks; each SignerInfo is bound to this object and gets this
			// object's SecurityProvider, replacing any it had.
			signerInfos = Util.getVector(ASN.parseSequenceOf(DerCoder.decode(derInput), signerInfoClass!=null ? signerInfoClass : (signerInfoClass=loadClass("iaik.cms.SignerInfo"))));
			Object[] it = Util.toArray(this.signerInfos);
			for (int i = 0; i < it.length; i++) {
				SignerInfo si = (SignerInfo)it[i];
				si.setDigestProvider(this);
				si.setSecurityProvider(securityProvider);
			}
			// The end-of-contents marker closes the SignedData sequence and must come after the
			// SignerInfos.
			derInput.readEOC();
			
		} catch (CodingException e) {
			throw new IOException("Error parsing Object! " + e.getMessage());
		} catch (CMSParsingException cpe) {
			throw new IOException("Error parsing Object! " + cpe.getMessage());
		}
	}

	/////////////////PUBLIC METHODS CONCERNING SIGNING AND VERIFICATION/////////////////////////

	/**
	 * Returns the X509Certificates available in this SignedData.
	 * 
	 * @return an array of X509Certificates
	 */
	public X509Certificate[] getX509Certificates() {
		return certificateSet.getX509Certificates();
	}

	/**
	 * Returns the version Number of this signedData object.
	 * 
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Gets the SignerInfos as an array.
	 *
	 * @return the signerInfos as an array
	 */
	public SignerInfo[] getSignerInfos() {
		SignerInfo[] signerArray = new SignerInfo[signerInfos.size()];
		this.signerInfos.copyInto(signerArray);
		return signerArray;
	}
	
	/**
	 * Searches within the signerInfos for the SignerInfo whose signer identifier
	 * identifies the given certificate. If found, the index of this signerInfo is returned.
	 * Otherwise -1 is returned.
	 * 
	 * @param signerCertificate the certificate of the signer
	 * @return the index of the SignerInfo or -1, if there is no such signerInfo
	 */
	public int getSignerInfoIndex(X509Certificate signerCertificate) {
		Enumeration en = this.signerInfos.elements();
		int index = 0;
		while (en.hasMoreElements()) {
			SignerInfo signerInfo = (SignerInfo)en.nextElement();
			CertificateIdentifier certId = signerInfo.getSignerIdentifier();
			if (certId.identifiesCert(signerCertificate)) {				
				return index;				
			}
			index++;
		}
		return -1;
	}

	/**
	 * Returns the digest to be signed by the SignerInfo at the given index.
	 * It must be signed with the private key corresponding to the public key of the signerInfo.
	 *
	 * @param signerInfoIndex the index of the signerInfo
	 * 
	 * @return the signed data
	 * 
	 * @exception CMSException if the digest cannot be obtained
	 */
	public byte[] getSignedDigest(int signerInfoIndex) throws CMSException {
		// elementAt throws ArrayIndexOutOfBoundsException for a bad index, so the null check below
		// only catches null elements.
		SignerInfo signerInfo = (SignerInfo)signerInfos.elementAt(signerInfoIndex);
		if (signerInfo == null) {
			throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " + signerInfoIndex);
		}
		return signerInfo.getSignedDigest();
	}

	 /**
   * This method returns the security provider set for this object.
   * If the SecurityProvider is not set, it returns <code>null</code>.
   * 
   * @return the SecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
  	return this.securityProvider;
  }
	
	/**
	 * This method returns the revocation information
	 * available with this object.
	 * 
	 * @return the revocationInfoChoices object
	 */
	public RevocationInfoChoices getRevocationInfoChoices() {
		return revocationInfoChoices;
	}
	
	/**
	 * Returns the current mode.
	 * 
	 * @return The mode of the signedDataStream: implicit or explicit.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * This method returns the message digest value
	 * for this algorithm. The message digest will be calculated
	 * if not yet available. 
	 * 
	 * @param digestAlgorithm the algorithm ID
	 * @return the digest value
	 * @exception CMSRuntimeException if the digest cannot be calculated
	 * @exception NoSuchAlgorithmException If the digest algorithm is not supported.
	 */
	public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws CMSRuntimeException, NoSuchAlgorithmException {
		return digests.digestOf(digestAlgorithm);
	}

	/**
	 * This method returns the inputStream for the content.
	 *
	 * @return the inputStream for the underlying content
	 */
	public InputStream getInputStream() {
		return inputStream;
	}
	  
	/**
   * The object identifier of the content of EncapsulatedContentInfo.
   * 
   * @return encapsulatedContentType
   */
  public ObjectID getEncapsulatedContentType() {
  	return contentType;
  }

	 /**
	 * This method returns a list of digest algorithm IDs.
	 * 
   * @return the list of digest algorithm IDs.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digests.getAlgorithms();
  }

  /**
   * Gets the ObjectId of the type of the content. This is always the
   * SignedData object id for this class.
   * 
   * @return the content type, i.e. ObjectID.cms_signedData 
   */
  public ObjectID getContentType() {
    return ObjectID.cms_signedData;	
  }

	/**
   * Returns the CMSCertificates available in this SignedData.
   * 
   * @return all certificates 
   */
  public Certificate[] getCertificates() {
    return certificateSet.getCertificates();
  }

	/**
	 * Returns the CertificateSet available in this SignedData.
	 * 
	 * @return the CertificateSet
	 */
	public CertificateSet getCertificateSet() {
		return certificateSet;
	}
	
  /**
   * Gets the CMS signer's certificate that matches the appropriate signer identifier.
   * 
   * @param signerIdentifier the appropriate signer identifier 
   * @return the certificate
   * @throws CMSException if there is no such certificate
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier) throws CMSException {

    if (certificateSet == null) {
    	throw new CMSException("Certificate not found!");
    }

    if (signerIdentifier == null) {
      throw new NullPointerException("Cannot search certificate for null signerIdentifier!");
    }
    
    X509Certificate signerCert = certificateSet.getX509Certificate(signerIdentifier);
    if (signerCert == null) {
    	throw new CMSException("Certificate not found!");
    }
    return signerCert;
    
  }

  /**
	 * This method gets the X509CRLs available with this SignedData.
	 * 
	 * @return the crls contained in this signedDataStream
	 */
	public X509CRL[] getCRLs() {
		return revocationInfoChoices.getX509CRLs();
	}
	
	/**
	 * Returns the blocksize used for encoding.
	 * @return the blocksize
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * This method gets the available <code>AttributeCertificates</code>.
	 * 
	 * @return the attribute certificate available in this signedDataStream
	 */
	public AttributeCertificate[] getAttributeCertificates() {
		return certificateSet.getAttributeCertificates();
	}
	
	//INTERNAL
  public void encodeCalled(ASN1Object obj, int position) throws CodingException {
  	// the signatures are computed now and the certificates, revocation
    // infos and SignerInfos are added to the SignedData

    try {
      // The listener runs before any SignerInfo computes its signature, so digests or attributes
      // it changes are included in the signatures.
      if (this.sdsEncodeListener != null) {
	    	sdsEncodeListener.beforeComputeSignature(this);
	    }
      
    	Enumeration en = this.signerInfos.elements();
    	while (en.hasMoreElements()) {
    		((SignerInfo)en.nextElement()).calculateSignature();
    	}
    
    	if (this.sdsEncodeListener != null) {
    		sdsEncodeListener.afterComputeSignature(this);
    	}
            
      // add certificates
      if (certificateSet != null && !certificateSet.isEmpty()) {
        obj.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
      }
      
      // add revocationInfos
      if (revocationInfoChoices != null && !revocationInfoChoices.isEmpty()) {
        obj.addComponent(new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true));
      }
      // SignerInfos are always added, even when the set is empty, as the last component after the
      // optional [0] certificates and [1] revocation infos.
      obj.addComponent(ASN.createSetOf(signerInfos));
      
    } catch (CMSException cmse){
      throw new CodingException("Error encoding SignedData: " + cmse.getMessage());
    }

	}
	
  
	
	/**
   * Decodes a SignedData object from the given InputStream.
   * If the content is included, the certificates, revocation infos and
   * SignerInfos are read when the end of the content stream is reached.
   * 
   * @param in the InputStream
   * @exception CMSParsingException if the SignedData object is not valid
   * @exception IOException if an error occurs while reading
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
	// Both a bare SignedData sequence and one wrapped in a ContentInfo with the signedData OID are
	// accepted; an object identifier tag (6) as the first element selects the wrapped form.
	if (!(in instanceof DerInputStream)) {
		in = new DerInputStream(in);
	}

	DerInputStream signedDataContent = ((DerInputStream)in).readSequence();

	if (signedDataContent.nextTag() == 6) { // OBJECT IDENTIFIER
		ObjectID contentType = signedDataContent.readObjectID();
		if (!contentType.equals(ObjectID.cms_signedData)) {
			throw new CMSParsingException("Content type not SignedData!");
		}
		derInput = signedDataContent.readContextSpecific().readSequence();
	} else {
	  derInput = signedDataContent;
	}

    version = derInput.readInteger().intValue();


    try {
		//get digest algorithms
		digests.addAlgorithms((AlgorithmID[])ASN.parseSequenceOf(DerCoder.decode(derInput), 
				algorithmIdClass != null ? algorithmIdClass : (algorithmIdClass=loadClass("iaik.asn1.structures.AlgorithmID"))));
	} catch (CodingException ce) {
		throw new IOException("Error parsing digest algorithms!");
	}
	    //parse encapsulated ContentInfo
	encapsulatedContentInfo = new EncapsulatedContentInfoStream(derInput);
	  
	contentType = encapsulatedContentInfo.getContentType();
	
	    //create encapsulated inputstream
	if (!encapsulatedContentInfo.hasContent()) {
		mode = EXPLICIT;
		notifyEOF();
		return;
	}
	  
	// The content stream is wrapped in digest engines first and then in an EOF notifier; the
	// trailing fields can be read only after the caller has consumed the whole content.
	inputStream = encapsulatedContentInfo.getContentInputStream();
	try {
	 	inputStream = digests.wrapStreams(inputStream, true);
	} catch (NoSuchAlgorithmException e) {
		throw new IOException("No implementation for hash algorithm: " + e.getMessage());
	}
	    
	inputStream = new NotifyEOFInputStream(inputStream);
	((NotifyEOFInputStream)inputStream).addEOFListener(this);
  }

  /**
   * Clears the signature values of the SignerInfos of this signed data object.
   * 
   * @param clearPresetSignatures If false, SignerInfos for which the SignerInfo's
   * signature value was set (<code>isSignatureValueSet()</code>) are left unchanged
   * @param removeDigestAttributes If true removes the messageDigest attribute
   * from the signed attributes
   */
  public void clearSignatures(boolean clearPresetSignatures, boolean removeDigestAttributes) {
  	
  	Enumeration en = signerInfos.elements();
  	while (en.hasMoreElements()) {
		SignerInfo si = (SignerInfo)en.nextElement();
		// With clearPresetSignatures false, SignerInfos whose signature value was set keep their
		// signature value and attributes.
		if (!clearPresetSignatures && si.isSignatureValueSet()) {
			continue;
		}
		si.setSignatureValue(null);
		if (removeDigestAttributes) {
			si.removeSignedAttribute(ObjectID.messageDigest);
		}
	}
  }
  
	/////////////////PRIVATE HELPER METHODS/////////////////////////

  	// recomputes the version from certificates, revocation infos, SignerInfos and content type
  	private void updateVersion() {
		// The version is always recomputed from 1: other certificate or revocation formats give 5;
		// otherwise attribute certificate type 1 gives 3 and type 2 gives 4; otherwise a version 3
		// SignerInfo or a content type other than data gives 3.
		this.version = 1;
		
		if (this.certificateSet.containsOtherCertificates() || this.revocationInfoChoices.containsOtherRevocationInfos()) {
			this.version = 5;
		} else {
		  
			int attrCertType = this.certificateSet.getAttributeCertificateType();
					
			if ( attrCertType == 1) {
				this.version = 3;
			} else if (attrCertType == 2) {
				this.version = 4;
			}
			
			// This check is skipped once an attribute certificate has already raised the version
			// to 3 or 4.
			if (this.version < 3) {
				Enumeration en = this.signerInfos.elements();
				while (en.hasMoreElements()) {
					if (((SignerInfo)en.nextElement()).getVersion() == 3) {
						this.version = 3;
						break;
					}
				}
		  }
		  
			if (this.version < 3 && !this.contentType.equals(ObjectID.cms_data)) {
				this.version = 3;
			}
		}
	}
  
	/**
	 * This method can be used to add a SignerInfo object to an existing
	 * SignedDataStream.
	 * This method may raise the version number of this signedDataStream.
	 * For the digest algorithm of this signerInfo a hash engine is added
	 * if not yet present.
	 * 
	 * @param signerInfo the signerInfo, which has to be held in the set of signer infos
	 * @exception NoSuchAlgorithmException If a signer has an unsupported digest algorithm.
	 */
	public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {

		// The SignerInfo is bound to this object before its digest algorithm is registered, so its
		// digest can be taken from this object's digest entries.
		signerInfo.setDigestProvider(this);
		
		if (signerInfo.getSecurityProvider() == null) {
			signerInfo.setSecurityProvider(this.securityProvider);
		}

		
		AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();

		boolean signatureNotSet = signerInfo.getSignatureValue() == null;
		// The input stream is rewrapped only when the algorithm was newly added and the SignerInfo
		// has no signature value yet, so the content still has to be hashed with it.
		boolean mustDigest = digests.addAlgorithm(digestAlgorithm, signatureNotSet) && signatureNotSet;

		// In implicit mode no rewrap happens here, because toASN1Object attaches the digest
		// engines at encoding time.
		if (mode == EXPLICIT && mustDigest) {
			inputStream = digests.wrapStreams(inputStream, false);
		}

		this.signerInfos.addElement(signerInfo);

		// Adding a SignerInfo can only raise the version; a full recompute happens in
		// updateVersion.
		if (this.version < 3 && signerInfo.getVersion() == 3) {
			this.version = 3;
		}
	}

	/**
   * Adds some CMSCertificates which are available to all recipients to verify the signature.
   * A previously set array of certificates is not removed.
   * 
   * @param certificates zero or more certificates
   */
  public void addCertificates(Certificate[] certificates) {
    if (certificates != null && certificates.length > 0) {
    	certificateSet.addCertificates(certificates);
      updateVersion();
    }
  }

	/**
	 * This method is used to add additional X509CRLs.
	 * This method does not remove any CRLs available with this object.
	 * 
	 * 
	 * @param crls to be added or null or an array with a length of 0 if no crls are
	 * to be added.
	 */
	public void addCRLs(X509CRL[] crls) {
		if (crls != null && crls.length > 0) {
			revocationInfoChoices.addRevocationInfos(crls);
			updateVersion();
		}
	}
	
	  /**
	 * Creates a SignedDataStream in explicit mode to sign the given data
	 * with the given digest algorithms.
	 * 
	 * @param inputStream the inputStream which contains the data to be signed
	 * @param digestAlgorithms the array of digestAlgorithms
	 * @param securityProvider the SecurityProvider to use for the SignerInfos
	 * 
	 * @exception IOException If an implementation for one of the given digest algorithms
	 * is not available.
	 */
	public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider) throws IOException {
		this();
		
		this.securityProvider = securityProvider;
	    
	    this.inputStream = inputStream;
	    mode = EXPLICIT;
	    contentType = ObjectID.cms_data;
	    
	    digests = new DigestEntryList(this, digestAlgorithms);
	    try {
	    	// The digest engines wrap the caller's stream, so reading from getInputStream()
	    	// computes the digests.
	    	this.inputStream = digests.wrapStreams(this.inputStream, true);
	    } catch (NoSuchAlgorithmException e) {
	    	throw new IOException("No implementation for hash algorithm: " + e.getMessage());
	    }
	
	}
	
	  /**
	 * Creates a SignedDataStream in explicit mode to sign the given data
	 * with the given digest algorithms.
	 * 
	 * @param inputStream the inputStream which contains the data to be signed
	 * @param digestAlgorithms the array of digestAlgorithms
	 * 
	 * @exception IOException If an implementation for one of the given digest algorithms
	 * is not available.
	 */
	public SignedDataStream(InputStream inputStream, AlgorithmID[] digestAlgorithms) throws IOException {
		this(inputStream, digestAlgorithms, null);
	}
	
	/**
	 * This constructor is used to create a SignedDataStream by decoding it
	 * from an InputStream.
	 * 
	 * @param in the inputStream containing the SignedDataStream.
	 * @param securityProvider the SecurityProvider to use for the SignerInfos
	 * 
	 * @exception java.io.IOException If an exception occurred during parsing.
	 * @exception CMSParsingException If an parsing exception occurred.
	 *
	 */
	public SignedDataStream(InputStream in, SecurityProvider securityProvider) throws IOException, CMSParsingException {
		this();
		this.securityProvider = securityProvider;
		decode(in);
	}

	/**
	 * Creates a SignedDataStream to sign the given data
	 * of the given content type in the given mode.
	 * 
	 * @param inputStream the inputStream which contains the data to be signed
	 * @param contentType the object ID for the content type
	 * @param mode IMPLICIT or EXPLICIT
	 * 
	 * @exception IllegalArgumentException If the mode is neither IMPLICIT nor EXPLICIT.
	 */
	public SignedDataStream(InputStream inputStream, ObjectID contentType, int mode) {
		this();
	    
		if (mode != IMPLICIT && mode != EXPLICIT) {
			throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
		}
	    	    
	    this.contentType = contentType;
	    this.inputStream = inputStream;
	    this.mode = mode;
	    // A content type other than data requires version 3 from the start.
	    if (!this.contentType.equals(ObjectID.cms_data)) {
	      this.version = 3;
	    }
	    
	}

	/**
	 * Creates a SignedDataStream to sign the given data in the given mode.
	 * The SignedDataStream created has the content type ObjectID.cms_data.
	 * 
	 * @param inputStream the inputStream which contains the data to be signed
	 * @param mode IMPLICIT or EXPLICIT
	 * 
	 * @exception IllegalArgumentException If the mode is neither IMPLICIT nor EXPLICIT.
	 */
	public SignedDataStream(InputStream inputStream, int mode) {
		this();
	    
	    if (mode != IMPLICIT && mode != EXPLICIT) {
			throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
		}
	    contentType = ObjectID.cms_data;
	    this.inputStream = inputStream;
	    this.mode = mode;
	   
	}

	/**
	 * This constructor is used when decoding a SignedDataStream object 
	 * from an given InputStream.
	 * 
	 * @param in the inputStream containing the SignedDataStream.
	 * 
	 * @exception java.io.IOException If an exception occurred during parsing.
	 * @exception CMSParsingException If an parsing exception occurred.
	 *
	 */
	public SignedDataStream(InputStream in) throws IOException, CMSParsingException {
		this(in, (SecurityProvider)null);
	}
	
	/**
	 * This constructor can be used to construct a 
   * SignedData Object of the given content type in explicit mode.
	 */
	public SignedDataStream(ObjectID contentType) {
		this();
		mode = EXPLICIT;
		
		this.contentType = contentType;
    
		if (!this.contentType.equals(ObjectID.cms_data)) {
      version = 3;
    }
	}
	
	protected SignedDataStream() {
		// Defaults: implicit mode, 2048-byte blocks, and empty, non-null certificate and
		// revocation collections that the setters and getters rely on.
		digests = new DigestEntryList(this);
		signerInfos = new Vector();
		mode = IMPLICIT; //Default implicit mode
	  certificateSet = new CertificateSet();
	  revocationInfoChoices = new RevocationInfoChoices();
	  blockSize = 2048;
	}
  
}
