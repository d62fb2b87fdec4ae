package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Scheme for carrying key management data (such as symmetric keys, initialization vectors, etc.)
 * for this recipient. KEK is an abbreviation for Key Encryption Key.
 */
public class KEKRecipientInfo extends RecipientInfo
{
	
	/**
	 * The EncryptedKey.
	 */
	byte[] encryptedKey;

	/**
	 * The KEKIdentifier.
	 */
	KEKIdentifier kekIdentifier;
	
	/**
	 * The key used for encrypting the symmetric key. 
	 */
	SecretKey keyEncryptionKey;
	
	/**
	 * The parameters used for wrapping and unwrapping the symmetric key.
	 */
	AlgorithmParameters algorithmParameters;
	
	/**
	 * The field reads its own default of false in its initializer, so this is always false and the
	 * debug print in decode never runs.
	 */
	private static boolean debugEnabled = 
	    (DebugCMS.getDebugMode() && KEKRecipientInfo.debugEnabled);
	
/**
 * Returns a String representing this <code>KEKRecipientInfo</code> object.
 *
 * @return	a String representation of this
 *              <code>RecipientInfo</code> object
 */
public String toString()
{
  StringBuffer buffer = new StringBuffer();
  // version and keyEncryptionAlgorithm are both inherited fields.
  buffer.append("version: " + version + "\n");
  buffer.append("kekid: " + kekIdentifier + "\n");
  buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm + "\n");
  // Only the first five bytes of the encrypted key are shown, followed by "...".
  buffer.append("encryptedKey: " +
		 (encryptedKey == null ? "not set" :
		  Util.toString(encryptedKey, 0, 5)) + "...");

  return buffer.toString();
}


/**
 * Returns this <code>KEKRecipientInfo</code> as an <code>ASN1Object</code>.
 *
 * @return an ASN.1 representation of this <code>KEKRecipientInfo</code>.
 */
public ASN1Object toASN1Object()
{

  // All three fields must be set before encoding; a missing one fails here instead of producing an
  // incomplete SEQUENCE.
  if (kekIdentifier == null)
  	  throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");
  if (keyEncryptionAlgorithm == null)
  	  throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");
  if (encryptedKey == null)
  	  throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");



  ConstructedType seq = new SEQUENCE();
  seq.addComponent(new INTEGER(version));
  seq.addComponent(kekIdentifier.toASN1Object());
  seq.addComponent(keyEncryptionAlgorithm.toASN1Object());
  seq.addComponent(new OCTET_STRING(encryptedKey));

  return seq;
}



public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
	// Always null: this recipient is identified by a shared key identifier, never by a
	// certificate.
	return null;
}



public boolean isRecipientInfoFor(iaik.cms.KeyIdentifier keyIdentifier) {
	// Throws NullPointerException if the kek identifier was never set, as with the no-argument
	// constructor.
	return kekIdentifier.equals(keyIdentifier);
}



public iaik.cms.KeyIdentifier[] getRecipientIdentifiers() {
	return new KeyIdentifier[] { kekIdentifier };
}



public KeyIdentifier getRecipientIdentifier() {
	return kekIdentifier;
}



public byte[] getEncryptedKey(iaik.cms.KeyIdentifier recipient) throws CMSException
{

	// A null recipient skips the ownership check and returns the key anyway.
	if (recipient != null && !isRecipientInfoFor(recipient)) {
		throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
	}
    return encryptedKey;

}

public byte[] getEncryptedKey() {
    return encryptedKey;
}


/**
 * Encrypts the given symmetric key with the key encryption key and stores it
 * in the encryptedKey field.
 * 
 * @param symmetricKey the symmetric key to be encrypted.
 * @exception CMSException if the symmetric key can not be encrypted.
 */
public void encryptKey(SecretKey symmetricKey) throws CMSException {
	byte[] encryptedKey = null;
	// Uses the provider set on this object if there is one, otherwise the global default.
	SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;

	if (keyEncryptionAlgorithm == null)
		throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
	if (keyEncryptionKey == null)
		throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    if (symmetricKey == null)
    	throw new NullPointerException("Cannot encrypt a null key!");

	try {
		encryptedKey = provider.wrapKey(symmetricKey, keyEncryptionAlgorithm, keyEncryptionKey, algorithmParameters);
	} catch (Exception e) {
		throw new CMSException("Unable to encrypt the symmetric key: " + e.getMessage());    
    }
    // The field is only replaced after wrapping succeeds, so a failure leaves any earlier
    // encrypted key in place.
    this.encryptedKey = encryptedKey;
}


/**
 * Decrypts the symmetric key from the encryptedKey field.
 *
 * Throws CMSException if the key can not be decrypted.
 */
public SecretKey decryptKey(Key kek, iaik.cms.KeyIdentifier recipient, String keyAlgorithm) throws InvalidKeyException, CMSException
{
	SecretKey symmetricKey;
	
	SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;
	
	if (recipient != null && !isRecipientInfoFor(recipient)) {
		throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
	}

    if (!(kek instanceof SecretKey)) {
    	throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
    }

	try {
		String implementation = keyAlgorithm;
		// With no implementation name, or "RAW", the name is taken from the algorithm's raw name
		// after "Wrap"; for example "AESWrapPad" gives "Pad".
		if (implementation == null || implementation.equalsIgnoreCase("RAW")) {
			// use the part of the raw name that follows "Wrap", if any
			implementation = keyEncryptionAlgorithm.getRawImplementationName();
			int i = implementation.indexOf("Wrap") + 4;
			// indexOf returns -1 when "Wrap" is absent, so i is 3; in that case, or when "Wrap"
			// ends the name, the whole raw name is used.
			if (i != 3 && i < implementation.length())
				implementation = implementation.substring(i);
		}
		symmetricKey = provider.unwrapKey(encryptedKey, keyEncryptionAlgorithm, (SecretKey)kek, algorithmParameters, implementation);
	} catch (Exception e) {
		throw new CMSException("Unable to decrypt encrypted content-encryption key: " + e.getMessage());
	}
	
	return symmetricKey;
}



