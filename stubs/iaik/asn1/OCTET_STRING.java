// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * ASN.1 OCTET STRING; getValue() gives a byte[]. With a positive block size it is written as a
 * constructed, indefinite-length OCTET STRING of blockSize-byte segments (the last one shorter).
 * The InputStream forms read the stream while they are encoded: in segments as they go, or whole
 * for the primitive form.
 */
public class OCTET_STRING extends ASN1Object {
  private byte[] value;
  private InputStream stream;
  private final int blockSize;

  /** Empty OCTET STRING (its value may be set later, e.g. by an EncodeListener). */
  public OCTET_STRING() { this(new byte[0]); }

  /** Primitive OCTET STRING. */
  public OCTET_STRING(byte[] v) { this(v, 0); }

  /** OCTET STRING written in blocks of blockSize (primitive if blockSize <= 0). */
  public OCTET_STRING(byte[] v, int blockSize) {
    super(ASN.OCTET_STRING);
    value = v;
    this.blockSize = blockSize;
  }

  /** Primitive OCTET STRING of the stream's bytes, read when encoded. */
  public OCTET_STRING(InputStream in) { this(in, 0); }

  /** OCTET STRING read from the stream while encoding, in blocks of blockSize (primitive if blockSize <= 0). */
  public OCTET_STRING(InputStream in, int blockSize) {
    super(ASN.OCTET_STRING);
    stream = in;
    this.blockSize = blockSize;
  }

  /** Returns the bytes (reading a stream-backed value whole). */
  public Object getValue() {
    if (stream != null) {
      try {
        value = stream.readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      stream = null;
    }
    return value;
  }

  /** Sets the bytes (a byte[]). */
  public void setValue(Object v) throws CodingException {
    if (!(v instanceof byte[])) throw new CodingException("OCTET STRING value must be a byte[]");
    value = (byte[]) v;
    stream = null;
  }

  public String toString() {
    return "OCTET STRING: " + (stream != null ? "from stream" : value.length + " bytes");
  }

  boolean constructed() { return blockSize > 0; }

  boolean indefinite() { return true; }

  void writeContents(OutputStream out) throws IOException {
    if (blockSize <= 0) {
      if (stream != null) {
        value = stream.readAllBytes();
        stream = null;
      }
      out.write(value);
    } else if (stream == null) {
      for (int off = 0; off < value.length; off += blockSize) {
        int n = Math.min(blockSize, value.length - off);
        DerCoder.header(out, 0x00, 4, n);
        out.write(value, off, n);
      }
    } else {
      byte[] buf = new byte[blockSize];
      int n;
      do {
        n = stream.readNBytes(buf, 0, blockSize);
        if (n > 0) {
          DerCoder.header(out, 0x00, 4, n);
          out.write(buf, 0, n);
        }
      } while (n == blockSize);
    }
  }
}
