package iaik.smime;

import iaik.cms.CMSException;

/**
 * Signals an error in the S/MIME layer, e.g. a failed key decryption or
 * attribute creation. {@link SMimeRuntimeException} is its unchecked counterpart.
 */
public class SMimeException extends CMSException {

  /**
   * Creates an SMimeException with the given detail message.
   *
   * @param msg the detail message
   */
  public SMimeException(String msg) {
    // Only a message is kept; no cause is attached.
    super(msg);
  }
}
