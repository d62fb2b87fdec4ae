package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;

import java.util.Arrays;

/**
 * The receipt request attribute (RFC 2634, 2.7), by which the originator of a signed message
 * requests a signed receipt.
 * <pre>
 * ReceiptRequest ::= SEQUENCE {
 *   signedContentIdentifier ContentIdentifier,
 *   receiptsFrom ReceiptsFrom,
 *   receiptsTo SEQUENCE SIZE (1..ub-receiptsTo) OF GeneralNames }
 * </pre>
 */
public class ReceiptRequest extends ESSAttributeValue {

  /**
   * The attribute type id-aa-receiptRequest (1.2.840.113549.1.9.16.2.1).
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.1", "receiptRequest");

  private ContentIdentifier signedContentIdentifier;
  private ReceiptsFrom receiptsFrom;
  private GeneralNames[] receiptsTo;

  /**
   * Creates an empty ReceiptRequest, to be decoded.
   */
  public ReceiptRequest() {}

  /**
   * Creates a ReceiptRequest.
   *
   * @param signedContentIdentifier the identifier of the content to be signed
   * @param receiptsFrom from whom receipts are requested
   * @param receiptsTo the names to which receipts shall be sent
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom,
      GeneralNames[] receiptsTo) {
    // All three parts are required; receiptsTo must hold at least one entry, as its ASN.1 type is
    // SEQUENCE SIZE (1..ub-receiptsTo).
    if (signedContentIdentifier == null)
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    if (receiptsFrom == null)
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing receiptsFrom!");
    if (receiptsTo == null || receiptsTo.length == 0)
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing receiptsTo!");
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;
    // The array is stored as given, so later changes made by the caller show up in the encoding
    // and in the getter.
    this.receiptsTo = receiptsTo;
  }

  /**
   * Decodes the ReceiptRequest SEQUENCE.
   *
   * @param obj the SEQUENCE
   * @exception CodingException if the object is no valid ReceiptRequest
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Components are read by position in the order of the ASN.1 definition. Component 1 must be
    // the [0] or [1] tagged choice, or the ReceiptsFrom constructor throws a CodingException.
    signedContentIdentifier = new ContentIdentifier(obj.getComponentAt(0));
    receiptsFrom = new ReceiptsFrom(obj.getComponentAt(1));
    ASN1Object seq = obj.getComponentAt(2);
    // Decoding accepts an empty receiptsTo sequence and gives an empty array. Only the constructor
    // requires at least one entry.
    GeneralNames[] to = new GeneralNames[seq.countComponents()];
    for (int i = 0; i < to.length; i++)
      to[i] = new GeneralNames(seq.getComponentAt(i));
    // receiptsTo is replaced only after every entry has parsed. The first two fields are already
    // overwritten by then.
    receiptsTo = to;
  }

  /**
   * Returns the ReceiptRequest SEQUENCE.
   *
   * @return the ASN.1 representation
   * @exception CodingException if a component cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The order must match the ASN.1 definition. ReceiptsFrom encodes itself as its tagged choice.
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(signedContentIdentifier.toASN1Object());
    seq.addComponent(receiptsFrom.toASN1Object());
    SEQUENCE to = new SEQUENCE();
    for (int i = 0; i < receiptsTo.length; i++)
      to.addComponent(receiptsTo[i].toASN1Object());
    seq.addComponent(to);
    return seq;
  }

  /**
   * Returns the identifier of the signed content.
   *
   * @return the signed content identifier
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Returns from whom receipts are requested.
   *
   * @return the receiptsFrom value
   */
  public ReceiptsFrom getReceiptsFrom() {
    return receiptsFrom;
  }

  /**
   * Returns the names to which receipts shall be sent.
   *
   * @return the receiptsTo list
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns the attribute type.
   *
   * @return {@link #oid}
   */
  public ObjectID getAttributeType() { return oid; }

  /**
   * Compares the values.
   *
   * @param obj the object to compare
   * @return true if obj is a ReceiptRequest with equal fields
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof ReceiptRequest))
      return false;
    ReceiptRequest other = (ReceiptRequest)obj;
    // No field is null-checked, so both objects must have been built with values or decoded.
    // Arrays.equals compares the GeneralNames entries pairwise, in order.
    return signedContentIdentifier.equals(other.signedContentIdentifier)
      && receiptsFrom.equals(other.receiptsFrom) && Arrays.equals(receiptsTo, other.receiptsTo);
  }

  /**
   * Returns a string representation.
   *
   * @return the fields of this request
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    sb.append("receiptsFrom: " + receiptsFrom + "\n");
    sb.append("receiptsTo:");
    for (int i = 0; i < receiptsTo.length; i++)
      sb.append("\n " + receiptsTo[i]);
    return sb.toString();
  }

}
