// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509;

/** Signals a problem with a certificate extension. */
public class X509ExtensionException extends Exception {

  /** Creates an exception with the given message. */
  public X509ExtensionException(String message) {
    super(message);
  }
}
