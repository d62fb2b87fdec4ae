// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

/** Unchecked exception for errors that should not occur. */
public class InternalErrorException extends RuntimeException {

  /** Creates an exception with a message and the cause. */
  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }

  /** Creates an exception for the given cause. */
  public InternalErrorException(Throwable cause) {
    super(cause);
  }
}
