package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.x509.X509Certificate;

/**
 * Wraps a certificate identifier for the CMS SignerIdentifier CHOICE: type 0 is written untagged
 * and type 1 is written as [0].
 */
class SignerRecipientIdentifier implements CertificateIdentifier {

    private CertificateIdentifier identifier;

    /**
     * Returns a formatted string of the Sid object.
     */
    public String toString() {
        return getKeyIdTypeName() + ": " + identifier.toString();
    } // toString

    /**
     * Returns the Sid object as an ASN.1 object.
     */
    public iaik.asn1.ASN1Object toASN1Object() {
        iaik.asn1.ASN1Object ret = null;

        try {
            ret = identifier.toASN1Object();
        } catch (iaik.asn1.CodingException ce) {
            throw new iaik.utils.InternalErrorException(
                "Error encoding certificate identifier: " + ce.getMessage(), ce);
        }

        // IssuerAndSerialNumber is encoded untagged. SubjectKeyIdentifier is implicitly tagged
        // [0], which replaces its OCTET STRING tag.
        if (identifier.getKeyIdType() == 0) {
            // IssuerAndSerialNumber
            return ret;
        } else {
            // SubjectKeyIdentifier
            return new CON_SPEC(0, ret, true);
        }
    } // toASN1Object

    /**
     * Checks, if the given <CODE>X509Certificate</CODE> refers to this CertificateIdentifier.
     *
     * @param certificate
     *          the certificate to check
     * @return true, if the certificate and object uniquely identify the same certificate;
     *         false, otherwise.
     */
    public boolean identifiesCert(X509Certificate certificate) {
        return identifier.identifiesCert(certificate);
    } // identifiesCert

    /**
     * Returns a hash code value for this CertificateIdentifier object.
     * <p>
     *
     * @return  a hash code value for this object.
     */
    public int hashCode() {
        return identifier.hashCode();
    } // hashCode

    /**
     * Returns a formatted string of the key identifier type of the wrapped
     * certificate identifier.
     *
     * @return String the string of the key identifier type.
     */
    public String getKeyIdTypeName() {
        return identifier.getKeyIdTypeName();
    } // getKeyIdTypeName

    /**
     * Get the type of the key identifier.
     * Return values are ISSUER_AND_SERIAL_NUMBER and SUBJECT_KEY_IDENTIFIER defined in KeyIdentifier
     *
     * @return int the type of the key identifier
     */
    public int getKeyIdType(){
        return identifier.getKeyIdType();
    } // getKeyIdType

    /**
     * Returns the wrapped certificate identifier.
     *
     * @return the IssuerAndSerialNumber or SubjectKeyIdentifier this object wraps.
     */
    public CertificateIdentifier getCertificateIdentifier() {
        return identifier;
    } // getCertificateIdentifier

    /**
     * Compares this object with the given object
     *
     * @param object object to compare to
     * @return true if the object are the same; false otherwise.
     */
    public boolean equals(Object object) {
        if ( this == object ) return true;
        if ( !(object instanceof SignerRecipientIdentifier) ) return false;

        SignerRecipientIdentifier other = (SignerRecipientIdentifier)object;
        // The types must match first. The wrapped identifiers are then compared, which compares
        // the other object's inner identifier and not the wrapper.
        if(getKeyIdType() != other.getKeyIdType())return false;
        return identifier.equals(other.getCertificateIdentifier());
    } // equals

    /**
     * Decodes the content of the given ASN.1 object and initializes this
     * SignerRecipientIdentifier instance with this data.
     *
     * @param sid the object to decode from
     */
    public void decode (iaik.asn1.ASN1Object sid) throws iaik.asn1.CodingException {

        if ( !sid.isA (iaik.asn1.ASN.CON_SPEC) ) {
            identifier = new IssuerAndSerialNumber(sid);
            // A constructor never yields null, so this check can never fire. Decoding errors come
            // from the constructor itself.
            if (identifier == null ) {
                throw new iaik.asn1.CodingException("Missing IssuerAndSerialNumber!");
            }
        } else {
            CON_SPEC con = (CON_SPEC) sid;
            // Restores the OCTET STRING tag that the implicit [0] replaced, so the key id bytes
            // can be read.
            con.forceImplicitlyTagged(iaik.asn1.ASN.OCTET_STRING);
            identifier = new SubjectKeyID((iaik.asn1.ASN1Object) con.getValue());
            if (identifier == null ) {
                throw new iaik.asn1.CodingException("Missing SubjectKeyIdentifier!");
            }
        }
    } // decode


    /**
     * Constructs a new SignerRecipientIdentifier instance initialized with an object
     * implementing the CertificateIdentifier interface.
     *
     * @param certID
     *          SubjectKeyIdentifier or IssuerAndSerialNumber
     *          defining the certificate
     *
     */
    public SignerRecipientIdentifier(CertificateIdentifier certID) {
        // Only types 0 and 1 are accepted.
        switch ( certID.getKeyIdType() ) {
            case 0 : // IssuerAndSerialNumber
            case 1 : // SubjectKeyIdentifier
                break;
            default :
                throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
        }
        identifier = certID;
    } // SignerRecipientIdentifier

    /**
     * Constructs a new SignerRecipientIdentifier instance initialized from the given ASN.1 object.
     *
     * @param sid the object to initialize from
     * @exception iaik.asn1.CodingException if the object is not a valid  encoding
     */
    public SignerRecipientIdentifier (iaik.asn1.ASN1Object sid)
        throws iaik.asn1.CodingException {
        decode (sid);
    } // SignerRecipientIdentifier

}
