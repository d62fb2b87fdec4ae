package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;
import java.util.Date;

/**
 * Identifies the certificate of a key agreement recipient by its subject key identifier.
 * <pre>
 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 * </pre>
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  private byte[] subjectKeyIdentifier;

  private Date date;

  private OtherKeyAttribute other;

  /**
   * Creates a RecipientKeyIdentifier from the SubjectKeyIdentifier extension of the given
   * certificate.
   *
   * @param cert the recipient certificate
   * @exception X509ExtensionException if the certificate has no SubjectKeyIdentifier extension
   */
  public RecipientKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
    // The SubjectKeyID constructor throws if the certificate has no SubjectKeyIdentifier
    // extension. Date and other stay null, so only the key identifier is encoded.
    subjectKeyIdentifier = new SubjectKeyID(cert).getKeyIdentifier();
  }

  /**
   * Creates a RecipientKeyIdentifier from its ASN.1 object.
   *
   * @param obj the ASN.1 SEQUENCE
   * @exception CodingException if the object is not a valid RecipientKeyIdentifier
   */
  public RecipientKeyIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the given ASN.1 object into this RecipientKeyIdentifier.
   *
   * @param obj the ASN.1 SEQUENCE
   * @exception CodingException if the object is not a valid RecipientKeyIdentifier
   */
  public void decode(ASN1Object obj) throws CodingException {
    int count = obj.countComponents();
    // One to three components are allowed, and the first must be the OCTET STRING holding the key
    // identifier.
    if (count < 1 || count > 3 || !obj.getComponentAt(0).isA(ASN.OCTET_STRING)) {
      throw new CodingException("Invalid RecipientKeyIdentifier!");
    }
    // The raw identifier bytes, as used by equals and hashCode.
    subjectKeyIdentifier = (byte[]) obj.getComponentAt(0).getValue();
    // Reset both optional fields so nothing from an earlier decode of this object survives.
    date = null;
    other = null;
    for (int i = 1; i < count; i++) {
      // A date can only be at position 1. With two components, a non-time second component is
      // taken as the other key attribute.
      if (i == 1 && obj.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        date = new ChoiceOfTime(obj.getComponentAt(i)).getDate();
      } else if (i == count - 1) {
        // The other key attribute is always the last component.
        other = new OtherKeyAttribute(obj.getComponentAt(i));
      } else {
        // Reached only with three components when the second is not a GeneralizedTime.
        throw new CodingException("Invalid RecipientKeyIdentifier!");
      }
    }
  }

  /**
   * Returns this RecipientKeyIdentifier as an ASN.1 SEQUENCE.
   *
   * @return the ASN.1 object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(subjectKeyIdentifier));
    if (date != null) {
      ChoiceOfTime time = new ChoiceOfTime(date);
      // The ASN.1 type of date is GeneralizedTime, so the encoding type is set here rather than
      // left to ChoiceOfTime.
      time.setEncodingType(ASN.GeneralizedTime);
      seq.addComponent(time.toASN1Object());
    }
    if (other != null) {
      seq.addComponent(other.toASN1Object());
    }
    return seq;
  }

  /**
   * Checks whether the SubjectKeyIdentifier extension of the given certificate holds this
   * key identifier.
   *
   * @param cert the certificate to check
   * @return true if the key identifiers match, false otherwise
   */
  public boolean identifiesCert(X509Certificate cert) {
    // Only the key identifier is matched; date and other are ignored.
    return new SubjectKeyID(subjectKeyIdentifier).identifiesCert(cert);
  }

  /**
   * Returns 2, the type code of RecipientKeyIdentifier.
   *
   * @return 2
   */
  public int getKeyIdType() {
    // Fixed type code of this identifier kind.
    return 2;
  }

  /**
   * Returns "RecipientKeyIdentifier".
   *
   * @return the type name
   */
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Compares key identifier, date and other key attribute with the given object.
   *
   * @param obj the object to compare with
   * @return true if obj is a RecipientKeyIdentifier with the same values
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof RecipientKeyIdentifier)) {
      return false;
    }
    RecipientKeyIdentifier o = (RecipientKeyIdentifier) obj;
    return Arrays.equals(subjectKeyIdentifier, o.subjectKeyIdentifier)
      && (date == null ? o.date == null : date.equals(o.date))
      && (other == null ? o.other == null : other.equals(o.other));
  }

  /**
   * Returns a hash code computed from the key identifier.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Uses the key identifier only. Objects that are equal share it, so this agrees with equals.
    return Arrays.hashCode(subjectKeyIdentifier);
  }

  /**
   * Returns the key identifier (and date and other key attribute, if present) as a string.
   *
   * @return the string representation
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(Util.toString(subjectKeyIdentifier));
    if (date != null) {
      buf.append("\ndate: " + date);
    }
    if (other != null) {
      buf.append("\nother: " + other);
    }
    return buf.toString();
  }
}
