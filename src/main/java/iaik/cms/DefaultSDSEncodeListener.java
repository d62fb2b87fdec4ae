package iaik.cms;

import java.security.SignatureException;
import java.security.cert.Certificate;
import iaik.x509.X509CRL;

/**
 * Encode listener for a <code>SignedDataStream</code>. Before the signature is computed
 * it adds the specified certificates, CRLs and signer infos. After the signature is
 * computed it verifies the signatures of all contained signers.
 */
public class DefaultSDSEncodeListener extends SDSEncodeListener
{
    /**
     * The SignerInfos to add, may be null.
     */
    protected SignerInfo[] signerInfos;

    /**
     * The CRLs to add, may be null.
     */
    protected X509CRL[] crls;

    /**
     * The Certificates to add, may be null.
     */
    protected Certificate[] certificates;

    /**
     * Set SignerInfos to add.
     *
     * @param signerInfos   the SignerInfos to add or null.
     */
    public void setSignerInfos(SignerInfo[] signerInfos)
    {
        this.signerInfos = signerInfos;
    }

    /**
     * Set CRLs to add.
     *
     * @param crls  the X509CRLs to add or null.
     */
    public void setCrls(X509CRL[] crls)
    {
        this.crls = crls;
    }

    /**
     * Set Certificates to add.
     *
     * @param certificates  the Certificates to add or null.
     */
    public void setCertificates(Certificate[] certificates)
    {
        this.certificates = certificates;
    }

    /**
     * Get the SignerInfos to be added.
     *
     * @return the SignerInfos specified.
     */
    public SignerInfo[] getSignerInfos()
    {
        return signerInfos;
    }

    /**
     * Get the CRLs to be added.
     *
     * @return the CRLs specified.
     */
    public X509CRL[] getCrls()
    {
        return crls;
    }

    /**
     * Get the Certificates to be added.
     *
     * @return the Certificates specified.
     */
    public Certificate[] getCertificates()
    {
        return certificates;
    }

    /**
     * Called before the signature is computed. Adds the specified certificates,
     * CRLs and signer infos to the given <code>SignedDataStream</code>.
     *
     * @exception CMSException  if a signer info cannot be added.
     */
    protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException
    {
        // Certificates and CRLs are added before the signer infos; a null array is passed through
        // as it stands, so the handling of null is left to the SignedDataStream.
        signedData.addCertificates(certificates);
        signedData.addCRLs(crls);

        try {
            // A null signerInfos array means no signer infos are added; an empty array behaves the
            // same way.
            if (signerInfos != null) {
                for (int i=0;i<signerInfos.length;i++)
                signedData.addSignerInfo(signerInfos[i]);
            }
        }
        catch (Exception ex) {
            // Any failure while adding a signer info, including a runtime exception, is reported
            // as a CMSException with the cause's text only, so the original stack trace is lost.
            throw new CMSException("Error adding signer info: " + ex.toString());
        }
    }

    /**
     * Called after the signature is computed. Verifies the signatures of all
     * signers contained in the given <code>SignedDataStream</code>.
     *
     * @exception CMSException  if a signature cannot be verified.
     */
    protected void afterComputeSignature(SignedDataStream signedData) throws CMSException
    {
        // This reads the signer infos held by the stream after encoding, not the signerInfos
        // field, so signers added by other means are verified as well.
        SignerInfo[] allSignerInfos = signedData.getSignerInfos();
        for (int i=0;i<allSignerInfos.length;i++) {
            try {
                // Verification uses index i, so the order returned by getSignerInfos must match
                // the order that verify(int) uses.
                signedData.verify(i);
            } catch (SignatureException ex) {
                // The subject name is appended directly before the exception message with no
                // separator between them.
                throw new CMSException("Signature ERROR from signer: " + signedData.getCertificate(allSignerInfos[i].getSignerIdentifier()).getSubjectDN() + ex.getMessage());
            }
        }
    }
}
