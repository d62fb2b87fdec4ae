package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * Attribute value of the signingTime attribute: the time at which the signer (purportedly)
 * signed, as UTCTime or GeneralizedTime.
 * <pre>
 * SigningTime ::= Time
 * Time ::= CHOICE {
 *   utcTime UTCTime,
 *   generalizedTime GeneralizedTime }
 * </pre>
 */
public class SigningTime extends AttributeValue {

  /**
   * attribute oid
   */
  public final static ObjectID oid = ObjectID.signingTime;

  /**
   * the signing time
   */
  private Date value;

  /**
   * Creates a SigningTime for the current time.
   */
  public SigningTime() {
    // The time is taken when the object is built, not when it is encoded.
    this(new Date());
  }

  /**
   * Creates a SigningTime for the given time.
   *
   * @param date the signing time
   */
  public SigningTime(Date date) {
    // The Date is kept by reference; the value of get() is that same object, so changing it
    // changes this attribute.
    value = date;
  }

  /**
   * Returns the signing time as an ASN.1 time (ChoiceOfTime).
   *
   * @return the ASN.1 object
   * @exception CodingException if no time is set
   */
  public ASN1Object toASN1Object() throws CodingException {
    // A SigningTime built with a null date cannot be encoded. No empty time is written.
    if (value == null) {
      throw new CodingException("Missing signing time!");
    }
    return new ChoiceOfTime(value).toASN1Object();
  }

  /**
   * Decodes the signing time from its ASN.1 time.
   *
   * @param obj the UTCTime or GeneralizedTime
   * @exception CodingException if the object is not a valid time
   */
  public void decode(ASN1Object obj) throws CodingException {
    // If ChoiceOfTime rejects the object, the assignment does not happen and the previous time
    // stays.
    value = new ChoiceOfTime(obj).getDate();
  }

  /**
   * Returns the attribute type.
   *
   * @return <code>ObjectID.signingTime</code>
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the signing time.
   *
   * @return the signing time
   */
  public Date get() {
    return value;
  }

  /**
   * Compares the signing time with the given object.
   *
   * @param o the object to compare with
   * @return true if o is a SigningTime with the same time
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SigningTime)) {
      return false;
    }
    SigningTime other = (SigningTime) o;
    // Two SigningTimes without a time are equal.
    return value == null ? other.value == null : value.equals(other.value);
  }

  /**
   * Returns the hash code of the signing time.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Gives 0 for a missing time, consistent with equals.
    return value == null ? 0 : value.hashCode();
  }

  /**
   * Returns the signing time as a string.
   *
   * @return the string representation
   */
  public String toString() {
    // Prints "null" when no time is set.
    return String.valueOf(value);
  }
}
