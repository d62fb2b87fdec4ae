// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of every ASN.1 value. Constructed types override the component methods; the encoding
 * itself is done by {@link DerCoder}.
 */
public abstract class ASN1Object {
  ASN asnType;
  boolean indefiniteLength;
  EncodeListener listener;
  int listenerId;
  /** -1: the listener is told just before this object is written; else after that component. */
  int listenerPos = -1;

  ASN1Object(ASN type) { asnType = type; }

  /** Adds a component (constructed types only). */
  public void addComponent(ASN1Object c) {
    throw new UnsupportedOperationException(asnType + " has no components");
  }

  /** Returns the component at index i (constructed types only). */
  public ASN1Object getComponentAt(int i) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  /** Returns the number of components (constructed types only). */
  public int countComponents() throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  /** Returns the ASN.1 type; for a context-specific value its tag number is n of [n]. */
  public ASN getAsnType() { return asnType; }

  /** Tells whether this object is of the given type ({@link ASN#CON_SPEC} matches any [n]). */
  public boolean isA(ASN type) {
    return type == ASN.CON_SPEC ? asnType.cls == ASN.CONTEXT : asnType.equals(type);
  }

  /** Returns the Java value (byte[], BigInteger, String, the tagged ASN1Object, ...). */
  public abstract Object getValue();

  /** Sets the Java value (supported by OCTET_STRING). */
  public void setValue(Object v) throws CodingException {
    throw new CodingException("Cannot set the value of " + asnType);
  }

  /** Selects indefinite-length output for a constructed encoding. */
  public void setIndefiniteLength(boolean b) { indefiniteLength = b; }

  /** Registers a listener that is told (with {@code id}) just before this object is encoded. */
  public void addEncodeListener(EncodeListener l, int id) {
    listener = l;
    listenerId = id;
    listenerPos = -1;
  }

  public String toString() { return asnType + ": " + getValue(); }

  /** Whether the encoding is constructed. */
  boolean constructed() { return false; }

  /** Whether a constructed encoding uses indefinite length. */
  boolean indefinite() { return indefiniteLength; }

  /** Writes the contents octets. */
  abstract void writeContents(OutputStream out) throws IOException;
}
