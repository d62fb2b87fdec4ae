package iaik.smime.ess;

import iaik.smime.SMimeException;

/**
 * Checked exception for errors in ESS processing, e.g. a missing or mismatching ESS attribute.
 * {@link ESSRuntimeException} is its unchecked counterpart.
 */
public class ESSException extends SMimeException {

  /**
   * Creates an ESSException with the given detail message.
   *
   * @param msg the detail message
   */
  public ESSException(String msg) {
    // The message passes up to SMimeException.
    super(msg);
  }

  /**
   * Creates an ESSException without detail message.
   */
  public ESSException() {
    // Null is passed explicitly, so getMessage() returns null.
    super(null);
  }

}
