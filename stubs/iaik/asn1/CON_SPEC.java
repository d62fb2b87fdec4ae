// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A context-specific tagged value [n], EXPLICIT (the inner value's own encoding inside [n]) or
 * IMPLICIT (the inner value's contents under the tag [n]). getValue() gives the inner ASN1Object.
 * A parsed [n] cannot tell its inner type: it is read as EXPLICIT if it holds exactly one value,
 * else as IMPLICIT, and {@link #forceImplicitlyTagged} re-reads it as a given type.
 */
public class CON_SPEC extends ASN1Object {
  private ASN1Object value;
  private boolean implicit;
  /** As parsed: the components of a constructed [n], or the contents of a primitive one. */
  private List<ASN1Object> parsed;
  private byte[] parsedRaw;

  /** [tag] value, IMPLICIT if {@code implicit} (a tagged inner value is always tagged EXPLICIT). */
  public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    super(ASN.of(ASN.CONTEXT, tag));
    this.value = value;
    this.implicit = implicit && !(value instanceof CON_SPEC);
  }

  /** EXPLICIT [tag] value. */
  public CON_SPEC(int tag, ASN1Object value) { this(tag, value, false); }

  /** A parsed [tag] holding the given components (constructed) or contents octets (primitive). */
  static CON_SPEC parsed(int tag, List<ASN1Object> components, byte[] raw) throws CodingException {
    CON_SPEC c;
    if (raw != null) {
      c = new CON_SPEC(tag, new Primitive(ASN.of(ASN.CONTEXT, tag), raw), true);
    } else if (components.size() == 1) {
      c = new CON_SPEC(tag, components.get(0), false);
    } else {
      SEQUENCE s = new SEQUENCE();
      s.components.addAll(components);
      c = new CON_SPEC(tag, s, true);
    }
    c.parsed = components;
    c.parsedRaw = raw;
    return c;
  }

  /**
   * Re-reads a parsed [n] as IMPLICIT [n] of the given universal type (SEQUENCE, SET, OCTET_STRING,
   * or a primitive type); on a value not parsed it only checks the type.
   */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    if (parsed == null && parsedRaw == null) {
      if (implicit && value.isA(type)) return;
      throw new CodingException("Cannot force " + asnType + " to IMPLICIT " + type);
    }
    ASN1Object v;
    if (type.equals(ASN.SEQUENCE) || type.equals(ASN.SET)) {
      if (parsed == null) throw new CodingException("Primitive " + asnType + " cannot be a " + type);
      ConstructedType c = type.equals(ASN.SET) ? new SET() : new SEQUENCE();
      c.components.addAll(parsed);
      v = c;
    } else if (parsedRaw != null) {
      v = DerCoder.primitive(type, parsedRaw);
    } else if (type.equals(ASN.OCTET_STRING)) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (ASN1Object o : parsed) {
        if (!o.isA(ASN.OCTET_STRING)) throw new CodingException("Invalid constructed OCTET STRING");
        b.writeBytes((byte[]) o.getValue());
      }
      v = new OCTET_STRING(b.toByteArray());
    } else {
      throw new CodingException("Constructed " + asnType + " cannot be a " + type);
    }
    value = v;
    implicit = true;
  }

  /** Returns the inner value. */
  public Object getValue() { return value; }

  public String toString() { return asnType + (implicit ? " IMPLICIT " : " ") + value; }

  boolean constructed() { return !implicit || value.constructed(); }

  boolean indefinite() { return indefiniteLength || implicit && value.indefinite(); }

  void writeContents(OutputStream out) throws IOException {
    if (implicit) {
      if (value.listener != null && value.listenerPos < 0) DerCoder.tell(value);
      value.writeContents(out);
    } else {
      DerCoder.write(value, out);
    }
  }
}
