package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

import java.util.Vector;

/**
 * The mail list expansion history attribute (RFC 2634, 4.2): one {@link MLData} entry per mail
 * list that expanded the message, in the order of expansion.
 * <pre>
 * MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 * </pre>
 */
public class MLExpansionHistory extends ESSAttributeValue {

  /**
   * The attribute type id-aa-mlExpandHistory (1.2.840.113549.1.9.16.2.3).
   */
  public static final ObjectID oid = ObjectID.mlExpandHistory;

  /**
   * Entries in order of expansion, oldest first. addMLData appends at the end.
   */
  private Vector mlData = new Vector();

  /**
   * Creates an empty MLExpansionHistory, to be decoded.
   */
  public MLExpansionHistory() {}

  /**
   * Creates an MLExpansionHistory with a first entry.
   *
   * @param mlData the first entry
   */
  public MLExpansionHistory(MLData mlData) {
    // The null check of addMLData applies here too.
    addMLData(mlData);
  }

  /**
   * Decodes the SEQUENCE OF MLData.
   *
   * @param obj the SEQUENCE OF MLData
   * @exception CodingException if the object is no valid MLExpansionHistory
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Built in a new Vector and swapped in at the end, so a failing entry leaves the old history
    // unchanged.
    Vector v = new Vector();
    for (int i = 0; i < obj.countComponents(); i++)
      v.addElement(new MLData(obj.getComponentAt(i)));
    mlData = v;
  }

  /**
   * Returns the SEQUENCE OF MLData.
   *
   * @return the ASN.1 representation
   * @exception CodingException if an entry cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < mlData.size(); i++)
      seq.addComponent(((MLData)mlData.elementAt(i)).toASN1Object());
    return seq;
  }

  /**
   * Appends an entry.
   *
   * @param data the entry of the mail list that expands the message now
   */
  public void addMLData(MLData data) {
    if (data == null)
      throw new IllegalArgumentException("Cannot add null MLData!");
    // Appended last, so the newest expansion is what getLastMLData returns.
    mlData.addElement(data);
  }

  /**
   * Returns all entries, in the order of expansion.
   *
   * @return the entries
   */
  public MLData[] getMLData() {
    // A new array on each call: changing it does not change the history, but the MLData objects
    // are shared.
    MLData[] data = new MLData[mlData.size()];
    mlData.copyInto(data);
    return data;
  }

  /**
   * Returns the last entry, i.e. that of the latest expansion.
   *
   * @return the last entry, or null if there is none
   */
  public MLData getLastMLData() {
    return mlData.isEmpty() ? null : (MLData)mlData.lastElement();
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
   * @return true if obj is an MLExpansionHistory with the same encoding
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof MLExpansionHistory))
      return false;
    try {
      // DER encodings are compared, so the order of the entries counts.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
        DerCoder.encode(((MLExpansionHistory)obj).toASN1Object()));
    } catch (CodingException ex) {
      // An entry that cannot be encoded makes the histories unequal instead of letting equals
      // throw.
      return false;
    }
  }

  /**
   * Returns a string representation.
   *
   * @return the entries, one after the other
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < mlData.size(); i++)
      sb.append("MLData " + i + ":\n" + mlData.elementAt(i) + "\n");
    return sb.toString();
  }

}
