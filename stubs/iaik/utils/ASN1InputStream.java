// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/** A stream carrying an ASN.1 encoded structure to its parser; the bytes pass unchanged. */
public class ASN1InputStream extends FilterInputStream {

  /** Wraps the given stream. */
  public ASN1InputStream(InputStream in) {
    super(in);
  }
}
