// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Reads a stream line by line, keeping the raw bytes of the last line and its delimiter. */
public class LineInputStream extends FilterInputStream {

  private static final byte[] NONE = new byte[0];
  private static final byte[] CR = { '\r' };
  private static final byte[] LF = { '\n' };
  private static final byte[] CRLF = { '\r', '\n' };

  private byte[] buffer = NONE;
  private byte[] delimiter = NONE;

  /** Wraps the given stream. */
  public LineInputStream(InputStream in) {
    super(new PushbackInputStream(in, 1));
  }

  /**
   * Reads the next line, ended by CRLF, LF or CR, and returns it without the delimiter (bytes
   * taken as ISO-8859-1), or null at end of stream.
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(128);
    delimiter = NONE;
    int b;
    while ((b = in.read()) >= 0) {
      if (b == '\n') {
        delimiter = LF;
        break;
      }
      if (b == '\r') {
        int next = in.read();
        if (next == '\n') {
          delimiter = CRLF;
        } else {
          delimiter = CR;
          if (next >= 0) {
            ((PushbackInputStream) in).unread(next);
          }
        }
        break;
      }
      line.write(b);
    }
    if (b < 0 && line.size() == 0) {
      buffer = NONE;
      return null;
    }
    buffer = line.toByteArray();
    return new String(buffer, "ISO-8859-1");
  }

  /** Returns the raw bytes of the line last read, without its delimiter. */
  public byte[] getBuffer() {
    return buffer;
  }

  /** Returns the delimiter bytes that ended the line last read (empty at end of stream). */
  public byte[] getLineDelimiter() {
    return delimiter;
  }

  public boolean markSupported() {
    return false;
  }
}
