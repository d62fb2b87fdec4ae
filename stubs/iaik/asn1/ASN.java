// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** An ASN.1 type (tag class and number), the constants for the types in use, and static helpers. */
public final class ASN {
  static final int UNIVERSAL = 0x00, CONTEXT = 0x80;

  /** Universal types (used in isA, forceImplicitlyTagged and create). */
  static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN OBJECT_ID = new ASN(6, "OBJECT IDENTIFIER");
  static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  static final ASN NumericString = new ASN(18, "NumericString");
  static final ASN PrintableString = new ASN(19, "PrintableString");
  static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  static final ASN VisibleString = new ASN(26, "VisibleString");
  static final ASN UniversalString = new ASN(28, "UniversalString");
  static final ASN BMPString = new ASN(30, "BMPString");
  /** Any context-specific tag [n]; {@code isA(CON_SPEC)} holds for every tag number. */
  public static final ASN CON_SPEC = new ASN(-1, CONTEXT, "CON_SPEC");

  private static final ASN[] UNIVERSALS = { BOOLEAN, INTEGER, BIT_STRING, OCTET_STRING, NULL, OBJECT_ID,
    ENUMERATED, UTF8String, SEQUENCE, SET, NumericString, PrintableString, T61String, IA5String, UTCTime,
    GeneralizedTime, VisibleString, UniversalString, BMPString };

  final int tag, cls;
  private final String name;

  private ASN(int tag, String name) { this(tag, UNIVERSAL, name); }

  ASN(int tag, int cls, String name) { this.tag = tag; this.cls = cls; this.name = name; }

  /** The type of a tag class and number, one of the constants where there is one. */
  static ASN of(int cls, int tag) {
    if (cls == UNIVERSAL)
      for (ASN a : UNIVERSALS)
        if (a.tag == tag) return a;
    return new ASN(tag, cls, cls == CONTEXT ? "[" + tag + "]" : "tag " + cls + "/" + tag);
  }

  /** Returns the tag number (for a context-specific type the number n of [n]). */
  public int getTag() { return tag; }

  public boolean equals(Object o) { return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).cls == cls; }

  public int hashCode() { return tag * 31 + cls; }

  public String toString() { return name; }

  /**
   * Creates a value of the given type: byte[] for OCTET STRING / BIT STRING, BigInteger or Number
   * for INTEGER / ENUMERATED, String for the string types and OBJECT IDENTIFIER, Boolean for
   * BOOLEAN, java.util.Date for UTCTime / GeneralizedTime, anything (ignored) for NULL.
   */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    try {
      switch (type.cls == UNIVERSAL ? type.tag : -1) {
        case 2: return new INTEGER(Primitive.toBig(value));
        case 3: return new BIT_STRING((byte[]) value);
        case 4: return new OCTET_STRING((byte[]) value);
        case 6: return new ObjectID((String) value);
        case 12: return new UTF8String((String) value);
        case 18: case 19: case 20: case 22: case 26: case 28: case 30: return new ASN1String(type, (String) value);
        case 5: return new NULL();
        case 1: case 10: case 23: case 24: return Primitive.create(type, value);
        default: throw new InstantiationException("Cannot create a value of type " + type);
      }
    } catch (ClassCastException | CodingException e) {
      throw new InstantiationException("Wrong value for " + type + ": " + e.getMessage());
    }
  }

  /** SET OF the given values, in DER order (by encoding) if {@code sort}, else in the order given. */
  public static SET createSetOf(ASN1Type[] v, boolean sort) throws CodingException {
    List<ASN1Object> objs = new ArrayList<>();
    for (ASN1Type t : v) objs.add(t.toASN1Object());
    SET set = new SET();
    if (sort) {
      byte[][] enc = new byte[objs.size()][];
      Integer[] order = new Integer[enc.length];
      for (int i = 0; i < enc.length; i++) { enc[i] = DerCoder.encode(objs.get(i)); order[i] = i; }
      Arrays.sort(order, (a, b) -> Arrays.compareUnsigned(enc[a], enc[b]));
      for (Integer i : order) set.addComponent(objs.get(i));
    } else {
      for (ASN1Object o : objs) set.addComponent(o);
    }
    return set;
  }

  /** SET OF the given values, in the order given. */
  public static SET createSetOf(ASN1Type[] v) throws CodingException { return createSetOf(v, false); }

  /** SET OF the ASN1Type (or ASN1Object) elements of the vector, in order. */
  public static SET createSetOf(Vector v) throws CodingException {
    SET set = new SET();
    for (Object o : v) set.addComponent(o instanceof ASN1Object ? (ASN1Object) o : ((ASN1Type) o).toASN1Object());
    return set;
  }

  /**
   * Decodes each component of a SEQUENCE OF / SET OF into a new instance of {@code c} (no-arg
   * constructor, then {@link ASN1Type#decode}) and returns them in an array of type {@code c}.
   */
  public static ASN1Type[] parseSequenceOf(ASN1Object o, Class c) throws CodingException {
    int n = o.countComponents();
    ASN1Type[] res = (ASN1Type[]) Array.newInstance(c, n);
    try {
      Constructor<?> ctor = c.getDeclaredConstructor();
      ctor.setAccessible(true);
      for (int i = 0; i < n; i++) {
        res[i] = (ASN1Type) ctor.newInstance();
        res[i].decode(o.getComponentAt(i));
      }
    } catch (ReflectiveOperationException e) {
      Throwable t = e.getCause() != null ? e.getCause() : e;
      throw new CodingException("Cannot parse SEQUENCE OF " + c.getName() + ": " + t);
    }
    return res;
  }
}
