// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** ASN.1 BIT STRING; getValue() gives the bytes (the unused trailing bits of a parsed value are kept). */
public class BIT_STRING extends ASN1Object {
  private final byte[] value;
  private final int unusedBits;

  /** BIT STRING of whole bytes. */
  public BIT_STRING(byte[] v) { this(v, 0); }

  BIT_STRING(byte[] v, int unusedBits) { super(ASN.BIT_STRING); value = v; this.unusedBits = unusedBits; }

  public Object getValue() { return value; }

  void writeContents(OutputStream out) throws IOException {
    out.write(unusedBits);
    out.write(value);
  }
}
