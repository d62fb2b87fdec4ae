package iaik.smime.ess.utils;

/**
 * A CertificateDatabaseException is thrown when a there are any problems
 * geting the certificate(s) of a CertificateIdentifier.
 *
 */
public class CertificateDatabaseException extends Exception {
  
  /**
   * Create a CertificateDatabaseException instance with specified message.
   * @param msg message
   */
  public CertificateDatabaseException(String msg) {
    // The message is passed through unchanged.
    super(msg);    
  }
  
  /**
   * Create an CertificateDatabaseException instance.
   */
  public CertificateDatabaseException() {
    super();
  }

}
