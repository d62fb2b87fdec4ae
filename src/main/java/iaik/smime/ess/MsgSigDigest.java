package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * The msgSigDigest attribute (RFC 2634, 2.7) of a signed receipt: the digest of the DER encoded
 * signed attributes of the original SignerInfo.
 * <pre>
 * MsgSigDigest ::= OCTET STRING
 * </pre>
 */
public class MsgSigDigest extends ESSAttributeValue {

  /**
   * The attribute type id-aa-msgSigDigest (1.2.840.113549.1.9.16.2.5).
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.5", "msgSigDigest");

  /**
   * Null only for an instance made by the no-argument constructor and not yet decoded.
   */
  private byte[] digest;

  /**
   * Creates an empty MsgSigDigest, to be decoded.
   */
  public MsgSigDigest() {}

  /**
   * Creates a MsgSigDigest for the given digest value.
   *
   * @param digest the digest of the signed attributes of the original SignerInfo
   */
  public MsgSigDigest(byte[] digest) {
    if (digest == null)
      throw new IllegalArgumentException("Cannot create MsgSigDigest. Missing digest value!");
    // The array is kept as given. getDigest returns this same array.
    this.digest = digest;
  }

  /**
   * Decodes the OCTET STRING.
   *
   * @param obj the OCTET STRING
   * @exception CodingException if the object is no OCTET STRING
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING))
      throw new CodingException("MsgSigDigest must be an OCTET STRING!");
    // Only an OCTET_STRING gets here, and its value is the digest bytes.
    digest = (byte[])obj.getValue();
  }

  /**
   * Returns the OCTET STRING holding the digest.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }

  /**
   * Returns the digest value.
   *
   * @return the digest of the signed attributes of the original SignerInfo
   */
  public byte[] getDigest() {
    return digest;
  }

  /**
   * Returns the attribute type.
   *
   * @return {@link #oid}
   */
  public ObjectID getAttributeType() { return oid; }

  /**
   * Compares the digest values.
   *
   * @param obj the object to compare
   * @return true if obj is a MsgSigDigest with the same digest
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof MsgSigDigest))
      return false;
    MsgSigDigest other = (MsgSigDigest)obj;
    // Contents are compared, not identity. Two undecoded instances, both null, are equal; null and
    // non-null never are.
    return (digest == null) ? (other.digest == null)
      : (other.digest != null) && CryptoUtils.equalsBlock(digest, other.digest);
  }

  /**
   * Returns the digest as a hex string.
   *
   * @return a string representation
   */
  public String toString() {
    return "msgSigDigest: " + Util.toString(digest);
  }

}
