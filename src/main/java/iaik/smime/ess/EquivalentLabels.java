package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * The equivalent labels attribute (RFC 2634, 3.4).
 * <pre>
 * EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
 * </pre>
 */
public class EquivalentLabels extends ESSAttributeValue {

  /**
   * The attribute type id-aa-equivalentLabels (1.2.840.113549.1.9.16.2.9).
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.9", "equivalentLabels");

  /**
   * Null until decode or the constructor sets it. Encoding and toString need it set.
   */
  private ESSSecurityLabel[] labels;

  /**
   * Creates an empty EquivalentLabels, to be decoded.
   */
  public EquivalentLabels() {}

  /**
   * Creates an EquivalentLabels attribute for the given labels.
   *
   * @param labels the equivalent security labels
   */
  public EquivalentLabels(ESSSecurityLabel[] labels) {
    // Rejecting null here keeps toASN1Object and toString from failing later. An empty array is
    // accepted and encodes as an empty SEQUENCE.
    if (labels == null)
      throw new IllegalArgumentException("Cannot create EquivalentLabels. Missing labels!");
    // The array is kept as given, so later changes to its entries show up in the encoding.
    this.labels = labels;
  }

  /**
   * Decodes the SEQUENCE OF ESSSecurityLabel.
   *
   * @param obj the SEQUENCE OF ESSSecurityLabel
   * @exception CodingException if the object is no valid EquivalentLabels
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Decoded into a local array first, so a CodingException from one label leaves the previous
    // labels in place.
    ESSSecurityLabel[] l = new ESSSecurityLabel[obj.countComponents()];
    for (int i = 0; i < l.length; i++)
      l[i] = new ESSSecurityLabel(obj.getComponentAt(i));
    labels = l;
  }

  /**
   * Returns the SEQUENCE OF ESSSecurityLabel.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < labels.length; i++)
      seq.addComponent(labels[i].toASN1Object());
    return seq;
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
   * @return true if obj is an EquivalentLabels with the same encoding
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof EquivalentLabels))
      return false;
    // Comparing encodings makes order count: the same labels in another order are not equal.
    return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
      DerCoder.encode(((EquivalentLabels)obj).toASN1Object()));
  }

  /**
   * Returns a string representation of the labels.
   *
   * @return the labels, one after the other
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < labels.length; i++)
      sb.append("ESSSecurityLabel " + i + ":\n" + labels[i] + "\n");
    return sb.toString();
  }

}
