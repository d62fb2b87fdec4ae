package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The abstract base of the CMS RecipientInfo kinds.
 * <pre>
 *   RecipientInfo ::= CHOICE {
 *     ktri KeyTransRecipientInfo,
 *     kari [1] KeyAgreeRecipientInfo,
 *     kekri [2] KEKRecipientInfo,
 *     pwri [3] PasswordRecipientInfo,
 *     ori [4] OtherRecipientInfo }
 * </pre>
 * The subclasses encode themselves as untagged SEQUENCEs; the CHOICE tag is
 * added and removed by {@link #createRecipientInfos(Vector)} and
 * {@link #parseRecipientInfos(DerInputStream, SecurityProvider)}.
 */
public abstract class RecipientInfo implements ASN1Type {

  /** Type of a KeyTransRecipientInfo. */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /** Type of a KeyAgreeRecipientInfo. */
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /** Type of a KEKRecipientInfo. */
  public static final int KEK_RECIPIENT_INFO = 2;

  /** Type of a PasswordRecipientInfo. */
  public static final int PASSWORD_RECIPIENT_INFO = 3;

  /** Type of an OtherRecipientInfo. */
  public static final int OTHER_RECIPIENT_INFO = 4;

  /** The version of this RecipientInfo. */
  protected int version;

  /** The security provider; null means the default one. */
  protected SecurityProvider securityProvider;

  /** The key-encryption (or key-agreement) algorithm. */
  protected AlgorithmID keyEncryptionAlgorithm;

  /**
   * Default constructor for the subclasses.
   */
  protected RecipientInfo() {
  }

  /**
   * Returns the type of this RecipientInfo, one of the constants of this class.
   *
   * @return the type of this RecipientInfo
   */
  public int getRecipientInfoType() {
    // Key transport is the fallback: any subclass not listed here counts as type 0 and is encoded
    // untagged.
    if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREE_RECIPIENT_INFO;
    }
    if (this instanceof KEKRecipientInfo) {
      return KEK_RECIPIENT_INFO;
    }
    if (this instanceof PasswordRecipientInfo) {
      return PASSWORD_RECIPIENT_INFO;
    }
    if (this instanceof OtherRecipientInfo) {
      return OTHER_RECIPIENT_INFO;
    }
    return KEY_TRANSPORT_RECIPIENT_INFO;
  }

  /**
   * Returns the key-encryption algorithm (the key-agreement algorithm for a
   * KeyAgreeRecipientInfo).
   *
   * @return the key-encryption algorithm
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  /**
   * Returns the security provider set for this RecipientInfo.
   *
   * @return the security provider, or null if none is set
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Sets the security provider for this RecipientInfo.
   *
   * @param provider the security provider
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }

  /**
   * Checks whether this RecipientInfo is for the owner of the given certificate.
   *
   * @param recipientCertificate the certificate of the recipient
   * @return the identifier that matched, or null if there is no match
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate);

  /**
   * Checks whether this RecipientInfo is for the given recipient identifier.
   *
   * @param recipientIdentifier the identifier of the recipient
   * @return true if this RecipientInfo is for that recipient
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

  /**
   * Returns the identifiers of the recipients of this RecipientInfo.
   *
   * @return the recipient identifiers
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Returns the encrypted key for the given recipient.
   *
   * @param recipientIdentifier the identifier of the recipient
   * @return the encrypted key
   * @exception CMSException if there is no encrypted key for that recipient
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException;

  /**
   * Encrypts the given content-encryption (or MAC) key for the recipient(s).
   *
   * @param key the key to be encrypted
   * @exception CMSException if the key cannot be encrypted
   */
  public abstract void encryptKey(SecretKey key) throws CMSException;

  /**
   * Decrypts the encrypted key with the given key of the recipient.
   *
   * @param key the key of the recipient (private key or key-encryption key)
   * @param recipientIdentifier the identifier of the recipient; may be null
   * @param keyAlgorithm the algorithm name of the key to be returned
   * @return the decrypted key
   * @exception InvalidKeyException if the given key cannot be used
   * @exception CMSException if the key cannot be decrypted
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String keyAlgorithm)
    throws InvalidKeyException, CMSException;

  /**
   * Returns this RecipientInfo as an (untagged) ASN1Object.
   *
   * @return the ASN.1 representation of this RecipientInfo
   * @exception CodingException if the encoding fails
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Decodes this RecipientInfo from its (untagged) ASN.1 representation.
   *
   * @param obj the ASN.1 representation
   * @exception CodingException if the decoding fails
   */
  public abstract void decode(ASN1Object obj) throws CodingException;

  /**
   * Builds the SET of RecipientInfos, tagging each one with its CHOICE tag
   * (key transport untagged, the others IMPLICIT [type]).
   *
   * @param recipientInfos the RecipientInfo elements
   * @return the SET of RecipientInfos
   * @exception CMSException if a RecipientInfo cannot be encoded
   */
  public static ASN1Object createRecipientInfos(Vector recipientInfos) throws CMSException {
    SET set = new SET();
    try {
      for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
        RecipientInfo info = (RecipientInfo) e.nextElement();
        int type = info.getRecipientInfoType();
        ASN1Object obj = info.toASN1Object();
        // Key transport stays untagged; the others get IMPLICIT [type], e.g. a
        // KeyAgreeRecipientInfo becomes [1], since the tag number equals the type constant.
        set.addComponent(type == KEY_TRANSPORT_RECIPIENT_INFO ? obj : new CON_SPEC(type, obj, true));
      }
    } catch (CodingException ex) {
      // A failure to encode any element aborts the whole SET.
      throw new CMSException("Cannot encode RecipientInfos: " + ex.getMessage());
    }
    return set;
  }

  /**
   * Reads the SET of RecipientInfos from the given stream.
   *
   * @param in the stream, positioned at the SET of RecipientInfos
   * @param provider the security provider for the parsed RecipientInfos; may be null
   * @return the parsed RecipientInfos
   * @exception CMSParsingException if a RecipientInfo cannot be parsed
   * @exception IOException if an I/O error occurs
   */
  public static RecipientInfo[] parseRecipientInfos(DerInputStream in, SecurityProvider provider)
    throws CMSParsingException, IOException {
    try {
      // The whole SET is read at once and its element count sizes the result, so an empty SET
      // gives an empty array.
      ASN1Object set = DerCoder.decode(in);
      RecipientInfo[] infos = new RecipientInfo[set.countComponents()];
      for (int i = 0; i < infos.length; i++) {
        ASN1Object obj = set.getComponentAt(i);
        // Untagged elements can only be key transport, the one untagged CHOICE alternative.
        if (!obj.isA(ASN.CON_SPEC)) {
          infos[i] = new KeyTransRecipientInfo(obj, provider);
          continue;
        }
        CON_SPEC tagged = (CON_SPEC) obj;
        // The tag is implicit, so the content is reinterpreted as the SEQUENCE the subclasses
        // decode.
        tagged.forceImplicitlyTagged(ASN.SEQUENCE);
        // The context tag number equals the type constant, so it selects the subclass directly.
        int tag = tagged.getAsnType().getTag();
        obj = (ASN1Object) tagged.getValue();
        switch (tag) {
          case KEY_AGREE_RECIPIENT_INFO:
            infos[i] = new KeyAgreeRecipientInfo(obj, provider);
            break;
          case KEK_RECIPIENT_INFO:
            infos[i] = new KEKRecipientInfo(obj, provider);
            break;
          case PASSWORD_RECIPIENT_INFO:
            infos[i] = new PasswordRecipientInfo(obj, provider);
            break;
          case OTHER_RECIPIENT_INFO:
            // OtherRecipientInfo takes no provider in its constructor, so it is set afterwards; a
            // null provider leaves it unset.
            infos[i] = new OtherRecipientInfo(obj);
            if (provider != null) {
              infos[i].setSecurityProvider(provider);
            }
            break;
          default:
            // Tag 0 is rejected too, since key transport is never tagged, as is any tag above 4.
            throw new CMSParsingException("Invalid RecipientInfo tag: " + tag);
        }
      }
      return infos;
    } catch (CodingException ex) {
      // A CodingException from any element becomes a CMSParsingException; an IOException from the
      // stream passes through.
      throw new CMSParsingException("Cannot parse RecipientInfos: " + ex.getMessage());
    }
  }
}
