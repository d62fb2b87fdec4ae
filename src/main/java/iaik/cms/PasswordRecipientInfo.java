package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Class representing a PasswordRecipientInfo.
 *
 * <pre>
 *   PasswordRecipientInfo ::= SEQUENCE {
 *     version CMSVersion, -- Always set to 0
 *     keyDerivationAlgorithm [0] KeyDerivationAlgorithmIdentifier
 *      OPTIONAL,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 */
public class PasswordRecipientInfo
  extends iaik.cms.RecipientInfo
{

  /**
   * The algorithm parameters for the key encryption.
   */
  AlgorithmParameters parameters;

  /**
   * The encrypted key.
   */
  byte[] encryptedKey;

  /**
   * The key encryption key to be used for key encrytion.
   */
  Key keyEncryptionKey;

  /**
   * The key derivation algorithm.
   */
  AlgorithmID keyDerivationAlgorithm;


  /**
   * Indicates whether debug output is desired.
   */
  private static boolean debug = DebugCMS.getDebugMode() && PasswordRecipientInfo.debug;


  /**
   * Returns a String representation of this PasswordRecipientInfo object.
   *
   * @return a String representation of this PasswordRecipientInfo object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("version: " + version + "\n");

    if (keyDerivationAlgorithm != null) {
      buffer.append("keyDerivationAlgorithm: "  + keyDerivationAlgorithm + "\n");
    }

    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm + "\n");

    // Only a short prefix of the encrypted key is shown, followed by "...".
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
    // Both required fields are checked before anything is built, so a missing field never yields a
    // partial SEQUENCE.
    if (keyEncryptionAlgorithm == null) {
     throw new NullPointerException(
        "keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException(
        "encryptedKey field of this PasswordRecipientInfo not set!");
    }

    ConstructedType result = new SEQUENCE();

    result.addComponent(new INTEGER(version));

    // The [0] element is optional and is left out when no derivation algorithm is set. decode
    // tells the two layouts apart by counting 4 components versus 3.
    if (keyDerivationAlgorithm != null) {
      result.addComponent(new CON_SPEC(0, keyDerivationAlgorithm.toASN1Object(), true));
    }

    result.addComponent(keyEncryptionAlgorithm.toASN1Object());

    result.addComponent(new OCTET_STRING(encryptedKey));

    return result;
  }


  /**
   * Checks if this PasswordRecipientInfo is intended for the recipient of the
   * given certificate. Since this recipient info is processed by password and
   * not identified by certificates, this always returns <code>null</code>.
   * @param certificate the certificate.
   * @return always <code>null</code>.
   */
  public CertificateIdentifier isRecipientInfoFor(final X509Certificate certificate) {
    // we do not support password recipient infos identified by certificates...
    return null;
  }


  /**
   * Checks if this PasswordRecipientInfo can be processed with the given secret or private key.
   * This always returns false since this recipient info is to be processed by password.
   *
   * @param recipientIdentifier the KeyIdentifier to be checked for.
   * @return always <code>false</code>.
   */
  public boolean isRecipientInfoFor(final KeyIdentifier recipientIdentifier) {
    // we do not support this...
    return false;
  }


  /**
   * Returns the RecipientIdentifiers for this PasswordRecipientInfo type.
   * It just returns an empty array since this type of info does not use recipient
   * identifiers.
   * @return always an empty array.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A new empty array is returned on each call, never null.
    return new KeyIdentifier[0];
  }


  /**
   * Returns the key derivation algorithm.
   *
   * @return the key derivation algorithm.
   */
  public AlgorithmID getKeyDerivationAlgorithm() {
    return keyDerivationAlgorithm;
  }

  /**
   * Get the encrypted key for the given recipientIdentifier.
   * This call is ignored, since the RecipientInfo type does not use
   * recipient identifiers.
   * @param recipientIdentifier ignored.
   * @return the encrypted key.
   * @exception CMSException never thrown.
   */
  public byte[] getEncryptedKey(final KeyIdentifier recipientIdentifier)
    throws CMSException
  {
    // the recipient identifier is ignored
    return encryptedKey;
  }


  /**
   * Get this session key encrypted with the KEK.
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }


  /**
   * Encrypt the specified content encryption key with the key encryption key
   * and the AlgorithmParameters of this PasswordRecipientInfo.
   * @param contentKey the content encryption key.
   * @exception CMSException if encryption of the content encryption key
   *  failed.
   */
  public void encryptKey(final SecretKey contentKey)
    throws CMSException
  {
    // When no provider was given, the default SecurityProvider is used, as in every method here.
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    if (keyEncryptionAlgorithm == null) {
      throw new NullPointerException(
        "Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }
    if (keyEncryptionKey == null) {
      throw new NullPointerException(
        "Unable to encrypt symmetric key. Key encryption key is not set!");
    }

    if (contentKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    // Any failure from the provider surfaces as a CMSException that carries only the message text.
    try {
      encryptedKey = securityProvider.wrapKey(
        contentKey, keyEncryptionAlgorithm, keyEncryptionKey, parameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }


  /**
   * Decrypts the encrypted content-encryption key of this PasswordRecipientInfo.
   * @param pwd the password which shall be used for key derivation.
   * @param keyAlgorithm the algorithm the content-encryption key shall be created for.
   * @return the decrypted content encrption key.
   * @exception InvalidAlgorithmParameterException
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException if decryption fails.
   */
  public SecretKey decryptKey(final char[] pwd, final String keyAlgorithm)
       throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
              InvalidKeyException, CMSException {
    // The key derivation algorithm comes from this object and no explicit parameters are passed,
    // so they must be derivable from the AlgorithmID.
    return decryptKey(pwd, keyDerivationAlgorithm, null, keyAlgorithm);
  }


  /**
   * Decrypts the encrypted content-encryption key of this PasswordRecipientInfo.
   * @param pwd the password which shall be used for key derivation.
   * @param keyDerivationAlgorithm the key derivation algorithm.
   * @param keyDerivationParameters the key derivation parameters, if they cannot be obtained from keyDerivationAlgorithm.
   * @param keyAlgorithm the algorithm the content-encryption key shall be created for.
   * @return the decrypted content encrption key.
   * @exception InvalidAlgorithmParameterException
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException if decryption fails.
   */
  public SecretKey decryptKey(final char[] pwd, final AlgorithmID keyDerivationAlgorithm,
      final AlgorithmParameterSpec keyDerivationParameters, final String keyAlgorithm)
       throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
              InvalidKeyException, CMSException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // The derived key is stored in keyEncryptionKey, replacing any key held before.
    keyEncryptionKey = securityProvider.deriveKey(pwd, keyDerivationAlgorithm,
        keyDerivationParameters);
    return decryptKey(keyEncryptionKey, null, keyAlgorithm);
  }

  /**
   * Decrypts the symmetric key of this PasswordRecipientInfo by the supplied recipientKey.
   *
   * @param recipientKey the key encryption key used as the decryption key.
   * @param recipientIdentifier ignored.
   * @param keyAlgorithm the optional algorithm of the decrypted key.
   *   The same name like used for key generation with <code>SecurityProvider.generateKey</code> should
   *   be used.
   *   It can be set to null or to "RAW". For finding out the correct algorithm from the wrap
   *   algorithm, <code>AlgorithmID.getRawImplementationName()</code> is used.
   * @return the decrypted secret key.
   * @exception InvalidKeyException
   * @exception CMSException if decryption fails.
   */
  public SecretKey decryptKey(final Key recipientKey, final KeyIdentifier recipientIdentifier,
      final String keyAlgorithm) throws InvalidKeyException, CMSException {

    // decrypt the session key
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      String algorithm = keyAlgorithm;
      // For null or "RAW", the key algorithm is taken from the text after "Wrap" in the
      // implementation name. For example, "XWrapY" gives 1 + 4 = 5 and so "Y". A missing "Wrap"
      // gives -1 + 4 = 3, which is the value the check excludes. If "Wrap" ends the name, the
      // algorithm stays as passed.
      if ((algorithm == null) || algorithm.equalsIgnoreCase("RAW")) {
        String impl = keyEncryptionAlgorithm.getRawImplementationName();
        int wrapIndex = impl.indexOf("Wrap");
        wrapIndex += 4;
        if ((wrapIndex != 3) && (wrapIndex < impl.length())) {
          algorithm = impl.substring(wrapIndex);
        }
      }
      return securityProvider.unwrapKey(encryptedKey, keyEncryptionAlgorithm, recipientKey, parameters, algorithm);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }


  /**
   * Decodes this RecipientInfo from the given ASN.1 structure.
   *
   * @param asn1
   * @throws CodingException if decoding fails.
   */
  public void decode(final ASN1Object asn1)
    throws CodingException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
    }
    // The version is read as a BigInteger and narrowed to int.
    version = ((BigInteger)asn1.getComponentAt(0).getValue()).intValue();

    int index=1;

    // Four components mean the optional [0] keyDerivationAlgorithm is present, so every later
    // index shifts by one.
    if (asn1.countComponents() == 4) {
      CON_SPEC con_spec = (CON_SPEC)asn1.getComponentAt(index++);
      // The tagged value is forced to parse as a SEQUENCE so it can be read as an
      // AlgorithmIdentifier.
      con_spec.forceImplicitlyTagged(ASN.SEQUENCE);
      keyDerivationAlgorithm = new AlgorithmID(
        (ASN1Object)con_spec.getValue());
    }

    keyEncryptionAlgorithm = new AlgorithmID(asn1.getComponentAt(index++));

    encryptedKey = (byte[])asn1.getComponentAt(index).getValue();

    // Failing to get parameters is not fatal here; parameters then keeps its previous value, which
    // is null after construction.
    try {
      // try to retrieve algorithm parameters object
      parameters = securityProvider.getAlgorithmParameters(keyEncryptionAlgorithm);
    } catch (Exception ex) {
      // -> ignore this
      if (debug) {
          System.out.println("Cannot create AlgorithmParameters for " + keyEncryptionAlgorithm.getAlgorithm().getName());
      }
    }

  }


  /**
   * Creates a PasswordRecipientInfo.
   *
   * @param password the password used for deriving the key encryption key.
   * @param keyDerivationAlgorithm the algorithm identifier for key derivation.
   * @param kdaParams the algorithm parameters for key derivation.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param algorithmParameters the algorithm parameters for key encryption.
   * @param securityProvider the security provider to be used.
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException if there is no implementation of
   * the algorithm.
   */
  public PasswordRecipientInfo(final char[] password, final AlgorithmID keyDerivationAlgorithm,
                         final AlgorithmParameterSpec kdaParams, final AlgorithmID keyEncryptionAlgorithm,
                         final AlgorithmParameters algorithmParameters, final SecurityProvider securityProvider)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException  {
    // this() sets the version to 0 before the other fields are filled in.
    this();
    this.securityProvider = securityProvider;
    SecurityProvider sec = securityProvider;
    if (sec == null) {
        sec = SecurityProvider.getSecurityProvider();
    }
    // The IDs are cloned so the caller's later changes do not reach this object. Unlike the
    // three-argument constructor, a null derivation algorithm throws here.
    this.keyDerivationAlgorithm = (AlgorithmID)keyDerivationAlgorithm.clone();
    this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.parameters = algorithmParameters;
    // The key encryption key is derived at once; the password itself is not kept.
    this.keyEncryptionKey = sec.deriveKey(password,
        this.keyDerivationAlgorithm, kdaParams);
  }


  /**
   * Creates a PasswordRecipientInfo.
   *
   * @param password the password used for deriving the key encryption key.
   * @param keyDerivationAlgorithm the algorithm identifier for key derivation.
   * @param kdaParams the algorithm parameters for key derivation.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param algorithmParameters the algorithm parameters for key encryption.
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException if there is no implementation of
   * the algorithm.
   */
  public PasswordRecipientInfo(final char[] password, final AlgorithmID keyDerivationAlgorithm,
                         final AlgorithmParameterSpec kdaParams, final AlgorithmID keyEncryptionAlgorithm,
                         final AlgorithmParameters algorithmParameters)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException  {
    this(password, keyDerivationAlgorithm, kdaParams, keyEncryptionAlgorithm, algorithmParameters, null);
  }


  /**
   * Creates a PasswordRecipientInfo from an already encrypted key.
   *
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param encryptedKey the encrypted key.
   */
  public PasswordRecipientInfo(final AlgorithmID keyEncryptionAlgorithm,  final byte[] encryptedKey) {
    this();
    this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithm.clone();
    // The array is stored as given, not copied.
    this.encryptedKey = encryptedKey;

  }


  /**
   * Creates a PasswordRecipientInfo from a Key used for key wrap.
   *
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param keyEncryptionKey the key used to wrap the key.
   * @param algorithmParameters the parameters for the key encryption algorithm.
   */
  public PasswordRecipientInfo(final AlgorithmID keyEncryptionAlgorithm, final Key keyEncryptionKey, final AlgorithmParameters algorithmParameters) {
    this();
    this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    this.parameters = algorithmParameters;
  }


  /**
   * Creates a PasswordRecipientInfo from a Key used for key wrap.
   *
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param keyEncryptionKey the key used to wrap the key.
   */
  public PasswordRecipientInfo(final AlgorithmID keyEncryptionAlgorithm, final Key keyEncryptionKey) {
    this(keyEncryptionAlgorithm, keyEncryptionKey, null);
  }


  /**
   * Creates a PasswordRecipientInfo from an already encrypted key.
   *
   * @param keyDerivationAlgorithm the key derivation algorithm.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param encryptedKey the encrypted key.
   */
  public PasswordRecipientInfo(final AlgorithmID keyDerivationAlgorithm, final AlgorithmID keyEncryptionAlgorithm, final byte[] encryptedKey) {
    this();
    // Here the key derivation algorithm is optional; null leaves the [0] field out of the
    // encoding.
    if (keyDerivationAlgorithm != null) {
      this.keyDerivationAlgorithm = (AlgorithmID)keyDerivationAlgorithm.clone();
    }
    this.keyEncryptionAlgorithm = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;

  }


  /**
   * Creates a PasswordRecipientInfo from an ASN1Object.
   *
   * @param asn1 the ASN.1 structure to decode
   * @param securityProvider the provider to be used for decoding.
   * @throws CodingException if decoding fails.
   */
  public PasswordRecipientInfo(final ASN1Object asn1, final SecurityProvider securityProvider)
    throws CodingException {
    this();
    // The provider must be set before decode, because decode reads it.
    this.securityProvider = securityProvider;
    decode(asn1);
  }


  /**
   * Creates a PasswordRecipientInfo from an ASN1Object.
   *
   * @param asn1 the ASN.1 structure to decode
   * @throws CodingException if decoding fails.
   */
  public PasswordRecipientInfo(final ASN1Object asn1)
    throws CodingException {
    this();
    decode(asn1);
  }


  /**
   * Default constructor.
   */
  public PasswordRecipientInfo() {
    version = 0;
  }

}
