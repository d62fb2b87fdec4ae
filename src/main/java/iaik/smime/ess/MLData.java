package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * One entry of an {@link MLExpansionHistory} (RFC 2634, 4.2): which mail list expanded the
 * message, when, and with which receipt policy.
 * <pre>
 * MLData ::= SEQUENCE {
 *   mailListIdentifier EntityIdentifier,
 *   expansionTime GeneralizedTime,
 *   mlReceiptPolicy MLReceiptPolicy OPTIONAL }
 * </pre>
 */
public class MLData implements ASN1Type {

  /**
   * The constructor requires mailListIdentifier and expansionTime; only mlReceiptPolicy may be
   * null.
   */
  private EntityIdentifier mailListIdentifier;
  private Date expansionTime;
  private MLReceiptPolicy mlReceiptPolicy;

  /**
   * Creates an MLData.
   *
   * @param mailListIdentifier the identifier of the expanding mail list
   * @param expansionTime the time of the expansion
   */
  public MLData(EntityIdentifier mailListIdentifier, Date expansionTime) {
    if (mailListIdentifier == null)
      throw new IllegalArgumentException("Cannot create MLData. Missing mail list identifier!");
    if (expansionTime == null)
      throw new IllegalArgumentException("Cannot create MLData. Missing expansion time!");
    this.mailListIdentifier = mailListIdentifier;
    this.expansionTime = expansionTime;
  }

  /**
   * Creates an MLData from its ASN.1 representation.
   *
   * @param obj the SEQUENCE
   * @exception CodingException if the object is no valid MLData
   */
  public MLData(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the MLData SEQUENCE.
   *
   * @param obj the SEQUENCE
   * @exception CodingException if the object is no valid MLData
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Components are read by position: 0 is the identifier, 1 the time, 2 the optional policy.
    mailListIdentifier = new EntityIdentifier(obj.getComponentAt(0));
    expansionTime = new ChoiceOfTime(obj.getComponentAt(1)).getDate();
    // With only two components the policy is cleared rather than kept from an earlier decode.
    mlReceiptPolicy = (obj.countComponents() > 2) ? new MLReceiptPolicy(obj.getComponentAt(2)) : null;
  }

  /**
   * Returns the MLData SEQUENCE; the expansion time is encoded as GeneralizedTime.
   *
   * @return the ASN.1 representation
   * @exception CodingException if a component cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(mailListIdentifier.toASN1Object());
    // The encoding type is set explicitly so the time always goes out as GeneralizedTime, as the
    // ASN.1 definition requires, not in another time form.
    ChoiceOfTime time = new ChoiceOfTime(expansionTime);
    time.setEncodingType(ASN.GeneralizedTime);
    seq.addComponent(time.toASN1Object());
    // When null, the optional field is left out entirely, so a decoded two-component SEQUENCE
    // re-encodes to two components.
    if (mlReceiptPolicy != null)
      seq.addComponent(mlReceiptPolicy.toASN1Object());
    return seq;
  }

  /**
   * Returns the identifier of the expanding mail list.
   *
   * @return the mail list identifier
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }

  /**
   * Sets the receipt policy of the mail list.
   *
   * @param mlReceiptPolicy the receipt policy, or null for none
   */
  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy) {
    this.mlReceiptPolicy = mlReceiptPolicy;
  }

  /**
   * Returns the receipt policy of the mail list.
   *
   * @return the receipt policy, or null if not present
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy;
  }

  /**
   * Returns a string representation.
   *
   * @return the fields of this entry
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("mailListIdentifier: " + mailListIdentifier + "\n");
    sb.append("expansionTime: " + expansionTime);
    if (mlReceiptPolicy != null)
      sb.append("\nmlReceiptPolicy: " + mlReceiptPolicy);
    return sb.toString();
  }

}
