package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;

import java.math.BigInteger;

/**
 * The receiptsFrom field of a {@link ReceiptRequest} (RFC 2634, 2.7): receipts are requested
 * either from all or first tier recipients, or from the recipients of a list.
 * <pre>
 * ReceiptsFrom ::= CHOICE {
 *   allOrFirstTier [0] AllOrFirstTier,
 *   receiptList [1] SEQUENCE OF GeneralNames }
 * AllOrFirstTier ::= INTEGER { allReceipts (0), firstTierRecipients (1) }
 * </pre>
 */
public class ReceiptsFrom implements ASN1Type {

  /** Receipts are requested from all recipients. */
  public static final int ALL_RECEIPTS = 0;
  /** Receipts are requested from the first tier recipients only. */
  public static final int FIRST_TIER_RECIPIENTS = 1;

  // -1 if a receipt list is given
  private int allOrFirstTier = -1;
  /**
   * Exactly one choice is set. A non-null receiptList means [1] and allOrFirstTier is -1;
   * otherwise allOrFirstTier holds 0 or 1.
   */
  private GeneralNames[] receiptList;

  /**
   * Requests receipts from all or from the first tier recipients.
   *
   * @param allOrFirstTier {@link #ALL_RECEIPTS} or {@link #FIRST_TIER_RECIPIENTS}
   */
  public ReceiptsFrom(int allOrFirstTier) {
    // Only the two AllOrFirstTier values are accepted here.
    if (allOrFirstTier != ALL_RECEIPTS && allOrFirstTier != FIRST_TIER_RECIPIENTS)
      throw new IllegalArgumentException("Invalid allOrFirstTier value: " + allOrFirstTier);
    this.allOrFirstTier = allOrFirstTier;
  }

  /**
   * Requests receipts from the recipients of the given list.
   *
   * @param receiptList the names of the recipients from whom receipts are requested
   */
  public ReceiptsFrom(GeneralNames[] receiptList) {
    // Only null is rejected. An empty list is kept and encodes as an empty [1] SEQUENCE.
    if (receiptList == null)
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receipt list!");
    this.receiptList = receiptList;
  }

  /**
   * Creates a ReceiptsFrom from its ASN.1 representation.
   *
   * @param obj the context specific [0] or [1] object
   * @exception CodingException if the object is no valid ReceiptsFrom
   */
  public ReceiptsFrom(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the implicitly tagged [0] or [1] choice.
   *
   * @param obj the context specific [0] or [1] object
   * @exception CodingException if the object is no valid ReceiptsFrom
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC))
      throw new CodingException("ReceiptsFrom must be context specific tagged!");
    CON_SPEC conSpec = (CON_SPEC)obj;
    int tag = conSpec.getAsnType().getTag();
    if (tag == 0) {
      // The choice is implicitly tagged, so the parser must be told the inner type before getValue
      // can return it.
      conSpec.forceImplicitlyTagged(ASN.INTEGER);
      // The integer is taken as decoded. Only the int constructor restricts it to 0 or 1.
      allOrFirstTier = ((BigInteger)((ASN1Object)conSpec.getValue()).getValue()).intValue();
      // The other choice is cleared so that an object decoded again keeps exactly one choice.
      receiptList = null;
    } else if (tag == 1) {
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object seq = (ASN1Object)conSpec.getValue();
      GeneralNames[] list = new GeneralNames[seq.countComponents()];
      for (int i = 0; i < list.length; i++)
        list[i] = new GeneralNames(seq.getComponentAt(i));
      receiptList = list;
      // -1 marks the list choice, the same as after the list constructor.
      allOrFirstTier = -1;
    } else {
      throw new CodingException("Invalid ReceiptsFrom tag: " + tag);
    }
  }

  /**
   * Returns the implicitly tagged [0] or [1] choice.
   *
   * @return the ASN.1 representation
   * @exception CodingException if a GeneralNames cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // A null list selects [0]. The last argument makes both CON_SPECs implicitly tagged, matching
    // decode.
    if (receiptList == null)
      return new CON_SPEC(0, new INTEGER(allOrFirstTier), true);
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < receiptList.length; i++)
      seq.addComponent(receiptList[i].toASN1Object());
    return new CON_SPEC(1, seq, true);
  }

  /**
   * Returns the allOrFirstTier value.
   *
   * @return {@link #ALL_RECEIPTS}, {@link #FIRST_TIER_RECIPIENTS}, or -1 if a receipt list is given
   */
  public int getAllOrFirstTier() {
    return allOrFirstTier;
  }

  /**
   * Returns the receipt list.
   *
   * @return the names of the recipients from whom receipts are requested, or null if the
   *         allOrFirstTier choice is given
   */
  public GeneralNames[] getReceiptList() {
    return receiptList;
  }

  /**
   * Compares the values.
   *
   * @param obj the object to compare
   * @return true if obj is a ReceiptsFrom with the same choice and value
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof ReceiptsFrom))
      return false;
    ReceiptsFrom other = (ReceiptsFrom)obj;
    // Both fields are compared. The list choice always has -1, so a tier choice never equals a
    // list choice.
    return allOrFirstTier == other.allOrFirstTier
      && java.util.Arrays.equals(receiptList, other.receiptList);
  }

  /**
   * Returns a hash code of the value.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Built from the same two fields as equals, so equal values hash alike.
    return allOrFirstTier + java.util.Arrays.hashCode(receiptList);
  }

  /**
   * Returns a string representation.
   *
   * @return the choice and its value
   */
  public String toString() {
    if (receiptList == null)
      return "allOrFirstTier: " + (allOrFirstTier == ALL_RECEIPTS ? "allReceipts" : "firstTierRecipients");
    StringBuffer sb = new StringBuffer("receiptList:");
    for (int i = 0; i < receiptList.length; i++)
      sb.append("\n " + receiptList[i]);
    return sb.toString();
  }

}
