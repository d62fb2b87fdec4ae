package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the IAIK version of SignedData for the S/MIME framework.
 * <p> 
 * This class extends the SignedDataStream class that represents the
 * streamed version of the Cryptographic Message Syntax (CMS). 
 * @see SignerInfo
 * @see SignedDataStream
 */
public class SMimeSigned extends SignedDataStream {
    
    /**
     * Writes the encoded SMimeSigned to an OutputStream, using the given
     * block size.
     *
     * @param os the output stream where we will write this SMimeSigned to.
     * @param len the desired byte size of one block of octets of the encoded structure.
     * 
     * @exception IOException if encoding this object failed.
     */
    public void writeTo (OutputStream os, int len) throws IOException {
        // len is only stored in blockSize; it is not passed to the encoding call below.
        blockSize = len;
        try {
            DerCoder.encodeTo(this.toASN1Object(), os);
        } catch (Exception ex) {
            // Every failure, checked or not, becomes an IOException that carries only the
            // exception's text, so callers handle a single type.
            throw new IOException(ex.toString());
        }
    }


    /**
     * Writes the encoded SMimeSigned to an OutputStream with
     * block size 2048.
     *
     * @param os the output stream where we will write the encoded ASN.1
     *           representation of this SMimeSigned to.
     * 
     * @exception IOException if encoding this object failed.
     */
    public void writeTo (OutputStream os) throws IOException {
        writeTo (os, 2048);
    }


    /**
     * Verifies the signature of the first signer with the given public key.
     *
     * @param verifier the public key for verifying the signature
     
     * @exception CMSSignatureException if signature could not be verified or if there
     *                         was no signature to be verified.
     */
    public void verify(PublicKey verifier) throws CMSSignatureException {
        // Index 0 selects the first SignerInfo; other signers are not checked here.
        verify(verifier, 0);
    }


    /**
     * Verifies the signature of first signer.
     *
     * @return the <b>first</b> signer's certificate.
     * 
     * @exception CMSSignatureException if verification failed.
     */
    public X509Certificate verify() throws CMSSignatureException {
        return verify(0);
    }


    /**
     * Returns a String representation of this SignedDataStream.
     * @return The SignedData as String.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("mode: ");
        // Any mode other than IMPLICIT prints as explicit.
        if (mode == IMPLICIT) { // implicit
            result.append("implicit\n");
        } else {
            result.append("explicit\n");
        }

        result.append(super.toString() + "\n\n");
        return result.toString();
    }


    /**
     * Return the SMimeSigned object as an ASN.1 object.
     *
     * @return the SMimeSigned object as an ASN.1 object.
     */
    public ASN1Object toASN1Object(int bufsize) throws CMSException {
        // Only negative values fall back to 2048; zero is passed to the superclass unchanged.
        blockSize = bufsize;

        // use a block size of 2048 by default
        if (blockSize < 0) { blockSize = 2048; }


        // Wraps the SignedData encoding in a ContentInfo: SEQUENCE { contentType, [0] content }.
        ConstructedType contentInfo = new SEQUENCE(true);
        contentInfo.addComponent(super.getContentType());

        // the whole SMimeSigned object
        ASN1Object content = new CON_SPEC(0, super.toASN1Object(blockSize));
        // Indefinite length lets the [0] wrapper be written without knowing the size of the
        // streamed content in advance.
        content.setIndefiniteLength(true);
        contentInfo.addComponent(content);

        return contentInfo;
    }


    /**
     * Adds all mandatory standard attributes to the given SignerInfo.
     * i.e. add at least:
     *          add content type attribute
     *          add signing time
     *          add SMIMECapability attribute
     *    if provided: add SMIMEEncryptionPreference attribute
     *                 add MSEOEncryptionPreference attribute for backwards compatibility
     *
     * @param si the SignerInfo to add these attributes to (i.e. these will be
     *           signed hence these are signed attributes).
     */
    private static void addStandardAttributes(SignerInfo si, CertificateIdentifier compareCert, boolean msoeCompatible) {
        try {
            // Any failure becomes an unchecked InternalErrorException, so the addSigner methods
            // need declare only NoSuchAlgorithmException.
            si.setSignedAttributes(SMimeUtil.createStandardAttributes(compareCert, msoeCompatible));
        } catch (Exception ex) {
            throw new InternalErrorException("Error adding attribute: " + ex.getMessage(), ex);
        }
    }


    /**
     * @return the mode of this SMimeSigned object (1 = implicit)
     */
    public int getMode() {
        return (this.mode);
    }


