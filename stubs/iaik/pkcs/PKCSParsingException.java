// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs;

/** Signals that a PKCS structure cannot be parsed. */
public class PKCSParsingException extends Exception {

  /** Creates an exception with the given message. */
  public PKCSParsingException(String message) {
    super(message);
  }
}
