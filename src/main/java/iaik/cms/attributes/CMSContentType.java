package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * Attribute value holding a single content type OID; it encodes as the bare OID and is the value
 * of the attribute with type contentType.
 */
public class CMSContentType
    extends AttributeValue
{

  /**
   * attribute oid
   */
  public final static ObjectID oid = ObjectID.contentType;

  /**
   * debug
   */
  private static boolean debug = (DebugCMS.getDebugMode() && CMSContentType.debug);

  /**
   *  content type oid
   */
  private ObjectID value;

  /**
   * Returns "null" when no OID has been set.
   */
  public String toString() {
      StringBuffer block = new StringBuffer();
      block.append(value);
      return block.toString();
  }
  /**
   *  Encode the content type
   *
   *  @return the contant type field as <CODE>ASN1Object</CODE>
   *  @exception CodingException coding failed.
   */

  public ASN1Object toASN1Object()
      throws CodingException {
      // Encoding an empty attribute would yield no value at all, so a missing OID is reported
      // instead.
      if (value == null) {
          throw new CodingException("Missing content type oid!");
      }
      return value;
  }
  /**
   * Returns a hash code for this content type.
   *
   * @return The hash code of the content type oid.
   */
  public int hashCode() {
      // Two empty instances are equal, so both hash to 0.
      return (value == null) ? 0 : value.hashCode();
  }

  /**
   * Get the corresponding AttributeType.
   *
   * @return The AttributeType as <CODE>oid</CODE>
   */

  public ObjectID getAttributeType() {
      return oid;
  }

  /**
   *   Returns the content type
   */
  public ObjectID get() {
      return value;
  }
  /**
   * Compares the specified <CODE>Object</CODE> with this
   *
   * @param o          <CODE>Object</CODE> to compare with.
   * @return           true  if and only if  the specified <CODE>Object</CODE>
   *                   is identical to this <CODE>Object</CODE>
   */

  public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      if (!(o instanceof CMSContentType)) {
          return false;
      }
      CMSContentType other = (CMSContentType)o;
      // Two instances without an OID compare equal; one with and one without never do.
      if (value != null && other.value != null) {
          return value.equals(other.value);
      }
      if (value == null && other.value == null) {
          return true;
      }
      return false;
  }

  /**
   *  Decode ContentType from its ASN.1 representation.
   *
   *  @param typeValue  The content type attribute as ASN1Object.
   */

  public void decode(ASN1Object typeValue) {
      // Throws ClassCastException unless the value decoded as an OBJECT IDENTIFIER; the object is
      // kept, not copied.
      value = (ObjectID)typeValue;
  }

  /**
   *  Constructor
   *
   *  @param value  the content type
   */

  public CMSContentType(ObjectID value)
  {
    // Stores the caller's OID as given; null is accepted and only fails later in toASN1Object or
    // hashCode.
    this();
    this.value = value;
  }

  /**
   * Creates CMSContentType from its <CODE>ASN1Object</CODE> representation.
   *
   * @param typeValue  The <CODE>ASN1Object</CODE> representation of
   * the content type value of this attribute.
   */
  public CMSContentType(ASN1Object typeValue) {
      this();
      decode(typeValue);
  }

  /**
   *  Empty constructor
   */

  public CMSContentType() {}

} // CMSContentType
