// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.IOException;

/** Is told by a {@link NotifyEOFInputStream} that its stream has reached its end. */
public interface EOFListener {

  /** Called once when the watched stream returns end of file. */
  void notifyEOF() throws IOException;
}
