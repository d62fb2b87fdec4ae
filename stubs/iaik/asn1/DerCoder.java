// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The DER/BER encoder and decoder. Output is DER except where an object asks for indefinite
 * length or a constructed OCTET STRING; streamed OCTET STRINGs are read while they are written and
 * EncodeListeners are told as the encoder reaches them. Input may be any BER.
 */
public final class DerCoder {
  private DerCoder() { }

  /** Reads the next value from the stream (from its current position if a DerInputStream). */
  public static ASN1Object decode(InputStream in) throws CodingException, IOException {
    return (in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readObject();
  }

  /** Decodes the value encoded in the given bytes. */
  public static ASN1Object decode(byte[] b) throws CodingException {
    try {
      return decode(new ByteArrayInputStream(b));
    } catch (IOException e) {
      throw new CodingException("Cannot decode: " + e.getMessage());
    }
  }

  /**
   * Returns the encoding of the value. The callers handle no checked exception here, so a failure
   * (of a streamed part or an EncodeListener) is thrown as an InternalErrorException.
   */
  public static byte[] encode(ASN1Object o) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      write(o, out);
    } catch (ListenerFailure e) {
      throw new iaik.utils.InternalErrorException("Cannot encode: " + e.getMessage(), e.cause);
    } catch (IOException e) {
      throw new iaik.utils.InternalErrorException("Cannot encode: " + e.getMessage(), e);
    }
    return out.toByteArray();
  }

  /** Writes the encoding of the value to the stream, streaming indefinite-length parts as they go. */
  public static void encodeTo(ASN1Object o, OutputStream out) throws IOException {
    write(o, out);
  }

  /** A CodingException of an EncodeListener, carried through the IOException-only writer. */
  private static final class ListenerFailure extends IOException {
    final CodingException cause;

    ListenerFailure(CodingException e) {
      super(e.getMessage());
      cause = e;
    }
  }

  static void write(ASN1Object o, OutputStream out) throws IOException {
    if (o.listener != null && o.listenerPos < 0) tell(o);
    boolean cons = o.constructed();
    int id = o.asnType.cls | (cons ? 0x20 : 0);
    if (cons && o.indefinite()) {
      header(out, id, o.asnType.tag, -1);
      o.writeContents(out);
      out.write(0);
      out.write(0);
    } else {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      o.writeContents(b);
      header(out, id, o.asnType.tag, b.size());
      b.writeTo(out);
    }
  }

  /** Tells the object's listener that it is being encoded. */
  static void tell(ASN1Object o) throws IOException {
    try {
      o.listener.encodeCalled(o, o.listenerId);
    } catch (CodingException e) {
      throw new ListenerFailure(e);
    }
  }

  /** Writes identifier and length octets (length -1: indefinite). */
  static void header(OutputStream out, int id, int tag, long len) throws IOException {
    if (tag < 31) {
      out.write(id | tag);
    } else {
      out.write(id | 0x1f);
      for (int s = (31 - Integer.numberOfLeadingZeros(tag)) / 7; s >= 0; s--)
        out.write(tag >>> (7 * s) & 0x7f | (s > 0 ? 0x80 : 0));
    }
    if (len < 0) {
      out.write(0x80);
    } else if (len < 0x80) {
      out.write((int) len);
    } else {
      int n = (71 - Long.numberOfLeadingZeros(len)) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) out.write((int) (len >>> (8 * i)));
    }
  }

  /** A universal primitive value from its contents octets. */
  static ASN1Object primitive(ASN t, byte[] c) throws CodingException {
    switch (t.cls == ASN.UNIVERSAL ? t.tag : -1) {
      case 2:
        if (c.length == 0) throw new CodingException("Invalid INTEGER");
        return new INTEGER(new BigInteger(c));
      case 3:
        if (c.length == 0) throw new CodingException("Invalid BIT STRING");
        return new BIT_STRING(Arrays.copyOfRange(c, 1, c.length), c[0]);
      case 4: return new OCTET_STRING(c);
      case 5:
        if (c.length != 0) throw new CodingException("Invalid NULL");
        return new NULL();
      case 6: return ObjectID.decode(c);
      case 12: return new UTF8String(new String(c, StandardCharsets.UTF_8));
      case 18: case 19: case 20: case 22: case 26: case 28: case 30: return new ASN1String(t, new String(c, ASN1String.charset(t)));
      case 16: case 17: throw new CodingException(t + " must be constructed");
      default: return new Primitive(t, c);
    }
  }

  /** A constructed value of the given tag class and number from its components. */
  static ASN1Object constructed(int cls, int tag, List<ASN1Object> components) throws CodingException {
    if (cls == ASN.CONTEXT) return CON_SPEC.parsed(tag, components, null);
    if (cls == ASN.UNIVERSAL && (tag == 16 || tag == 17)) {
      ConstructedType c = tag == 16 ? new SEQUENCE() : new SET();
      c.components.addAll(components);
      return c;
    }
    if (cls == ASN.UNIVERSAL && tag == 4) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (ASN1Object o : components) {
        if (!o.isA(ASN.OCTET_STRING)) throw new CodingException("Invalid constructed OCTET STRING");
        b.writeBytes((byte[]) o.getValue());
      }
      return new OCTET_STRING(b.toByteArray());
    }
    throw new CodingException("Unsupported constructed tag " + cls + "/" + tag);
  }
}