/**
 * Decodes this <code>KEKRecipientInfo</code> from its ASN.1 encoding.
 * Must be SEQUENCE.
 *
 * @param       asn the ASN.1 encoding of this
 *              <code>KEKRecipientInfo</code>
 *
 * @exception CodingException if the
 *              <code>KEKRecipientInfo</code> could not be decoded
 */
public void decode(ASN1Object asn)
  throws CodingException
{
  SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;	
  // Version is read as an int from the first INTEGER; larger values get truncated by intValue.
  version = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();

  // KEKIdentifier ::= SEQUENCE {
  //   keyIdentifier OCTET STRING,
  //   date   GeneralizedTime OPTIONAL,
  //   other  OtherKeyAttribute OPTIONAL
  // }
  kekIdentifier = new KEKIdentifier(asn.getComponentAt(1));
  keyEncryptionAlgorithm = new AlgorithmID(asn.getComponentAt(2));
  encryptedKey = (byte[])asn.getComponentAt(3).getValue();
  
  try {
  	  // Missing or unsupported parameters are not an error; algorithmParameters then stays null
  	  // and wrapping proceeds without them.
  	  algorithmParameters = provider.getAlgorithmParameters(keyEncryptionAlgorithm);
  } catch (Exception e) {
      if (debugEnabled) {
          System.out.println("Cannot create AlgorithmParameters for " + keyEncryptionAlgorithm.getAlgorithm().getName());  
      }
  }
}


/**
 * Constructs a <code>KEKRecipientInfo</code> from the given Object. that contains information
 * about a recipient.
 *
 * @param kekid the KEKid of this <code>KEKRecipientInfo</code>  
 * @param keyEncryptionAlgorithmID the AlgorithmID of this <code>KEKRecipientInfo</code>
 * @param encryptedKey the encrypted key of this <code>KEKRecipientInfo</code>
 *
 */
  public KEKRecipientInfo(KEKIdentifier kekid, AlgorithmID keyEncryptionAlgorithmID, byte[] encryptedKey)
{
  this();
  this.kekIdentifier = kekid;
  // The algorithm ID is cloned so later changes by the caller do not alter this info; a null ID
  // throws NullPointerException here.
  this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithmID.clone();
  this.encryptedKey = encryptedKey;
 
}

/**
 * Constructs a <code>KEKRecipientInfo</code> from the given Object. that contains information
 * about a recipient.
 *
 * @param kekid the KEKid of this <code>KEKRecipientInfo</code>  
 * @param keyEncryptionAlgorithmID the AlgorithmID of this <code>KEKRecipientInfo</code>
 * @param keyEncryptionKey the key used for encrypting the symmetric key.
 * @param algorithmParameters the parameters used for key encryption; may be null.
 *
 */  
public KEKRecipientInfo(KEKIdentifier kekid, AlgorithmID keyEncryptionAlgorithmID, SecretKey keyEncryptionKey, AlgorithmParameters algorithmParameters) {
	this();
	this.kekIdentifier = kekid;
    this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithmID.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
}

/**
 * Constructs a <code>KEKRecipientInfo</code> from the given Object. that contains information
 * about a recipient.
 *
 * @param kekid the KEKid of this <code>KEKRecipientInfo</code>  
 * @param keyEncryptionAlgorithm some <code>AlgorithmID</code> for the 
 *             algorithm chosen for sending the encrypted key to the recipient.
 * @param keyEncryptionKey the key used for encrypting the symmetric key.
 *
 */  
public KEKRecipientInfo(KEKIdentifier kekid, AlgorithmID keyEncryptionAlgorithm, SecretKey keyEncryptionKey) {
	this(kekid, keyEncryptionAlgorithm, keyEncryptionKey, null);
}


/**
 * Constructs a <code>KEKRecipientInfo</code> from the given ASN1Object. that contains information
 * about a recipient.
 * @param asn1Object the ASN.1 encoding of this <code>KEKRecipientInfo</code> 
 * @param provider the security provider to use
 * @exception CodingException if the
 *              <code>KEKRecipientInfo</code> could not be decoded
 *
 */
public KEKRecipientInfo(ASN1Object asn1Object, SecurityProvider provider)
  throws CodingException
{
	this();
	// The provider must be set before decode, which looks it up for the algorithm parameters.
	securityProvider = provider;
	decode(asn1Object);
}


/**
 * Constructs a <code>KEKRecipientInfo</code> from the given ASN1Object. that contains information
 * about a recipient.
 * @param asn1Object the ASN.1 encoding of this <code>KEKRecipientInfo</code> 
 * @exception CodingException if the
 *              <code>KEKRecipientInfo</code> could not be decoded
 *
 */
public KEKRecipientInfo(ASN1Object asn1Object)
  throws CodingException
{
	this();
	decode(asn1Object);
}


/**
 * Constructs an empty <code>KEKRecipientInfo</code>.
 *
 */
  public KEKRecipientInfo() {
	// Version 4 is the default for this recipient info; decode overwrites it with the encoded
	// value.
	super.version = 4;
  }
}
