package iaik.cms;

/**
 * This exception is thrown during verification when the digest calculated over the
 * content does not match the digest held in the message-digest attribute.
 */
public class InvalidContentHashException extends CMSSignatureException {

  /**
   * Creates an InvalidContentHashException.
   */
  public InvalidContentHashException() {
  }

  /**
   * Creates an InvalidContentHashException with the given message.
   *
   * @param msg the message describing the problem
   */
  public InvalidContentHashException(String msg) {
    // Passes only the message to the base class; unlike InvalidSignatureValueException, no signer
    // identifier is attached.
    super(msg);
  }
}
