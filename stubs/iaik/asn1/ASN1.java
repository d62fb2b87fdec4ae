// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

/** Holder of one ASN.1 value together with its encoding. */
public class ASN1 {
  private final ASN1Object obj;
  private final byte[] encoding;

  /** Holds the given value (encoded now). */
  public ASN1(ASN1Object o) throws CodingException {
    obj = o;
    encoding = DerCoder.encode(o);
  }

  /** Holds the value encoded in the given bytes. */
  public ASN1(byte[] b) throws CodingException {
    obj = DerCoder.decode(b);
    encoding = b.clone();
  }

  /** Holds the next value read from the stream (kept DER encoded). */
  public ASN1(InputStream in) throws CodingException, IOException {
    obj = DerCoder.decode(in);
    encoding = DerCoder.encode(obj);
  }

  /** Returns the value. */
  public ASN1Object toASN1Object() { return obj; }

  /** Returns the encoding. */
  public byte[] toByteArray() { return encoding.clone(); }

  public String toString() { return obj.toString(); }
}
