package iaik.smime.ess;

/**
 * Thrown by a {@link iaik.smime.ess.utils.SecurityLabelHandler SecurityLabelHandler} to deny
 * access to content whose ESS security label violates the security policy.
 */
public class SecurityLabelException extends ESSException {

  /**
   * Creates a SecurityLabelException with the given detail message.
   *
   * @param msg the detail message
   */
  public SecurityLabelException(String msg) {
    // Only a message is kept. ESSLayers reports this exception with the reason SECURITY_LABEL.
    super(msg);
  }

}
