package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 *  This class represents the CMSMessageDigest attribute.
 */


/*
 *    ATTRIBUTE ::= SEQUENCE {
 *       attrType OBJECT IDENTIFIER,
 *       attrValues SET OF AttributeValue }
 *
 *
 *   MessageDigest ::= OCTET STRING
 *
 */

public class CMSMessageDigest extends AttributeValue {

  /**
   * attribute oid
   */
  public final static ObjectID oid = ObjectID.messageDigest;

  /**
   * debug
   */
  private static boolean debug = (DebugCMS.getDebugMode() && CMSMessageDigest.debug);

  /**
   * The Message Digest.
   */
  private byte[] digest;

  public String toString() {
      StringBuffer buffer = new StringBuffer();
      // The digest array is formatted as given; an unset digest reaches Util.toString as null.
      buffer.append(Util.toString(digest));
      return buffer.toString();
  }
/**
 * Encode the <CODE>CMSMessageDigest</CODE>.
 *
 * @return The <CODE>CMSMessageDigest</CODE> field
 * as <CODE>OCTET_STRING</CODE>.
 */
public ASN1Object toASN1Object() {
    // Wraps the stored array itself, so changing it after this call changes the encoding.
    return new OCTET_STRING(digest);
}
  /**
   * Returns a hash code for this message digest.
   *
   * @return The hash code calculated from the digest bytes.
   */
  public int hashCode() {
      // Computed from the byte contents, so equal digests held in different arrays hash alike,
      // matching equals.
      return Util.calculateHashCode(digest);
  }

  /**
   * Returns the message digest.
   *
   * @return returns the messageDigest
   */
  public byte[] getDigest() {
      // Returns the internal array itself; callers that modify it change this attribute.
      return digest;
  }

  /**
   * Get corresponding AttributeType.
   *
   * @return The AttributeType as <CODE>oid</CODE>.
   */
  public ObjectID getAttributeType() {
      return oid;
  }

  /**
   * Compares the specified <CODE>Object</CODE> with this
   *
   * @param o          <CODE>Object</CODE> to be compared.
   * @return           true  if and only if the specified <CODE>Object</CODE>
   *                   is identical to this <CODE>Object</CODE>
   */
  public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      if (!(o instanceof CMSMessageDigest)) {
          return false;
      }
      CMSMessageDigest other = (CMSMessageDigest)o;
      if (digest != null && other.digest != null) {
          // Compares the contents byte by byte rather than the array references.
          return CryptoUtils.equalsBlock(digest, other.digest);
      }
      // Two instances without a digest compare equal; one with and one without never do.
      if (digest == null && other.digest == null) {
          return true;
      }
      return false;
  }

  /**
   * Decodes the message digest from its <CODE>ASN1Object</CODE> representation.
   */
  public void decode(ASN1Object typeValue) {
        // Expects an OCTET STRING whose value is a byte array; any other type throws
        // ClassCastException.
        digest = (byte[])typeValue.getValue();
  }

  /**
   * Constructor.
   * @param digest Digest of the content.
   */
  public CMSMessageDigest(byte[] digest) {
      this();
      // Keeps a reference to the caller's array without copying it.
      this.digest = digest;
  }

  /**
   *  Creates CMSMessageDigest from its <CODE>ASN1Object</CODE> representation.
   *  @param typeValue       The <CODE>ASN1Object</CODE> representation of
   *                    the attribute value.
   */

  public CMSMessageDigest(ASN1Object typeValue) {
      this();
      decode(typeValue);
  }

  /**
   *  Empty constructor.
   */
  public CMSMessageDigest()  {}


} // class CMSMessageDigest.
