package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import java.security.PrivateKey;
import iaik.x509.X509Certificate;

/**
 * This class represents SignerInfo for the S/MIME framework. In this
 * framework SignerInfo contains the standard S/MIME signed attributes.
 * @see iaik.cms.SignerInfo
 */
public class SMimeSignerInfo extends SignerInfo { 
    
    /**
     * Constructs a SMimeSignerInfo object for the given signer certificate.
     *
     * @param signerCert The signer's certificate.
     * @param digestAlgorithm The digest algorithm to use.
     * @param signKey The private key of the signer.
     *
     * @exception SMimeException if initialisation failed.
     */
    public SMimeSignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, PrivateKey signKey) throws SMimeException {
        super(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signKey);
        // Signed attributes are set once the superclass holds signer and key; they carry content
        // type data, signing time and SMIMECapabilities, with no encryption key preference.
        super.setSignedAttributes(SMimeUtil.createStandardAttributes());
    }


    /**
     * Constructs a SMimeSignerInfo object for the given signer certificate
     * and additional encryption certificate.
     *
     * @param signerCert The signer's certificate.
     * @param digestAlgorithm The digest algorithm to use.
     * @param signatureAlgorithm The algorithm identifier of the signing algorithm.
     * @param signKey The private key of the signer.
     * @param attributeCert The certificate to add as SMIMEEncryptionKeyPreference
     * @param msoeCompatible Add also MSOEEncryptionKeyPreference for backwards
     *                       compatibility with Microsoft Outlook Express
     *
     * @exception SMimeException if initialisation failed.
     */
    public SMimeSignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey signKey, X509Certificate attributeCert, boolean msoeCompatible) throws SMimeException {
        super(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signKey);
        // The key preference names attributeCert, not signerCert, so the encryption certificate
        // may differ from the signing one; the MSOE attribute is added only if msoeCompatible is
        // set and this identifier reports key id type 0.
        super.setSignedAttributes(SMimeUtil.createStandardAttributes(new IssuerAndSerialNumber(attributeCert), msoeCompatible));
    }
  
    
    /**
     * Constructs a SMimeSignerInfo object for the given signer certificate.
     *
     * @param signerCert The signer's certificate.
     * @param digestAlgorithm The digest algorithm to use.
     * @param signatureAlgorithm The algorithm identifier of the signing algorithm.
     * @param signKey The private key of the signer.
     *
     * @exception SMimeException if initialisation failed.
     */
    public SMimeSignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, 
                           AlgorithmID signatureAlgorithm, PrivateKey signKey) throws SMimeException {
        super(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signKey);
        super.setSignedAttributes(SMimeUtil.createStandardAttributes());
    }


    /**
     * Constructs a SMimeSignerInfo object.
     *
     * @exception SMimeException if initialisation failed.
     */
    public SMimeSignerInfo() throws SMimeException {
        // Signer, digest and key are left to the SignerInfo default constructor; only the standard
        // attributes are set.
        super.setSignedAttributes(SMimeUtil.createStandardAttributes());
    }

}
