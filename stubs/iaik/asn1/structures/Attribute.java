// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * An attribute: SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. getAttributeValue()
 * decodes the first value into the project's AttributeValue class registered for the type.
 */
public class Attribute implements ASN1Type {

  /** Attribute value classes of the project by type OID, loaded by name when needed. */
  private static final Hashtable<ObjectID, String> CLASSES = new Hashtable<>();

  static {
    String aa = "1.2.840.113549.1.9.16.2.";
    String[][] t = {
      {"1.2.840.113549.1.9.3", "iaik.cms.attributes.CMSContentType"},
      {"1.2.840.113549.1.9.4", "iaik.cms.attributes.CMSMessageDigest"},
      {"1.2.840.113549.1.9.5", "iaik.cms.attributes.SigningTime"},
      {"1.2.840.113549.1.9.6", "iaik.cms.attributes.CounterSignature"},
      {"1.2.840.113549.1.9.15", "iaik.smime.attributes.SMIMECapabilities"},
      {aa + "11", "iaik.smime.attributes.SMIMEEncryptionKeyPreference"},
      {"1.3.6.1.4.1.311.16.4", "iaik.smime.attributes.MSOEEncryptionKeyPreference"},
      {aa + "14", "iaik.smime.attributes.SignatureTimeStampToken"},
      {aa + "1", "iaik.smime.ess.ReceiptRequest"},
      {aa + "2", "iaik.smime.ess.ESSSecurityLabel"},
      {aa + "3", "iaik.smime.ess.MLExpansionHistory"},
      {aa + "4", "iaik.smime.ess.ContentHints"},
      {aa + "5", "iaik.smime.ess.MsgSigDigest"},
      {aa + "7", "iaik.smime.ess.ContentIdentifier"},
      {aa + "9", "iaik.smime.ess.EquivalentLabels"},
      {aa + "10", "iaik.smime.ess.ContentReference"},
      {aa + "12", "iaik.smime.ess.SigningCertificate"},
    };
    for (String[] r : t) CLASSES.put(new ObjectID(r[0]), r[1]);
  }

  private ObjectID type;
  private ASN1Object[] values;
  private AttributeValue value;

  /** An empty attribute, to be filled by {@link #decode}. */
  public Attribute() { }

  /** An attribute holding the given value. */
  public Attribute(AttributeValue value) throws CodingException {
    type = value.getAttributeType();
    values = new ASN1Object[] {value.toASN1Object()};
    this.value = value;
  }

  /** Decodes an attribute from its SEQUENCE. */
  public Attribute(ASN1Object obj) throws CodingException { decode(obj); }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) values[i] = set.getComponentAt(i);
    value = null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (ASN1Object v : values) set.addComponent(v);
    seq.addComponent(set);
    return seq;
  }

  /** Returns the attribute type. */
  public ObjectID getType() { return type; }

  /** Returns the encoded values. */
  public ASN1Object[] getValue() { return values; }

  /**
   * Returns the (first) value decoded into the class registered for the type; a type without
   * a class (or whose class is not there) gives a value that just holds the ASN.1 object.
   */
  public AttributeValue getAttributeValue() throws CodingException {
    if (value == null) {
      if (values.length == 0) throw new CodingException("Attribute " + type + " has no value");
      AttributeValue v;
      try {
        String name = CLASSES.get(type);
        v = name == null ? new Unknown(type) : (AttributeValue) Class.forName(name).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException e) {
        v = new Unknown(type);
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new CodingException("Cannot create value of attribute " + type + ": " + e);
      }
      v.decode(values[0]);
      value = v;
    }
    return value;
  }

  public String toString() {
    return type.getName() + ": " + (value != null ? value.toString() : Arrays.toString(values));
  }

  /** The value of an attribute type without a registered class: the ASN.1 object itself. */
  private static final class Unknown extends AttributeValue {
    private final ObjectID type;
    private ASN1Object obj;

    Unknown(ObjectID type) { this.type = type; }

    public ObjectID getAttributeType() { return type; }

    public ASN1Object toASN1Object() { return obj; }

    public void decode(ASN1Object obj) { this.obj = obj; }

    public String toString() { return String.valueOf(obj); }
  }
}
