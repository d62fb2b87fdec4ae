// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Passes the stream through and tells the registered listeners once it has reached its end. */
public class NotifyEOFInputStream extends FilterInputStream {

  private final Vector listeners = new Vector();
  private boolean notified;

  /** Wraps the given stream. */
  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  /** Registers a listener to be told of the end of the stream. */
  public void addEOFListener(EOFListener listener) {
    listeners.addElement(listener);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b < 0) {
      eof();
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n < 0) {
      eof();
    }
    return n;
  }

  private void eof() throws IOException {
    if (!notified) {
      notified = true;
      for (int i = 0; i < listeners.size(); i++) {
        ((EOFListener) listeners.elementAt(i)).notifyEOF();
      }
    }
  }
}
