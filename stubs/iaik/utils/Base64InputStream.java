// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes base64 from the underlying stream. The table {@link #decoding} maps each input byte to
 * its 6-bit value, -2 for the pad character '=' and -1 for bytes that are skipped (line breaks,
 * white space); a subclass may mark bytes with -3: when notification is enabled such a byte ends
 * the decoding and is handed to {@link #notify(byte[])}, otherwise it is skipped. The input is
 * read byte by byte, so nothing after the marked byte is consumed.
 */
public class Base64InputStream extends FilterInputStream {

  /** Decoding table indexed by input byte. */
  protected byte[] decoding = new byte[256];

  private final boolean notifySpecial;
  private final byte[] out = new byte[3];
  private int outPos;
  private int outLen;
  private boolean eof;

  /**
   * Creates a decoding stream.
   *
   * @param in the base64 input
   * @param notifySpecial whether bytes marked -3 end the decoding and are passed to notify
   */
  public Base64InputStream(InputStream in, boolean notifySpecial) {
    super(in);
    this.notifySpecial = notifySpecial;
    java.util.Arrays.fill(decoding, (byte) -1);
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < 64; i++) {
      decoding[alphabet.charAt(i)] = (byte) i;
    }
    decoding['='] = -2;
  }

  /**
   * Hook called with the raw input that ended the decoding (starting with the byte marked -3).
   * Does nothing here.
   */
  protected void notify(byte[] chunk) throws IOException {
  }

  public int read() throws IOException {
    if (outPos == outLen && !fill()) {
      return -1;
    }
    return out[outPos++] & 0xFF;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int n = 0;
    while (n < len) {
      if (outPos == outLen && (n > 0 && in.available() <= 0 || !fill())) {
        break;
      }
      b[off + n++] = out[outPos++];
    }
    return n == 0 ? -1 : n;
  }

  public long skip(long n) throws IOException {
    long done = 0;
    while (done < n && read() >= 0) {
      done++;
    }
    return done;
  }

  public boolean markSupported() {
    return false;
  }

  /** Decodes the next quantum into out; false at the end of the data. */
  private boolean fill() throws IOException {
    outPos = 0;
    outLen = 0;
    int acc = 0;
    int count = 0;
    while (!eof) {
      int c = in.read();
      if (c < 0) {
        eof = true;
        break;
      }
      int v = decoding[c];
      if (v >= 0) {
        acc = (acc << 6) | v;
        if (++count == 4) {
          break;
        }
      } else if (v == -2) {
        if (count >= 2) {
          break;
        }
      } else if (v == -3 && notifySpecial) {
        eof = true;
        notify(new byte[] { (byte) c });
        break;
      }
    }
    if (count == 4) {
      out[0] = (byte) (acc >> 16);
      out[1] = (byte) (acc >> 8);
      out[2] = (byte) acc;
      outLen = 3;
    } else if (count == 3) {
      out[0] = (byte) (acc >> 10);
      out[1] = (byte) (acc >> 2);
      outLen = 2;
    } else if (count == 2) {
      out[0] = (byte) (acc >> 4);
      outLen = 1;
    }
    return outLen > 0;
  }
}
