// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509;

/** Signals that a certificate extension cannot be decoded. */
public class X509ExtensionInitException extends X509ExtensionException {

  /** Creates an exception with the given message. */
  public X509ExtensionInitException(String message) {
    super(message);
  }
}
