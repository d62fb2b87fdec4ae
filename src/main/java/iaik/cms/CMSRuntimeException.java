package iaik.cms;

/**
 * Superclass of various IAIK-CMS unchecked exceptions.
 *
 *
 */
public class CMSRuntimeException extends RuntimeException {

  /**
   * This is the VERY recommended constructor.
   *
   * @param msg
   *    Optional message.
   * @param e
   *    The exception which leads to this exception.
   */
  public CMSRuntimeException(String msg, Exception e) {
    super(msg);
    // The cause is kept in a field of its own, readable through getException, and is not passed to
    // the superclass.
    exception = e;
  }

  /**
   * Creates an exception of type CMSRuntimeException.
   *
   * @param msg
   *    Optional message.
   */
  public CMSRuntimeException(String msg) {
    super(msg);
  }

  /**
   * This is the VERY recommended constructor.
   *
   * @param e
   *    The exception which leads to this exception.
   */
  public CMSRuntimeException(Exception e) {
    // The message is taken from e.toString(), so a null e throws NullPointerException.
    super(e.toString());
    this.exception = e;
  }

  /**
   * Creates an exception of type CMSRuntimeException.
   */
  public CMSRuntimeException() {
  }

  /**
   * Returns the exception which leads to this exception.
   *
   * @return the exception
   */
  public Exception getException() {
    return exception;
  }

  /** The exception which leads to this exception. */
  protected Exception exception;
}
