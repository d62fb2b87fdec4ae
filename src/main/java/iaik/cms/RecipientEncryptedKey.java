package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.SecretKey;
import iaik.utils.Util;

import java.math.BigInteger;

/**
 * RecipientEncryptedKey ::= SEQUENCE {
 *     rid KeyAgreeRecipientIdentifier,
 *     encryptedKey EncryptedKey }
 */
class RecipientEncryptedKey implements ASN1Type {


  /**
   * The recipient's public key.
   */
  PublicKey publicKey;


  /**
   * The encrypted key.
   */
  byte[] encryptedKey;


  /**
   * The recipient identifier.
   */
  CertificateIdentifier recipientIdentifier;


  /**
   * Indicates whether debug output is desired.
   */
  private static boolean debug = DebugCMS.getDebugMode() && RecipientEncryptedKey.debug;

  /**
   * Returns a String representation of this RecipientEncryptedKey object.
   *
   * @return a String representation of this RecipientEncryptedKey object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("rid: " + recipientIdentifier + "\n");

    buffer.append("encryptedKey: " +
      ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) +
      "...");

    return buffer.toString();
  }


  /**
   * Declared abtract in ASN1Type.
   * Returns this object as an ASN1Object.
   *
   * @return a ASN1Object representing this Object.
   */
  public ASN1Object toASN1Object() {
    ConstructedType result = new SEQUENCE();

    // The stored CertificateIdentifier is wrapped as a KeyAgreeRecipientIdentifier for encoding.
    result.addComponent((new KeyAgreeRecipientIdentifier(recipientIdentifier)).toASN1Object());

    result.addComponent(new OCTET_STRING(encryptedKey));

    return result;
  }


  /**
   * Checks if this RecipientEncryptedKey is intended for the recipient
   * identified by the given certificate identifier.
   *
   * @param certificate the certificate identifier.
   * @return <code>true</code> if the given identifier belongs to the recipient.
   *   Otherwise, <code>false</code> is returned.
   */
  public boolean isRecipientEncryptedKeyFor(final CertificateIdentifier certificate) {
    // Throws a NullPointerException if no recipient identifier was set.
    return recipientIdentifier.equals(certificate);
  }


  /**
   * Returns the CertificateIdentifier identifying the corresponding recipient certificate.
   *
   * @return the CertificateIdentifier identifying the corresponding recipient certificate.
   */
  public CertificateIdentifier getKeyAgreeRecipientIdentifier() {
    return recipientIdentifier;
  }


