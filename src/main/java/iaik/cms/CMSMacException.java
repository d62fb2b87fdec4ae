package iaik.cms;

/**
 * This exception is thrown when a MAC value cannot be calculated or verified.
 */
public class CMSMacException extends CMSException {

  /**
   * Creates a CMSMacException with the given message.
   *
   * @param msg the message describing the problem
   */
  public CMSMacException(String msg) {
    // verifyMac throws this for errors and mismatching attributes but returns false for a wrong
    // MAC.
    super(msg);
  }
}
