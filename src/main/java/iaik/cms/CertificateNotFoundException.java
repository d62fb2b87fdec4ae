package iaik.cms;

/**
 * This exception is thrown during verification when the certificate of a signer is not
 * included in the message.
 */
public class CertificateNotFoundException extends CMSSignatureException {

  /**
   * Creates a CertificateNotFoundException.
   *
   * @param msg the message describing the problem
   * @param signerID the identifier of the signer's certificate
   */
  public CertificateNotFoundException(String msg, CertificateIdentifier signerID) {
    // The signer identifier is passed up so a caller can tell which certificate was missing.
    super(msg, signerID);
  }
}
