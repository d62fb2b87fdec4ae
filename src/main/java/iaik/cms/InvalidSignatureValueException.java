package iaik.cms;

/**
 * This exception is thrown during verification when the signature value of a signer does not
 * verify.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

  /**
   * Creates an InvalidSignatureValueException.
   *
   * @param msg the message describing the problem
   * @param signerID the identifier of the signer's certificate
   */
  public InvalidSignatureValueException(String msg, CertificateIdentifier signerID) {
    // The signer identifier goes to the base class with the message, naming which signer failed to
    // verify.
    super(msg, signerID);
  }
}
