// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/** ASN.1 UTF8String. */
public class UTF8String extends ASN1String {
  /** UTF8String of the given text. */
  public UTF8String(String v) { super(ASN.UTF8String, v); }

  /** Returns the UTF-8 encoding of the given chars. */
  public static byte[] getUTF8EncodingFromCharArray(char[] c) {
    ByteBuffer b = StandardCharsets.UTF_8.encode(CharBuffer.wrap(c));
    byte[] res = new byte[b.remaining()];
    b.get(res);
    return res;
  }
}
