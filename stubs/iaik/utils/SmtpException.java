// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

/** Signals that sending a mail by {@link SmtpMailer} failed. */
public class SmtpException extends Exception {

  /** Creates an exception with the given message. */
  public SmtpException(String message) {
    super(message);
  }
}
