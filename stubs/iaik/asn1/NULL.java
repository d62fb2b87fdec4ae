// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.OutputStream;

/** ASN.1 NULL; getValue() gives null. */
public class NULL extends ASN1Object {
  /** The NULL value. */
  public NULL() { super(ASN.NULL); }

  public Object getValue() { return null; }

  void writeContents(OutputStream out) { }
}
