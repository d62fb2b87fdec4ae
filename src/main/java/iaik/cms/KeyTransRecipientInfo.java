package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * The RecipientInfo for key transport: the content-encryption key is encrypted
 * with the public key (e.g. RSA) of the recipient's certificate.
 * <pre>
 *   KeyTransRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 0 or 2
 *     rid RecipientIdentifier,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 *
 *   RecipientIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </pre>
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /** The recipient identifier. */
  CertificateIdentifier rid;

  /** The public key of the recipient, used for encrypting the key. */
  PublicKey publicKey;

  /** The encrypted key. */
  byte[] encryptedKey;

  /**
   * Creates a KeyTransRecipientInfo for the owner of the given certificate,
   * identified by issuer and serial number.
   *
   * @param recipientCertificate the certificate of the recipient
   * @param keyEncryptionAlgorithm the key-encryption algorithm, e.g. rsaEncryption
   */
  public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm) {
    // Version 0 goes with the IssuerAndSerialNumber rid this constructor always builds.
    version = 0;
    rid = new IssuerAndSerialNumber(recipientCertificate);
    // The public key is kept for encryptKey; an info created by decoding has none and cannot
    // encrypt.
    publicKey = recipientCertificate.getPublicKey();
    this.keyEncryptionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
  }

  /**
   * Creates a KeyTransRecipientInfo from its ASN.1 representation.
   *
   * @param obj the ASN.1 representation
   * @param provider the security provider to be used; may be null
   * @exception CodingException if the decoding fails
   */
  public KeyTransRecipientInfo(ASN1Object obj, SecurityProvider provider) throws CodingException {
    // The provider is set before decode so the decoded info uses it later in encryptKey and
    // decryptKey.
    securityProvider = provider;
    decode(obj);
  }

  /**
   * Returns a String representation of this KeyTransRecipientInfo.
   *
   * @return a String representation
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("version: " + version + "\n");
    buffer.append("rid: " + rid + "\n");
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm + "\n");
    buffer.append("encryptedKey: " +
      ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return buffer.toString();
  }

  /**
   * Returns this KeyTransRecipientInfo as an ASN1Object.
   *
   * @return the ASN.1 representation
   * @exception CodingException if the encoding fails
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The info is encodable only after encryptKey has run or decode has filled the encrypted key.
    if (encryptedKey == null) {
      throw new CodingException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    ASN1Object id = rid.toASN1Object();
    // the subjectKeyIdentifier choice is tagged [0] IMPLICIT
    seq.addComponent(rid.getKeyIdType() == 1 ? new CON_SPEC(0, id, true) : id);
    seq.addComponent(keyEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  /**
   * Decodes this KeyTransRecipientInfo from its ASN.1 representation.
   *
   * @param obj the ASN.1 representation
   * @exception CodingException if the decoding fails
   */
  public void decode(ASN1Object obj) throws CodingException {
    version = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    ASN1Object id = obj.getComponentAt(1);
    // A context-specific tag marks the subjectKeyIdentifier choice; being implicit, its content is
    // reread as OCTET STRING before building the SubjectKeyID.
    if (id.isA(ASN.CON_SPEC)) {
      ((CON_SPEC) id).forceImplicitlyTagged(ASN.OCTET_STRING);
      rid = new SubjectKeyID((ASN1Object) ((CON_SPEC) id).getValue());
    } else {
      rid = new IssuerAndSerialNumber(id);
    }
    keyEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[]) obj.getComponentAt(3).getValue();
  }

  /**
   * Checks whether this KeyTransRecipientInfo is for the owner of the given certificate.
   *
   * @param recipientCertificate the certificate of the recipient
   * @return the recipient identifier if it identifies the certificate, otherwise null
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // Returns the identifier rather than a boolean, so the caller learns which identifier matched.
    return rid.identifiesCert(recipientCertificate) ? rid : null;
  }

  /**
   * Checks whether this KeyTransRecipientInfo is for the given recipient identifier.
   *
   * @param recipientIdentifier the identifier of the recipient
   * @return true if the identifiers are equal
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // Matching depends on the value equality of the rid's equals.
    return rid.equals(recipientIdentifier);
  }

  /**
   * Returns the recipient identifier in an array of length 1.
   *
   * @return the recipient identifiers
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { rid };
  }

  /**
   * Returns the encrypted key.
   *
   * @param recipientIdentifier the identifier of the recipient; if not null it must match
   * @return the encrypted key
   * @exception CMSException if this KeyTransRecipientInfo is not for the given recipient
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    // A null identifier skips the check and returns the key unconditionally.
    if (recipientIdentifier != null && !isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
    }
    return encryptedKey;
  }

  /**
   * Encrypts the given key with the public key of the recipient.
   *
   * @param key the key to be encrypted
   * @exception CMSException if the key cannot be encrypted
   */
  public void encryptKey(SecretKey key) throws CMSException {
    if (publicKey == null) {
      throw new CMSException("Cannot encrypt key: public key of the recipient not set!");
    }
    // A null provider field falls back to the default provider for this call only.
    SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;
    try {
      // Any provider failure becomes a CMSException carrying only its message, and encryptedKey
      // keeps its old value.
      encryptedKey = provider.encryptKey(key, keyEncryptionAlgorithm, publicKey);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Decrypts the encrypted key with the private key of the recipient.
   *
   * @param key the private key of the recipient
   * @param recipientIdentifier the identifier of the recipient; if not null it must match
   * @param keyAlgorithm the algorithm name of the key to be returned
   * @return the decrypted key
   * @exception InvalidKeyException if the key is not a private key or does not fit
   * @exception CMSException if the key cannot be decrypted
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String keyAlgorithm)
    throws InvalidKeyException, CMSException {
    // The identifier is checked before the key type, so a mismatch is reported as CMSException
    // even for a wrong key.
    if (recipientIdentifier != null && !isRecipientInfoFor(recipientIdentifier)) {
      throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
    }
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content-encryption key!");
    }
    SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;
    try {
      return provider.decryptKey(encryptedKey, keyEncryptionAlgorithm, (PrivateKey) key, keyAlgorithm);
    } catch (InvalidKeyException ex) {
      // Rethrown unchanged so a wrong private key stays distinguishable from other decryption
      // failures.
      throw ex;
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }
}
