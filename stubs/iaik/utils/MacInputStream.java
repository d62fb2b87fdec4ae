// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.crypto.Mac;

/** Passes the stream through and feeds every byte read into a MAC. */
public class MacInputStream extends FilterInputStream {

  private final Mac mac;

  /** Wraps the stream; the MAC must be initialised. */
  public MacInputStream(InputStream in, Mac mac) {
    super(in);
    this.mac = mac;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      mac.update((byte) b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      mac.update(b, off, n);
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
}
