package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The RecipientInfo for key agreement (e.g. ESDH): the key-encryption key is
 * agreed between the originator's key and each recipient's public key and
 * wraps the content-encryption key.
 * <pre>
 *   KeyAgreeRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 3
 *     originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *     ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     recipientEncryptedKeys RecipientEncryptedKeys }
 *
 *   RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
 * </pre>
 * The key-encryption algorithm is the key-agreement algorithm; its parameter
 * is the key-wrap algorithm.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /** The originator identifier or key. */
  OriginatorIdentifierOrKey originator;

  /** The public key of the originator, used for decrypting. */
  PublicKey originatorPublicKey;

  /** The (ephemeral) private key of the originator, used for encrypting. */
  PrivateKey originatorPrivateKey;

  /** The optional user keying material. */
  byte[] ukm;

  /** The key-wrap algorithm. */
  AlgorithmID keyWrapAlgorithm;

  /** The length of the key-encryption key in bits, for wrap algorithms of variable length. */
  int keyLength;

  /** The RecipientEncryptedKeys, one per recipient. */
  Vector recipientEncryptedKeys = new Vector();

  /**
   * Creates a KeyAgreeRecipientInfo; recipients are added with
   * {@link #addRecipient(X509Certificate, int)}.
   *
   * @param keyAgreementAlgorithm the key-agreement algorithm, e.g. esdhKeyAgreement
   * @param keyWrapAlgorithm the key-wrap algorithm, e.g. cms_3DES_wrap
   * @param keyLength the length of the key-encryption key in bits
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyAgreementAlgorithm, AlgorithmID keyWrapAlgorithm, int keyLength) {
    // Version 3 is fixed for this kind of RecipientInfo, as the ASN.1 above states.
    version = 3;
    // The key-agreement algorithm is stored in the base class field keyEncryptionAlgorithm; the
    // wrap algorithm is kept separately.
    keyEncryptionAlgorithm = (AlgorithmID) keyAgreementAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID) keyWrapAlgorithm.clone();
    this.keyLength = keyLength;
  }

  /**
   * Creates a KeyAgreeRecipientInfo from its ASN.1 representation.
   *
   * @param obj the ASN.1 representation
   * @param provider the security provider to be used; may be null
   * @exception CodingException if the decoding fails
   */
  public KeyAgreeRecipientInfo(ASN1Object obj, SecurityProvider provider) throws CodingException {
    // The provider must be set before decode, which hands it on to the originator identifier.
    securityProvider = provider;
    decode(obj);
  }

  /**
   * Adds a recipient. With the first recipient an originator key pair is
   * generated with the domain parameters of the recipient's key; later
   * recipients must have keys with the same domain parameters.
   *
   * @param recipientCertificate the certificate of the recipient
   * @param ridType the type of the recipient identifier: 0 (IssuerAndSerialNumber)
   *   or 2 (RecipientKeyIdentifier)
   * @return the originator key pair
   * @exception X509ExtensionException if the certificate has no subject key identifier (type 2)
   * @exception InvalidKeyException if the recipient's key does not fit
   */
  public KeyPair addRecipient(X509Certificate recipientCertificate, int ridType)
    throws X509ExtensionException, InvalidKeyException {
    CertificateIdentifier rid;
    // Only types 0 and 2 are accepted; any other value is rejected before the certificate's key is
    // read.
    if (ridType == 0) {
      rid = new IssuerAndSerialNumber(recipientCertificate);
    } else if (ridType == 2) {
      rid = new RecipientKeyIdentifier(recipientCertificate);
    } else {
      throw new IllegalArgumentException("Invalid recipient identifier type: " + ridType);
    }
    PublicKey recipientKey = recipientCertificate.getPublicKey();
    // A null provider field falls back to the default provider for this call only; the field
    // itself stays null.
    SecurityProvider provider = securityProvider == null ? SecurityProvider.getSecurityProvider() : securityProvider;
    try {
      // The first recipient fixes the originator key pair, whose domain parameters come from that
      // recipient's key. Later recipients are only checked against the existing private key, so
      // all recipients share one originator key.
      if (originatorPrivateKey == null) {
        KeyPair keyPair = provider.generateKeyAgreementKeyPair(keyEncryptionAlgorithm, recipientKey);
        originatorPrivateKey = keyPair.getPrivate();
        originatorPublicKey = keyPair.getPublic();
        originator = new OriginatorIdentifierOrKey(new OriginatorPublicKey(originatorPublicKey));
      } else {
        provider.checkDomainParameters(originatorPrivateKey, recipientKey);
      }
    } catch (InvalidKeyException ex) {
      // Rethrown as is so the general handler below does not wrap it; other failures keep only
      // their message.
      throw ex;
    } catch (Exception ex) {
      throw new InvalidKeyException("Cannot add recipient: " + ex.getMessage());
    }
    // The recipient is added only after key generation or the domain check succeeded, so a failure
    // leaves the list unchanged.
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(rid, recipientKey));
    // Every call returns a key pair built around the same stored originator keys.
    return new KeyPair(originatorPublicKey, originatorPrivateKey);
  }

  /**
   * Sets the originator's public key, e.g. taken from the originator certificate
   * found in the OriginatorInfo.
   *
   * @param originatorKey the public key of the originator
   * @param provider a security provider to be used from now on; null keeps the current one
   */
  void setOriginatorPublicKey(PublicKey originatorKey, SecurityProvider provider) {
    // Decoding sets the originator public key only for type 4, so for an originator given by
    // identifier it must come through here before decryptKey.
    originatorPublicKey = originatorKey;
    if (provider != null) {
      securityProvider = provider;
    }
  }

  /**
   * Returns the originator identifier (IssuerAndSerialNumber, SubjectKeyID or
   * OriginatorPublicKey).
   *
   * @return the originator identifier, or null if not set
   */
  public KeyIdentifier getOriginator() {
    return originator == null ? null : originator.getOriginatorIdentifier();
  }

  /**
   * Returns the key-wrap algorithm.
   *
   * @return the key-wrap algorithm
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  /**
   * Returns a String representation of this KeyAgreeRecipientInfo.
   *
   * @return a String representation
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("version: " + version + "\n");
    buffer.append("originator: " + originator + "\n");
    if (ukm != null) {
      // Only a prefix of the ukm bytes is shown.
      buffer.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
    }
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm + "\n");
    for (int i = 0; i < recipientEncryptedKeys.size(); i++) {
      buffer.append("RecipientEncryptedKey " + (i + 1) + ": " + recipientEncryptedKeys.elementAt(i) + "\n");
    }
    return buffer.toString();
  }

  /**
   * Returns this KeyAgreeRecipientInfo as an ASN1Object.
   *
   * @return the ASN.1 representation
   * @exception CodingException if the encoding fails
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The originator is set only by addRecipient or decode; encoding without it fails here.
    if (originator == null) {
      throw new CodingException("originator field of this KeyAgreeRecipientInfo not set!");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    seq.addComponent(new CON_SPEC(0, originator.toASN1Object()));
    // The optional ukm is written as [1] EXPLICIT only when present.
    if (ukm != null) {
      seq.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));
    }
    seq.addComponent(keyEncryptionAlgorithm.toASN1Object());
    SEQUENCE keys = new SEQUENCE();
    for (Enumeration e = recipientEncryptedKeys.elements(); e.hasMoreElements();) {
      keys.addComponent(((RecipientEncryptedKey) e.nextElement()).toASN1Object());
    }
    seq.addComponent(keys);
    return seq;
  }

  /**
   * Decodes this KeyAgreeRecipientInfo from its ASN.1 representation.
   *
   * @param obj the ASN.1 representation
   * @exception CodingException if the decoding fails
   */
  public void decode(ASN1Object obj) throws CodingException {
    version = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    originator = new OriginatorIdentifierOrKey((ASN1Object) obj.getComponentAt(1).getValue(), securityProvider);
    // Type 4 (OriginatorPublicKey) carries the key itself; other originator types leave
    // originatorPublicKey unset.
    if (originator.getKeyIdType() == 4) {
      originatorPublicKey = ((OriginatorPublicKey) originator.getOriginatorIdentifier()).getPublicKey();
    }
    int index = 2;
    ASN1Object comp = obj.getComponentAt(index);
    // Five components mean the optional ukm sits at index 2 and every later field shifts by one;
    // otherwise there are four.
    if (obj.countComponents() == 5) {
      // The ukm is wrapped in [1] EXPLICIT, so the tagged value is the OCTET STRING and its value
      // the bytes.
      ukm = (byte[]) ((ASN1Object) comp.getValue()).getValue();
      comp = obj.getComponentAt(++index);
    }
    keyEncryptionAlgorithm = new AlgorithmID(comp);
    // The wrap algorithm travels as the parameter of the key-agreement algorithm; without a
    // parameter keyWrapAlgorithm keeps its previous value, null on a freshly decoded object.
    if (keyEncryptionAlgorithm.getParameter() != null) {
      keyWrapAlgorithm = new AlgorithmID(keyEncryptionAlgorithm.getParameter());
    }
    // index + 1 is 3 without ukm and 4 with it.
    ASN1Object keys = obj.getComponentAt(index + 1);
    // A fresh Vector replaces any keys held before decoding.
    recipientEncryptedKeys = new Vector();
    for (int i = 0; i < keys.countComponents(); i++) {
      recipientEncryptedKeys.addElement(new RecipientEncryptedKey(keys.getComponentAt(i)));
    }
  }

  /**
   * Checks whether this KeyAgreeRecipientInfo has a key for the owner of the given certificate.
   *
   * @param recipientCertificate the certificate of the recipient
   * @return the recipient identifier that matched, or null
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // The first matching recipient wins, and its identifier is returned.
    for (Enumeration e = recipientEncryptedKeys.elements(); e.hasMoreElements();) {
      CertificateIdentifier rid = ((RecipientEncryptedKey) e.nextElement()).getKeyAgreeRecipientIdentifier();
      if (rid.identifiesCert(recipientCertificate)) {
        return rid;
      }
    }
    return null;
  }

  /**
   * Checks whether this KeyAgreeRecipientInfo has a key for the given recipient identifier.
   *
   * @param recipientIdentifier the identifier of the recipient
   * @return true if there is a key for that recipient
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    return getRecipientEncryptedKey(recipientIdentifier) != null;
  }

  /**
   * Returns the identifiers of all recipients of this KeyAgreeRecipientInfo.
   *
   * @return the recipient identifiers
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    KeyIdentifier[] ids = new KeyIdentifier[recipientEncryptedKeys.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((RecipientEncryptedKey) recipientEncryptedKeys.elementAt(i)).getKeyAgreeRecipientIdentifier();
    }
    return ids;
  }

  /**
   * Returns the encrypted key for the given recipient.
   *
   * @param recipientIdentifier the identifier of the recipient
   * @return the encrypted key
   * @exception CMSException if there is no key for that recipient
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
    RecipientEncryptedKey key = getRecipientEncryptedKey(recipientIdentifier);
    if (key == null) {
      throw new CMSException("No encrypted key for the given recipient.");
    }
    return key.getEncryptedKey();
  }

  /**
   * Encrypts the given key for every recipient with a key-encryption key agreed
   * from the originator's private key and the recipient's public key.
   *
   * @param key the key to be encrypted
   * @exception CMSException if the key cannot be encrypted
   */
  public void encryptKey(SecretKey key) throws CMSException {
    // The originator private key exists only after addRecipient, so an info without recipients
    // cannot encrypt.
    if (originatorPrivateKey == null) {
      throw new CMSException("Cannot encrypt key: no recipient added!");
    }
    for (Enumeration e = recipientEncryptedKeys.elements(); e.hasMoreElements();) {
      ((RecipientEncryptedKey) e.nextElement()).encryptKey(key, keyEncryptionAlgorithm, originatorPrivateKey,
          keyWrapAlgorithm, keyLength, ukm, securityProvider);
    }
  }

  /**
   * Decrypts the encrypted key with the private key of a recipient.
   *
   * @param key the private key of the recipient
   * @param recipientIdentifier the identifier of the recipient; if null, each
   *   encrypted key is tried in turn
   * @param keyAlgorithm the algorithm name of the key to be returned
   * @return the decrypted key
   * @exception InvalidKeyException if the key is not a private key
   * @exception CMSException if the key cannot be decrypted
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String keyAlgorithm)
    throws InvalidKeyException, CMSException {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content-encryption key!");
    }
    // Without the originator public key no key-encryption key can be agreed.
    if (originatorPublicKey == null) {
      throw new CMSException("Originator public key not available!");
    }
    // With no identifier every encrypted key is tried in turn; with one, only its matching key is
    // tried, and no match fails at once.
    Vector candidates = recipientEncryptedKeys;
    if (recipientIdentifier != null) {
      RecipientEncryptedKey rek = getRecipientEncryptedKey(recipientIdentifier);
      if (rek == null) {
        throw new CMSException("No encrypted key for the given recipient.");
      }
      candidates = new Vector();
      candidates.addElement(rek);
    }
    // Starts as a "no key" error for an empty list; each failed attempt replaces it, so the last
    // failure is the one thrown.
    CMSException error = new CMSException("No encrypted key included.");
    for (Enumeration e = candidates.elements(); e.hasMoreElements();) {
      try {
        return ((RecipientEncryptedKey) e.nextElement()).decryptKey(keyEncryptionAlgorithm, keyWrapAlgorithm,
            (PrivateKey) key, originatorPublicKey, ukm, keyAlgorithm, securityProvider);
      } catch (CMSException ex) {
        error = ex;
      }
    }
    throw error;
  }

  /**
   * Returns the RecipientEncryptedKey for the given recipient identifier.
   */
  private RecipientEncryptedKey getRecipientEncryptedKey(KeyIdentifier recipientIdentifier) {
    // Only certificate identifiers can match; any other KeyIdentifier type yields null.
    if (recipientIdentifier instanceof CertificateIdentifier) {
      for (Enumeration e = recipientEncryptedKeys.elements(); e.hasMoreElements();) {
        RecipientEncryptedKey rek = (RecipientEncryptedKey) e.nextElement();
        if (rek.isRecipientEncryptedKeyFor((CertificateIdentifier) recipientIdentifier)) {
          return rek;
        }
      }
    }
    return null;
  }
}
