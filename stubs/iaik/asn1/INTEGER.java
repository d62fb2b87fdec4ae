// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/** ASN.1 INTEGER; getValue() gives a BigInteger. */
public class INTEGER extends ASN1Object {
  private final BigInteger value;

  /** INTEGER of an int. */
  public INTEGER(int v) { this(BigInteger.valueOf(v)); }

  /** INTEGER of a BigInteger. */
  public INTEGER(BigInteger v) { super(ASN.INTEGER); value = v; }

  public Object getValue() { return value; }

  void writeContents(OutputStream out) throws IOException { out.write(value.toByteArray()); }
}
