package iaik.smime.ess.utils;

import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;

/**
 * This is a utility class that holds details of the SignerInfo verification result,
 * the SignerInfo's signerID, and if the signature could not be verified, an exception.
 *
 */

public class SignerInfoVerificationResult
{
	/**
	 * the exception resulting from this SignerInfo's verification.
	 */
	private CMSSignatureException exception;

	/**
	 * the signer identifier of this SignerInfo.
	 */
	private CertificateIdentifier signerId;

	/**
	 * Stores the verification status of the VerificationResult.
	 * Valid status are SIGNATURE_NOT_VERIFIED, SIGNATURE_VALID or SIGNATURE_INVALID
     */
	private int verificationStatus;

	/**
	 * Constant for verification status SIGNATURE_NOT_VERIFIED
	 */
	public final static int SIGNATURE_NOT_VERIFIED = 0;
	/**
	 * Constant for verification status SIGNATURE_VALID
	 */
	public final static int SIGNATURE_VALID = 1;
	/**
	 * Constant for verification status SIGNATURE_INVALID
	 */
	public final static int SIGNATURE_INVALID = 2;

	/**
	 * Sets the verification status of this SignerInfoVerificationResult.
	 * Valid values are SignerInfoVerificationResult.SIGNATURE_VALID 
	 * or SignerInfoVerificationResult.SIGNATURE_INVALID or 
	 * SignerInfoVerificationResult.SIGNATURE_NOT_VERIFIED.
	 */
	void setVerificationStatus(int v) {
    	// Accepts only values 0 to 2, so the status is always one of the three constants.
    	if (v < SIGNATURE_NOT_VERIFIED || v > SIGNATURE_INVALID) {
        	throw new IllegalArgumentException("Cannot create SignerInfoVerificationResult for unknown verification status " + v);
    	}
    	verificationStatus = v;
	}
	
	/**
	 * Set the exception resulting from this SignerInfo's verification.
	 */
	void setSignatureException(CMSSignatureException ex) {
		exception = ex;
	}
	
	/**
	 * Returns the verification status of this SignerInfoVerificationResult.
	 * Possible return values are SignerInfoVerificationResult.SIGNATURE_VALID 
	 * or SignerInfoVerificationResult.SIGNATURE_INVALID or 
	 * SignerInfoVerificationResult.SIGNATURE_NOT_VERIFIED.
     */
	public int getVerificationStatus() {
		return verificationStatus;
    }
    
	/**
	 * Returns the SignerID for this SignerInfo.
	 * @return the signer identifier
	 */
	public CertificateIdentifier getSignerID() {
		return signerId;
	}

	/**
	 * Returns the exception resulting from this signature's verification.
	 */
	public CMSSignatureException getSignatureException() {
		return exception;
	}
	
	/**
	 * Constructs a new SignerInfoVerificationResult object that has the status constant set
	 * to SIGNATURE_NOT_VERIFIED and a CertificateIdentifier field set from the parameter.
	 * Instances of this class remain in this state until explicitly set by a call to setVerificationStatus(int).
	 * @param signerId the CertificateIdentifier of the SignerInfo this object represents.
	 */
	public SignerInfoVerificationResult(CertificateIdentifier signerId) {
		verificationStatus = SIGNATURE_NOT_VERIFIED;
		this.signerId = signerId;
	}

	/**
	 * Constructs a new SignerInfoVerificationResult object that has a verificationStatus and a CertificateIdentifier field set from the parameters.
	 * Valid status are SIGNATURE_NOT_VERIFIED, SIGNATURE_VALID and SIGNATURE_INVALID
	 * An Exception is thrown if status is not one of these.
	 * @param signerId the CertificateIdentifier of the SignerInfo this object represents.
	 * @param status the new verification status.
	 */
	public SignerInfoVerificationResult(int status, CertificateIdentifier signerId) {
		this.signerId = signerId;
		// Status validation runs after signerId is set; an invalid status makes the constructor
		// throw.
		this.setVerificationStatus(status);
	}
	
}
