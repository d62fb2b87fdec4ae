package iaik.cms;

/**
 * Superclass of the checked exceptions of this CMS implementation. It is thrown
 * when a CMS structure cannot be created, encoded or processed.
 */
public class CMSException extends Exception {

  /**
   * Creates a CMSException with the given message.
   *
   * @param msg the message describing the problem
   */
  public CMSException(String msg) {
    // There is no cause constructor; wrapping code in this package passes the cause's toString or
    // getMessage text instead.
    super(msg);
  }
}
