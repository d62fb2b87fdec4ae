package iaik.cms;

/**
 * This exception is thrown when a cryptographic operation (e.g. en- or decryption of the
 * content) fails.
 */
public class CMSCryptoException extends CMSException {

  /**
   * Creates a CMSCryptoException with the given message.
   *
   * @param msg the message describing the problem
   */
  public CMSCryptoException(String msg) {
    // Only a message is kept, so callers pass a cause's text, not the cause itself.
    super(msg);
  }
}
