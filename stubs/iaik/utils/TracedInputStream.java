// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes the stream through and records every byte read. */
public class TracedInputStream extends FilterInputStream {

  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  /** Wraps the given stream. */
  public TracedInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      trace.write(b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      trace.write(b, off, n);
    }
    return n;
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

  /** Returns the bytes read so far. */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
