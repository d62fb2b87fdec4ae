package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;

/**
 * The ESS security label attribute (RFC 2634, 3.2).
 * <pre>
 * ESSSecurityLabel ::= SET {
 *   security-policy-identifier SecurityPolicyIdentifier,
 *   security-classification SecurityClassification OPTIONAL,
 *   privacy-mark ESSPrivacyMark OPTIONAL,
 *   security-categories SecurityCategories OPTIONAL }
 * SecurityClassification ::= INTEGER { unmarked (0), unclassified (1), restricted (2),
 *   confidential (3), secret (4), top-secret (5) } (0..ub-integer-options)
 * ESSPrivacyMark ::= CHOICE { pString PrintableString, utf8String UTF8String }
 * SecurityCategories ::= SET SIZE (1..ub-security-categories) OF SecurityCategory
 * </pre>
 * The security categories are kept as their ASN.1 SET.
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  /**
   * The attribute type id-aa-securityLabel (1.2.840.113549.1.9.16.2.2).
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.2", "securityLabel");

  /** Security classification unclassified. */
  public static final int UNCLASSIFIED = 1;
  /** Security classification restricted. */
  public static final int RESTRICTED = 2;
  /** Security classification confidential. */
  public static final int CONFIDENTIAL = 3;
  /** Security classification secret. */
  public static final int SECRET = 4;

  /**
   * Required. The constructor and decode reject a missing one; only the empty constructor leaves
   * it null until decode.
   */
  private ObjectID securityPolicyIdentifier;
  // -1: no classification
  private int securityClassification = -1;
  private String privacyMark;
  private ASN1Object securityCategories;

  /**
   * Creates an empty ESSSecurityLabel, to be decoded.
   */
  public ESSSecurityLabel() {}

  /**
   * Creates an ESSSecurityLabel for the given security policy.
   *
   * @param securityPolicyIdentifier the security policy identifier
   */
  public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    if (securityPolicyIdentifier == null)
      throw new IllegalArgumentException("Cannot create ESSSecurityLabel. Missing security policy identifier!");
    this.securityPolicyIdentifier = securityPolicyIdentifier;
  }

  /**
   * Creates an ESSSecurityLabel from its ASN.1 representation.
   *
   * @param obj the SET
   * @exception CodingException if the object is no valid ESSSecurityLabel
   */
  public ESSSecurityLabel(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the ESSSecurityLabel SET; its components are told apart by their types.
   *
   * @param obj the SET
   * @exception CodingException if the object is no valid ESSSecurityLabel
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Everything is reset first so a reused instance keeps nothing from an earlier decode.
    securityPolicyIdentifier = null;
    securityClassification = -1;
    privacyMark = null;
    securityCategories = null;
    // Components are recognised by type, not by position, since order in a SET carries no meaning.
    // If a type repeats, the last one wins.
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object comp = obj.getComponentAt(i);
      if (comp instanceof ObjectID) {
        securityPolicyIdentifier = (ObjectID)comp;
      } else if (comp instanceof INTEGER) {
        securityClassification = ((BigInteger)comp.getValue()).intValue();
      } else if (comp instanceof ASN1String) {
        // PrintableString and UTF8String are both accepted, but the string type is not kept.
        // toASN1Object always writes UTF8String.
        privacyMark = (String)comp.getValue();
      } else if (comp.isA(ASN.SET)) {
        // The categories are kept undecoded and written back unchanged.
        securityCategories = comp;
      } else {
        throw new CodingException("Invalid ESSSecurityLabel component!");
      }
    }
    // Checked after the loop because the identifier may appear at any position in the SET.
    if (securityPolicyIdentifier == null)
      throw new CodingException("Missing security policy identifier in ESSSecurityLabel!");
  }

  /**
   * Returns the ESSSecurityLabel SET. The components are added in the ascending order of their
   * tags, as DER requires for a SET.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SET set = new SET();
    // Tags in ascending order: INTEGER 2, OBJECT IDENTIFIER 6, UTF8String 12, SET 17. Moving a
    // line breaks the DER order.
    if (securityClassification != -1)
      set.addComponent(new INTEGER(securityClassification));
    set.addComponent(securityPolicyIdentifier);
    if (privacyMark != null)
      set.addComponent(new UTF8String(privacyMark));
    if (securityCategories != null)
      set.addComponent(securityCategories);
    return set;
  }

  /**
   * Returns the security policy identifier.
   *
   * @return the security policy identifier
   */
  public ObjectID getSecurityPolicyIdentifier() {
    return securityPolicyIdentifier;
  }

  /**
   * Sets the security classification, e.g. {@link #CONFIDENTIAL}.
   *
   * @param classification the classification (0..256), or -1 for none
   */
  public void setSecurityClassification(int classification) {
    // Allowed range is 0 to 256, plus -1 to remove the classification.
    if (classification < -1 || classification > 256)
      throw new IllegalArgumentException("Invalid security classification: " + classification);
    this.securityClassification = classification;
  }

  /**
   * Returns the security classification.
   *
   * @return the classification, or -1 if not present
   */
  public int getSecurityClassification() {
    return securityClassification;
  }

  /**
   * Sets the privacy mark; it is encoded as UTF8String.
   *
   * @param privacyMark the privacy mark, or null for none
   */
  public void setPrivacyMark(String privacyMark) {
    this.privacyMark = privacyMark;
  }

  /**
   * Returns the privacy mark.
   *
   * @return the privacy mark, or null if not present
   */
  public String getPrivacyMark() {
    return privacyMark;
  }

  /**
   * Returns the attribute type.
   *
   * @return {@link #oid}
   */
  public ObjectID getAttributeType() { return oid; }

  /**
   * Compares the DER encodings.
   *
   * @param obj the object to compare
   * @return true if obj is an ESSSecurityLabel with the same encoding
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof ESSSecurityLabel))
      return false;
    // Compares DER encodings. A label decoded with a PrintableString privacy mark equals one built
    // with the same text.
    return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
      DerCoder.encode(((ESSSecurityLabel)obj).toASN1Object()));
  }

  /**
   * Returns a string representation of this label.
   *
   * @return the policy, classification and privacy mark
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("securityPolicyIdentifier: " + securityPolicyIdentifier.getName());
    if (securityClassification != -1)
      sb.append("\nsecurityClassification: " + securityClassification);
    if (privacyMark != null)
      sb.append("\nprivacyMark: " + privacyMark);
    if (securityCategories != null)
      sb.append("\nsecurityCategories present");
    return sb.toString();
  }

}
