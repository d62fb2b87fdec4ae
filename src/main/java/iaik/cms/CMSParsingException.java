package iaik.cms;

/**
 * This exception is thrown when a CMS structure cannot be parsed (decoded).
 */
public class CMSParsingException extends CMSException {

  /**
   * Creates a CMSParsingException with the given message.
   *
   * @param msg the message describing the problem
   */
  public CMSParsingException(String msg) {
    // Only the message is kept; no underlying exception is chained.
    super(msg);
  }
}
