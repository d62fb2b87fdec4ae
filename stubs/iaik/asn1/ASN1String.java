// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** An ASN.1 character string of any of the string types; getValue() gives a String. */
public class ASN1String extends ASN1Object {
  private final String value;

  ASN1String(ASN type, String v) {
    super(type);
    if (v == null) throw new NullPointerException("String value must not be null");
    value = v;
  }

  /** The character set of a string type. */
  static Charset charset(ASN type) {
    switch (type.tag) {
      case 12: return StandardCharsets.UTF_8;
      case 20: return StandardCharsets.ISO_8859_1;
      case 28: return Charset.forName("UTF-32BE");
      case 30: return StandardCharsets.UTF_16BE;
      default: return StandardCharsets.US_ASCII;
    }
  }

  public Object getValue() { return value; }

  public boolean equals(Object o) {
    return o instanceof ASN1String && ((ASN1String) o).asnType.equals(asnType) && ((ASN1String) o).value.equals(value);
  }

  public int hashCode() { return value.hashCode(); }

  void writeContents(OutputStream out) throws IOException { out.write(value.getBytes(charset(asnType))); }
}
