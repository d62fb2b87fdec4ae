package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;

/**
 * The receipt policy of a mail list (RFC 2634, 4.2): no receipts, receipts to the given
 * recipients instead of the originator's receiptsTo, or to them in addition.
 * <pre>
 * MLReceiptPolicy ::= CHOICE {
 *   none [0] NULL,
 *   insteadOf [1] SEQUENCE SIZE (1..ub-insteadOf) OF GeneralNames,
 *   inAdditionTo [2] SEQUENCE SIZE (1..ub-inAdditionTo) OF GeneralNames }
 * </pre>
 */
public class MLReceiptPolicy implements ASN1Type, Cloneable {

  /** No receipts shall be returned. */
  public static final int NONE = 0;
  /** Receipts go to the recipient list instead of the receiptsTo names. */
  public static final int INSTEAD_OF = 1;
  /** Receipts go to the recipient list in addition to the receiptsTo names. */
  public static final int IN_ADDITION_TO = 2;

  /**
   * value is also the context-specific tag number: NONE [0], INSTEAD_OF [1], IN_ADDITION_TO [2].
   */
  private int value;
  private GeneralNames[] recipientList;

  /**
   * Creates an MLReceiptPolicy of the given choice; for {@link #INSTEAD_OF} and
   * {@link #IN_ADDITION_TO} the recipient list is set with {@link #setRecipientList}.
   *
   * @param value {@link #NONE}, {@link #INSTEAD_OF} or {@link #IN_ADDITION_TO}
   */
  public MLReceiptPolicy(int value) {
    // The range check keeps value a valid tag and a valid index into the names array of toString.
    if (value < NONE || value > IN_ADDITION_TO)
      throw new IllegalArgumentException("Invalid MLReceiptPolicy value: " + value);
    this.value = value;
  }

  /**
   * Creates an MLReceiptPolicy from its ASN.1 representation.
   *
   * @param obj the context specific [0], [1] or [2] object
   * @exception CodingException if the object is no valid MLReceiptPolicy
   */
  public MLReceiptPolicy(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the implicitly tagged choice.
   *
   * @param obj the context specific [0], [1] or [2] object
   * @exception CodingException if the object is no valid MLReceiptPolicy
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC))
      throw new CodingException("MLReceiptPolicy must be context specific tagged!");
    CON_SPEC conSpec = (CON_SPEC)obj;
    // The tag number is the choice, e.g. tag [2] gives IN_ADDITION_TO.
    int tag = conSpec.getAsnType().getTag();
    if (tag < NONE || tag > IN_ADDITION_TO)
      throw new CodingException("Invalid MLReceiptPolicy tag: " + tag);
    value = tag;
    // Cleared so that decoding a NONE policy keeps no list from an earlier decode.
    recipientList = null;
    if (tag != NONE) {
      // The implicit tag replaces the SEQUENCE tag, so the content must be read as a SEQUENCE
      // before its components can be taken. For NONE the NULL content is not read at all.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
      ASN1Object seq = (ASN1Object)conSpec.getValue();
      GeneralNames[] list = new GeneralNames[seq.countComponents()];
      for (int i = 0; i < list.length; i++)
        list[i] = new GeneralNames(seq.getComponentAt(i));
      recipientList = list;
    }
  }

  /**
   * Returns the implicitly tagged choice.
   *
   * @return the ASN.1 representation
   * @exception CodingException if a GeneralNames cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // NONE always encodes as [0] NULL, whatever else is set.
    if (value == NONE)
      return new CON_SPEC(NONE, new NULL(), true);
    SEQUENCE seq = new SEQUENCE();
    // When no list was set, getRecipientList gives an empty array, so this encodes [1] or [2] with
    // an empty SEQUENCE rather than throwing.
    GeneralNames[] list = getRecipientList();
    for (int i = 0; i < list.length; i++)
      seq.addComponent(list[i].toASN1Object());
    return new CON_SPEC(value, seq, true);
  }

  /**
   * Returns the chosen policy.
   *
   * @return {@link #NONE}, {@link #INSTEAD_OF} or {@link #IN_ADDITION_TO}
   */
  public int getValue() {
    return value;
  }

  /**
   * Sets the recipient list of an {@link #INSTEAD_OF} or {@link #IN_ADDITION_TO} policy.
   *
   * @param recipientList the names to which receipts shall be sent
   */
  public void setRecipientList(GeneralNames[] recipientList) {
    // Only the list choices carry names, so NONE keeps recipientList null.
    if (value == NONE)
      throw new IllegalStateException("A NONE MLReceiptPolicy has no recipient list!");
    // Stored as given. A null list reads back as an empty array.
    this.recipientList = recipientList;
  }

  /**
   * Returns the recipient list.
   *
   * @return the names to which receipts shall be sent (empty if not set yet), or null for
   *         {@link #NONE}
   */
  public GeneralNames[] getRecipientList() {
    // Never null for INSTEAD_OF or IN_ADDITION_TO; always null for NONE.
    if (value != NONE && recipientList == null)
      return new GeneralNames[0];
    return recipientList;
  }

  /**
   * Returns a copy of this policy; the recipient list array is copied, its entries are shared.
   *
   * @return the copy
   */
  public Object clone() {
    try {
      MLReceiptPolicy copy = (MLReceiptPolicy)super.clone();
      // The array is copied, so replacing an entry in one policy's array leaves the other's
      // unchanged. The GeneralNames objects are shared.
      if (recipientList != null)
        copy.recipientList = recipientList.clone();
      return copy;
    } catch (CloneNotSupportedException ex) {
      // Cannot happen, as this class implements Cloneable.
      throw new InternalError(ex.toString());
    }
  }

  /**
   * Returns a string representation.
   *
   * @return the policy and its recipient list
   */
  public String toString() {
    String[] names = { "none", "insteadOf", "inAdditionTo" };
    StringBuffer sb = new StringBuffer(names[value]);
    if (value != NONE) {
      GeneralNames[] list = getRecipientList();
      for (int i = 0; i < list.length; i++)
        sb.append("\n " + list[i]);
    }
    return sb.toString();
  }

}
