// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A streaming BER reader. A DerInputStream made from a plain stream reads from it; readSequence(),
 * readSet(), readContextSpecific() and readOctetString() return a stream over the contents of the
 * value read (definite or indefinite length), which shares the source with this one. As an
 * InputStream it gives the remaining raw octets (of the contents, for a sub-stream). When this
 * stream is used again, an unfinished sub-stream of it is skipped to its end first.
 */
public class DerInputStream extends InputStream {
  private final PushbackInputStream src;
  private final DerInputStream parent;
  /** Contents octets left (definite length), or -1 (indefinite length, or the outermost stream). */
  private long left;
  private final boolean indefinite;
  /** Whether the end-of-contents octets of an indefinite length have been read. */
  private boolean done;
  private DerInputStream child;
  private final byte[] one = new byte[1];
  /** The identifier (class and constructed bits), tag number and length of the last header read. */
  private int hid, htag;
  private long hlen;

  /** Reads BER from the given stream. */
  public DerInputStream(InputStream in) {
    src = new PushbackInputStream(in, 8);
    parent = null;
    left = -1;
    indefinite = false;
  }

  private DerInputStream(DerInputStream parent, long len) {
    src = parent.src;
    this.parent = parent;
    left = len;
    indefinite = len < 0;
  }

  public int read() throws IOException {
    finishChild();
    return raw1();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    finishChild();
    return len == 0 ? 0 : raw(b, off, len);
  }

  /** Returns the tag number of the next value, or -1 at the end of this stream's contents. */
  public int nextTag() throws IOException {
    finishChild();
    if (done || left == 0) return -1;
    // peek no further than needed: the source may go on beyond this value
    int b = peek(1)[0];
    if (b < 0 || indefinite && b == 0 && peek(2)[1] == 0) return -1;
    if ((b & 0x1f) != 0x1f) return b & 0x1f;
    int tag = 0;
    for (int n = 2; n <= 6; n++) {
      int t = peek(n)[n - 1];
      if (t < 0) break;
      tag = tag << 7 | t & 0x7f;
      if ((t & 0x80) == 0) break;
    }
    return tag;
  }

  /** Tells whether the next value is context-specific ([n]). */
  public boolean nextIsContextSpecific() throws IOException {
    return nextTag() != -1 && (peek(1)[0] & 0xc0) == 0x80;
  }

  /** Reads the header of an EXPLICIT [n] and returns a stream over its contents. */
  public DerInputStream readContextSpecific() throws IOException {
    header();
    if (hid != 0xa0) throw new IOException("No explicit context-specific tag");
    return open(hlen);
  }

  /**
   * Reads the tag of an IMPLICIT [n] and returns n; the value then reads as one with the given
   * universal tag (e.g. 16 SEQUENCE, 17 SET, 4 OCTET STRING), by the read methods or as raw octets.
   */
  public int readContextSpecific(int underlyingTag) throws IOException {
    finishChild();
    if (!nextIsContextSpecific()) throw new IOException("No context-specific tag");
    int id = raw1();
    int tag = tagNumber(id);
    src.unread(id & 0x20 | underlyingTag);
    for (DerInputStream s = this; s != null; s = s.parent)
      if (s.left >= 0) s.left++;
    return tag;
  }

  /** Reads the end-of-contents octets closing this indefinite-length stream (nothing for definite length). */
  public void readEOC() throws IOException {
    finishChild();
    if (!indefinite || done) return;
    if (raw1() != 0 || raw1() != 0) throw new IOException("End-of-contents octets expected");
    done = true;
  }

  /** Reads an INTEGER. */
  public BigInteger readInteger() throws IOException {
    byte[] c = readPrimitive(2);
    if (c.length == 0) throw new IOException("Invalid INTEGER");
    return new BigInteger(c);
  }

