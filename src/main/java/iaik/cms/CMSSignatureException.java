package iaik.cms;

import java.security.SignatureException;

/**
 * This exception is a subclass of the SignatureException and provides additional
 * information about the tested signature. Normally this exception may be thrown
 * during a signature verification process.
 *
 *
 */
public class CMSSignatureException extends SignatureException {

  /**
   * This is the VERY recommended constructor.
   *
   * @param msg
   *    Optional message.
   * @param e
   *    The exception which leads to this exception.
   * @param signerID
   *    The identifier of the signer.
   */
  public CMSSignatureException(String msg, Exception e, CertificateIdentifier signerID) {
    super(msg);
    // Both the signer ID and the cause may be null; the getters then return null.
    this.signerID = signerID;
    this.wrappedException = e;
  }

  /**
   * Creates an exception of type CMSSignatureException.
   *
   * @param msg
   *    Optional message.
   * @param certID
   *    The identifier of the signer's certificate.
   */
  public CMSSignatureException(String msg, CertificateIdentifier certID) {
    super(msg);
    this.signerID = certID;
  }

  /**
   * Creates an exception of type CMSSignatureException.
   *
   * @param msg
   *    Optional message.
   */
  public CMSSignatureException(String msg) {
    super(msg);
  }

  /**
   * Creates an exception of type CMSSignatureException.
   *
   * @param e
   *    The exception which leads to this exception.
   * @param certID
   *    The identifier of the signer's certificate.
   */
  public CMSSignatureException(Exception e, CertificateIdentifier certID) {
    // The message is taken from e.toString(), so e must not be null.
    super(e.toString());
    this.signerID = certID;
    this.wrappedException = e;
  }

  /**
   * Creates an exception of type CMSSignatureException.
   *
   * @param e
   *    The exception which leads to this exception.
   */
  public CMSSignatureException(Exception e) {
    super(e.toString());
    this.wrappedException = e;
  }

  /**
   * Creates an exception of type CMSSignatureException.
   */
  public CMSSignatureException() {
  }

  /**
   * If this exception has been created, because another one
   * occured, this method returns that one.
   *
   * @return the wrapped exception or null.
   */
  public Exception getWrappedException() {
    return wrappedException;
  }

  /**
   * Gets the identifier of signers certificate.
   *
   * @return the identifier of the signer's certificate or <code>null</code>
   *         if there is no signer certificate.
   */
  public CertificateIdentifier getSignerID() {
    return signerID;
  }

  /** The exception which leads to this exception. */
  protected Exception wrappedException;

  /** The identifer of the signing certificate. */
  protected CertificateIdentifier signerID;
}