  /**
   * Get the encrypted key for this rid.
   *
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey(){
    return encryptedKey;
  }


  /**
   * Encrypt the specified key encryption key. To decrypt the key you can use
   * the SecurityProvider.unwrapKey(...) method the general way.
   *
   * @param keyToWrap the key to be wrapped.
   * @param keyAgreementAlgorithm the key agreement algorithm identifier.
   * @param originatorPrivateKey the originator's private key.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param optionalKeyLength the optional key length.
   * @param userKeyingMaterial additional user keying material used in the key-agreement algorithm.
   * @param provider the security provider to be used.
   * @exception CMSException if encrpytion of the content encryption key failed.
   * @return the shared key encryption key.
   */
  public SecretKey encryptKey(final SecretKey keyToWrap,
      final AlgorithmID keyAgreementAlgorithm, final PrivateKey originatorPrivateKey,
      final AlgorithmID keyEncryptionAlgorithm, final int optionalKeyLength, final byte[] userKeyingMaterial,
      final SecurityProvider provider)
    throws CMSException {

    SecurityProvider securityProvider = provider;
    if (securityProvider == null) {
      securityProvider =  SecurityProvider.getSecurityProvider();
    }
    // These defaults stay in effect for wrap algorithms not listed below: "RAW" unless a name
    // prefix is found, and the caller's key length.
    String keyAlgorithm = "RAW";
    int keyAlgorithmKeyLength = optionalKeyLength;
    ASN1Object wrapXParams = null;
    AlgorithmParameters parameters = null;

    SecretKey sharedKeyEncryptionKey;
    // determine the key encryption key algorithm first
    try {
      if (keyEncryptionAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keyAlgorithmKeyLength = 192;
        keyAlgorithm = "3DES";
      }
      else if (keyEncryptionAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {

        keyAlgorithmKeyLength = optionalKeyLength;
        // The RC2 key is at least 128 bits, while effectiveKeyBits keeps the caller's value. For
        // example, 40 gives a 128-bit key with the parameter 40.
        if (optionalKeyLength < 128) {
          keyAlgorithmKeyLength = 128;
        }

        keyAlgorithm = "RC2";
        // effectiveKeyBits
        wrapXParams = new INTEGER(optionalKeyLength);

        parameters = securityProvider.getAlgorithmParameters("RC2WrapRC2");
        parameters.init(DerCoder.encode(wrapXParams));
        // This changes the caller's keyEncryptionAlgorithm object, so the RC2 parameters are
        // encoded with it.
        keyEncryptionAlgorithm.setAlgorithmParameters(parameters);
      }
      else if (keyEncryptionAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keyAlgorithmKeyLength = 128;
        keyAlgorithm = "IDEA";

      }
      else if (keyEncryptionAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        // cast5 with variable key length
        if (optionalKeyLength >= 0) {
          keyAlgorithmKeyLength = optionalKeyLength;
        }
        else {
          keyAlgorithmKeyLength = 128;
        }
        keyAlgorithm = "CAST128";
      }
      else if (keyEncryptionAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        keyAlgorithmKeyLength = 192;
        keyAlgorithm = "3DES";
      }
      else {
        // The text before "Wrap" names the key algorithm; for example, "XWrapY" gives "X".
        String impl = keyEncryptionAlgorithm.getRawImplementationName();
        int wrapIndex = impl.indexOf("Wrap");
        // might occur with user-specified algorithms. We simply use
        // the algorithm from AlgorithmID directly as key encryption algorithm
        if (!((wrapIndex == -1) || (wrapIndex >= impl.length()))) {
          keyAlgorithm = impl.substring(0, wrapIndex);
        }
      }

      // create the key encryption key
      sharedKeyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(
          keyAgreementAlgorithm,  originatorPrivateKey, publicKey, keyEncryptionAlgorithm,
          keyAlgorithmKeyLength, userKeyingMaterial, keyAlgorithm);

    } catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: " + ex.getMessage());
    }

    // wrap the key with the shared key encryption key
    try {
      encryptedKey = securityProvider.wrapKey(keyToWrap, keyEncryptionAlgorithm,
          sharedKeyEncryptionKey, parameters);

      // set parameters
      keyAgreementAlgorithm.setParameter(keyEncryptionAlgorithm.toASN1Object());
    } catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: " + ex.getMessage());
    }
    return sharedKeyEncryptionKey;
  }


  /**
   * Decrypts the key encryption key pr content encryption
   * key with the private key of the recipient.
   *
   * @param keyAgreementAlgorithm the key agreement algorithm.
   * @param keyEncryptionAlgorithm the optional key encryption algorithm.
   * @param recipientPrivateKey the recipient's private key.
   * @param senderPublicKey the sender's public key.
   * @param userKeyingMaterial additional user keying material used in the key-agreement algorithm.
   * @param keyAlgorithm the optional resulting key algorithm. If null or "RAW", it is derived
   *  from <code>AlgorithmID.getRawImplementationName()</code> where possible.
   * @param provider the security provider to be used.
   * @exception CMSException
   * @return the unwrapped key.
   */
  public SecretKey decryptKey(final AlgorithmID keyAgreementAlgorithm,
      final AlgorithmID keyEncryptionAlgorithm, final PrivateKey recipientPrivateKey, final PublicKey senderPublicKey,
      final byte[] userKeyingMaterial, final String keyAlgorithm, final SecurityProvider provider)
    throws CMSException {
    SecurityProvider securityProvider = provider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // -1 stays in place for wrap algorithms not listed below.
    int keyAlgorithmKeyLength = -1;
    String resultingKeyAlgorithm = keyAlgorithm;

    // AlgorithmParameters for key encryption algorithm
    AlgorithmParameters keyWrapAlgorithmParameters = null;

    // key encryption algorithm
    AlgorithmID keyWrapAlgorithm = keyEncryptionAlgorithm;

    SecretKey sharedKeyEncryptionKey;

    // determine the key encryption key algorithm first
    try {

      // Without an explicit wrap algorithm, it is recovered from the key agreement parameters, as
      // written by encryptKey.
      if (keyWrapAlgorithm == null) {
        ASN1Object params = keyAgreementAlgorithm.getParameter();
        if (params == null) {
          throw new CMSException("Missing key wrap algorithm id!");
        }
        else {
          keyWrapAlgorithm = new AlgorithmID(params);
        }
      }

      // The parameters are fetched before the algorithm checks; a failure here ends as a
      // CMSException.
      keyWrapAlgorithmParameters = securityProvider.getAlgorithmParameters(keyWrapAlgorithm);
      String uncompletedKeyWrapAlgorithmName = keyAlgorithm;

      if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keyAlgorithmKeyLength = 192;
        uncompletedKeyWrapAlgorithmName = "3DES";
        resultingKeyAlgorithm = "3DES";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        // RC2 always uses 128 bits here, which matches the minimum that encryptKey enforces.
        keyAlgorithmKeyLength = 128;
        uncompletedKeyWrapAlgorithmName = "RC2";
        resultingKeyAlgorithm = "RC2";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keyAlgorithmKeyLength = 128;
        uncompletedKeyWrapAlgorithmName = "IDEA";
        resultingKeyAlgorithm = "IDEA";
      }
      else if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        keyAlgorithmKeyLength = 128;

        // The CAST5 key length is read from an INTEGER parameter when present; otherwise it is
        // 128.
        ASN1Object algParams = keyWrapAlgorithm.getParameter();
        if ((algParams != null) && (algParams.isA(ASN.INTEGER))) {
          keyAlgorithmKeyLength = ((BigInteger)(algParams.getValue())).intValue();
        }
        uncompletedKeyWrapAlgorithmName = "CAST128";
        resultingKeyAlgorithm =  "CAST128";
      }
      else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        // For the HMAC 3DES wrap, the resulting key algorithm is left as the caller gave it.
        keyAlgorithmKeyLength = 192;
        uncompletedKeyWrapAlgorithmName = "3DES";
      }
      else {
        String impl = keyWrapAlgorithm.getRawImplementationName();
        int rawIndex = impl.indexOf("Wrap");
        if (!((rawIndex == -1) || (rawIndex >= impl.length()))) {
          // might occur with user-specified algorithms. We simply use
          // the algorithm from AlgorithmID directly as key encryption algorithm
          uncompletedKeyWrapAlgorithmName = impl.substring(0, rawIndex);
          // A caller-given name wins; only null or "RAW" takes the text after "Wrap" as the
          // result.
          if ((keyAlgorithm == null) || (keyAlgorithm.equalsIgnoreCase("RAW"))) {
            resultingKeyAlgorithm = impl.substring(rawIndex + 4);
          }
        }
      }

      // create the key encryption key
      sharedKeyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(
         keyAgreementAlgorithm,  recipientPrivateKey, senderPublicKey, keyWrapAlgorithm,
         keyAlgorithmKeyLength, userKeyingMaterial, uncompletedKeyWrapAlgorithmName);

    } catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: " + ex.getMessage());
    }

    try {
      return securityProvider.unwrapKey(encryptedKey, keyWrapAlgorithm,
        sharedKeyEncryptionKey, keyWrapAlgorithmParameters, resultingKeyAlgorithm);

    } catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: " + ex.getMessage());
    }
  }


  /**
   * Decrypts the key encryption key pr content encryption
   * key with the private key of the recipient.
   *
   * @param keyAgreementAlgorithm the key agreement algorithm.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param recipientPrivateKey the recipient's private key.
   * @param senderPublicKey the sender's public key.
   * @param userKeyingMaterial additional user keying material used in the key-agreement algorithm.
   * @param provider the securityProvider to be used.
   * @exception CMSException
   * @return the unwrapped key.
   */
  public SecretKey decryptKey(final AlgorithmID keyAgreementAlgorithm, final AlgorithmID keyEncryptionAlgorithm,
      final PrivateKey recipientPrivateKey, final PublicKey senderPublicKey,
      final byte[] userKeyingMaterial, final SecurityProvider provider)
    throws CMSException {
      // "RAW" makes the called method derive the resulting key algorithm itself.
      return decryptKey(keyAgreementAlgorithm, keyEncryptionAlgorithm,
          recipientPrivateKey, senderPublicKey, userKeyingMaterial, "RAW", provider);
  }


  /**
   * Decodes the RecipientEncryptedKey.
   *
   * @param asn1 the ASN.1 object to decode.
   * @throws CodingException if decoding fails.
   */
  public void decode(final ASN1Object asn1)
    throws CodingException {
    // Component 0 is the rid and component 1 is the encrypted key; no other components are read.
    recipientIdentifier = (new KeyAgreeRecipientIdentifier(
      asn1.getComponentAt(0))).getCertificateIdentifier();

    encryptedKey = (byte[])asn1.getComponentAt(1).getValue();
  }


  /**
   * Create a RecipientEncryptedKey.
   *
   * @param rid the RecipientIdentifier for this RecipientEncryptedKey.
   * @param encryptedKey the enrcyted key.
   */
  public RecipientEncryptedKey(final CertificateIdentifier rid,  final byte[] encryptedKey) {
    this.recipientIdentifier = rid;
    this.encryptedKey = encryptedKey;
  }


  /**
   * Create a RecipientEncryptedKey.
   *
   * @param rid the RecipientIdentifier for this RecipientEncryptedKey.
   * @param publicKey the recipient's public key.
   */
  public RecipientEncryptedKey(final CertificateIdentifier rid,  final PublicKey publicKey) {
    this.recipientIdentifier = rid;
    // The public key is what encryptKey agrees with; encryptedKey stays null until encryptKey is
    // run.
    this.publicKey = publicKey;
  }


  /**
   * Creates a RecipientEncryptedKey from an ASN1Object.
   *
   * @param asn1 the ASN.1 structure to decode
   * @throws CodingException if decoding fails.
   */
  public RecipientEncryptedKey(final ASN1Object asn1)
    throws CodingException {
    decode(asn1);
  }


  /**
   * Default constructor.
   */
  public RecipientEncryptedKey() {}

}