  /** Reads an OBJECT IDENTIFIER. */
  public ObjectID readObjectID() throws IOException {
    try {
      return ObjectID.decode(readPrimitive(6));
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** Reads the header of a (primitive or constructed) OCTET STRING and returns a stream over its octets. */
  public InputStream readOctetString() throws IOException {
    header();
    if ((hid & 0xc0) != 0 || htag != 4) throw new IOException("No OCTET STRING");
    DerInputStream c = open(hlen);
    return (hid & 0x20) == 0 ? c : new Segments(c);
  }

  /** Reads a (primitive or constructed) OCTET STRING whole. */
  public byte[] readOctetStringByteArray() throws IOException {
    return readOctetString().readAllBytes();
  }

  /** Reads the header of a SEQUENCE and returns a stream over its contents. */
  public DerInputStream readSequence() throws IOException { return readConstructed(16); }

  /** Reads the header of a SET and returns a stream over its contents. */
  public DerInputStream readSet() throws IOException { return readConstructed(17); }

  /** Reads the next value whole. */
  ASN1Object readObject() throws IOException, CodingException {
    header();
    int id = hid, tag = htag;
    if ((id & 0x20) == 0) {
      byte[] c = readBytes(hlen);
      if (id == ASN.CONTEXT) return CON_SPEC.parsed(tag, null, c);
      return id == ASN.UNIVERSAL ? DerCoder.primitive(ASN.of(id, tag), c) : new Primitive(ASN.of(id, tag), c);
    }
    DerInputStream c = new DerInputStream(this, hlen);
    List<ASN1Object> components = new ArrayList<>();
    while (c.nextTag() != -1) components.add(c.readObject());
    if (c.left > 0) throw new EOFException("Unexpected end of ASN.1 data");
    c.readEOC();
    return DerCoder.constructed(id & 0xc0, tag, components);
  }

  /** Octets of a constructed OCTET STRING, segment after segment. */
  private static final class Segments extends InputStream {
    private final DerInputStream s;
    private InputStream segment;
    private boolean end;

    Segments(DerInputStream s) { this.s = s; }

    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      while (!end) {
        if (segment != null) {
          int n = segment.read(b, off, len);
          if (n >= 0) return n;
          segment = null;
        }
        if (s.nextTag() == -1) {
          s.readEOC();
          end = true;
        } else {
          segment = s.readOctetString();
        }
      }
      return -1;
    }
  }

  private DerInputStream readConstructed(int tag) throws IOException {
    header();
    if (hid != 0x20 || htag != tag) throw new IOException("No " + (tag == 16 ? "SEQUENCE" : "SET"));
    return open(hlen);
  }

  private byte[] readPrimitive(int tag) throws IOException {
    header();
    if (hid != 0 || htag != tag) throw new IOException("Tag " + tag + " expected, found " + htag);
    return readBytes(hlen);
  }

  /** Opens a sub-stream over contents of the given length (-1: indefinite). */
  private DerInputStream open(long len) {
    child = new DerInputStream(this, len);
    return child;
  }

  /** Skips the rest of the open sub-stream. */
  private void finishChild() throws IOException {
    if (child != null) {
      DerInputStream c = child;
      child = null;
      c.finish();
    }
  }

  /** Skips to the end of this stream's contents (through the end-of-contents octets). */
  private void finish() throws IOException {
    finishChild();
    if (indefinite) {
      while (nextTag() != -1) {
        header();
        if (hlen >= 0) skipBytes(hlen);
        else new DerInputStream(this, -1).finish();
      }
      if (!done) readEOC();
    } else if (left > 0) {
      skipBytes(left);
    }
  }

  /** Reads an identifier and length, after finishing an open sub-stream. */
  private void header() throws IOException {
    finishChild();
    if (done || left == 0) throw new EOFException("No further ASN.1 value");
    int id = raw1();
    if (id < 0) throw new EOFException("Unexpected end of ASN.1 data");
    hid = id & 0xe0;
    htag = tagNumber(id);
    int l = raw1();
    if (l < 0) throw new EOFException("Unexpected end of ASN.1 data");
    if (l == 0x80) {
      if ((id & 0x20) == 0) throw new IOException("Indefinite length of a primitive value");
      hlen = -1;
    } else if (l < 0x80) {
      hlen = l;
    } else {
      if ((l &= 0x7f) > 7) throw new IOException("Length too large");
      hlen = 0;
      for (int i = 0; i < l; i++) {
        int b = raw1();
        if (b < 0) throw new EOFException("Unexpected end of ASN.1 data");
        hlen = hlen << 8 | b;
      }
    }
  }

  private int tagNumber(int id) throws IOException {
    if ((id & 0x1f) != 0x1f) return id & 0x1f;
    int tag = 0, b;
    do {
      if ((b = raw1()) < 0) throw new EOFException("Unexpected end of ASN.1 data");
      tag = tag << 7 | b & 0x7f;
    } while ((b & 0x80) != 0);
    return tag;
  }

  /** Reads raw octets within this stream's contents. */
  private int raw(byte[] b, int off, int len) throws IOException {
    if (done || left == 0) return -1;
    if (left > 0 && len > left) len = (int) left;
    int n = parent == null ? src.read(b, off, len) : parent.raw(b, off, len);
    if (n > 0 && left > 0) left -= n;
    return n;
  }

  private int raw1() throws IOException {
    return raw(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
  }

  private byte[] readBytes(long len) throws IOException {
    if (len > Integer.MAX_VALUE - 8) throw new IOException("Value too large");
    byte[] b = new byte[(int) len];
    for (int off = 0, n; off < b.length; off += n)
      if ((n = raw(b, off, b.length - off)) < 0) throw new EOFException("Unexpected end of ASN.1 data");
    return b;
  }

  private void skipBytes(long len) throws IOException {
    byte[] buf = new byte[(int) Math.min(len, 8192)];
    for (long n; len > 0; len -= n)
      if ((n = raw(buf, 0, (int) Math.min(len, buf.length))) < 0) throw new EOFException("Unexpected end of ASN.1 data");
  }

  /** The next n source octets (-1 past the end), left unread. */
  private int[] peek(int n) throws IOException {
    int[] p = new int[n];
    int got = 0;
    while (got < n && (p[got] = src.read()) >= 0) got++;
    for (int i = got; i < n; i++) p[i] = -1;
    for (int i = got - 1; i >= 0; i--) src.unread(p[i]);
    return p;
  }
}