    /**
     * Adds a signer with the default digest algorithm and the standard attributes.
     *
     * @param signerKey the signature key
     * @param issuerAndSerial the signer's issuer and serial number
     * @param signerCompare the identifier for the encryption key preference attribute, may be null
     * @param msoeCompatible whether to add also the MSOE encryption key preference attribute
     *
     * @exception NoSuchAlgorithmException if an algorithm is not available.
     */
    public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber issuerAndSerial, CertificateIdentifier signerCompare, boolean msoeCompatible) throws NoSuchAlgorithmException {
        // Uses defaultDigest and leaves the signature algorithm to the SignerInfo constructor.
        SignerInfo newSigner = new SignerInfo(issuerAndSerial, defaultDigest, signerKey);
        SMimeSigned.addStandardAttributes(newSigner, signerCompare, msoeCompatible); 
        addSignerInfo(newSigner);
    }


    /**
     * Adds a signer with the given signed attributes.
     *
     * @param signerKey the signature key
     * @param issuerAndSerial the signer's issuer and serial number
     * @param digestAlgorithm the message digest algorithm, or null for the default.
     * @param signatureAlgorithm the signature algorithm, or null for rsaEncryption.
     * @param sigCAttr the signed attributes to use.
     *
     * @exception NoSuchAlgorithmException if an algorithm is not available.
     */
    public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber issuerAndSerial, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Attribute[] sigCAttr) throws NoSuchAlgorithmException {
        // null digest and signature algorithms fall back to defaultDigest and rsaEncryption.
        if (digestAlgorithm == null) {
            digestAlgorithm = this.defaultDigest;
        }
        if (signatureAlgorithm == null) {
            signatureAlgorithm = AlgorithmID.rsaEncryption;
        }
        SignerInfo newSigner = new SignerInfo(issuerAndSerial, digestAlgorithm, signatureAlgorithm, signerKey);

        // sigCAttr is used as the complete signed attribute set; no standard attributes are added
        // here.
        newSigner.setSignedAttributes(sigCAttr);
        addSignerInfo(newSigner);
    }


    /**
     * Adds a signer with the standard attributes.
     *
     * @param signerKey the signature key
     * @param issuerAndSerial the signer's issuer and serial number
     * @param digestAlgorithm the message digest algorithm, or null for the default.
     * @param signatureAlgorithm the signature algorithm, or null for rsaEncryption.
     * @param signerCompare the identifier for the encryption key preference attribute, may be null
     * @param msoeCompatible whether to add also the MSOE encryption key preference attribute
     */
    public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber issuerAndSerial, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, CertificateIdentifier signerCompare, boolean msoeCompatible) throws NoSuchAlgorithmException {
        if (digestAlgorithm == null) {
            digestAlgorithm = this.defaultDigest;
        }
        if (signatureAlgorithm == null) {
            signatureAlgorithm = AlgorithmID.rsaEncryption;
        }
        SignerInfo newSigner = new SignerInfo(issuerAndSerial, digestAlgorithm, signatureAlgorithm, signerKey);
        SMimeSigned.addStandardAttributes(newSigner, signerCompare, msoeCompatible);
        addSignerInfo(newSigner);
    }


    /**
     * Adds a signer with the standard attributes and no encryption key preference.
     *
     * @param signerKey the signature key
     * @param issuerAndSerial the signer's issuer and serial number
     * @param digestAlgorithm the message digest algorithm, or null for the default.
     * @param signatureAlgorithm the signature algorithm, or null for rsaEncryption.
     */
    public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber issuerAndSerial, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
            throws NoSuchAlgorithmException {
        // Resolves to the CertificateIdentifier overload, so neither an encryption key preference
        // nor an MSOE attribute is added.
        addSigner(signerKey, issuerAndSerial, digestAlgorithm, signatureAlgorithm, null, false);
    }


    /**
     * Adds a signer with the standard attributes and AlgorithmID.sha256 as digestAlgorithm.
     *
     * @param signerKey the signature key
     * @param issuerAndSerial the signer's issuer and serial number
     */
    public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber issuerAndSerial) throws NoSuchAlgorithmException {
        // null and false select the (CertificateIdentifier, boolean) overload, not the AlgorithmID
        // one, so defaultDigest (sha256) is used and no key preference attribute is added.
        addSigner(signerKey, issuerAndSerial, null, false);
    }


    /**
     * Constructor for parsing a signature over detached content.
     *
     * @param is the InputStream where the detached content is taken from.
     * @param algorithms the allowed digest algorithms.
     *
     * @exception IOException if parsing S/MIME failed.
     */
    public SMimeSigned(InputStream is, AlgorithmID[] algorithms) throws IOException {
        super(is, algorithms);
    }


    /**
     * Construct the SignedDataStream for a message to be signed.
     *
     * @param is the InputStream where the content is taken from.
     * @param contentType the content type of the content.
     * @param mode the mode of the signed data.
     */
    public SMimeSigned(InputStream is, ObjectID contentType, int mode) {
        super(is, contentType, mode);
    }

    /**
     * Constructor not specifying the content type.
     */
    public SMimeSigned(InputStream is, int mode) {
        super(is, mode);
    }


    /**
     * Default constructor.
     */
    private SMimeSigned() {
    }

    
    /**
     * The constructor for parsing the object's content from
     * some input stream.
     *
     * @param smime the inputstream to parse.
     * @exception IOException if parsing failed.
     */
    public SMimeSigned(InputStream smime) throws IOException {
        // this() runs the field initializers, so defaultDigest is set before decoding; a
        // CMSException from decode is rethrown as IOException with only its text.
        this();
        try {
            super.decode(smime);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * The default digest algorithm to be used in signing.
     */
    private AlgorithmID defaultDigest = AlgorithmID.sha256;
    
    private int signerIndex;
    
    /**
     * The debug flag.
     */
    private static boolean debug = DebugCMS.getDebugMode() && SMimeSigned.debug;
    
}
