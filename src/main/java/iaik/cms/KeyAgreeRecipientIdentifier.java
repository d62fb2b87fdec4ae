package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Wraps either an IssuerAndSerialNumber (type 0), which is encoded untagged, or a
 * RecipientKeyIdentifier (type 2), which is encoded under context tag [0].
 */
class KeyAgreeRecipientIdentifier implements CertificateIdentifier
{

    private CertificateIdentifier certificateIdentifier;


    /**
     * Returns a String representation of this
     * <code>KeyAgreeRecipientIdentifier</code> object.
     *
     * @return      a String representation of this
     *              <code>KeyAgreeRecipientIdentifier</code> object
     */
    public String toString()
    {
        return getKeyIdTypeName() + ": " + certificateIdentifier.toString();
    }


    /**
     * Returns this <code>KeyAgreeRecipientIdentifier</code> as an
     * <code>ASN1Object</code>.
     *
     * @return an ASN.1 representation of this
     *              <code>KeyAgreeRecipientIdentifier</code>
     */
    public ASN1Object toASN1Object()
    {
        try {
            ASN1Object obj = certificateIdentifier.toASN1Object();
            if (certificateIdentifier.getKeyIdType() == 0) {
                // this is the IssuerAndSerialNumber - no tagging needed
                return obj;
            } else {
                // Tag [0] is implicit here (the true flag), matching decode, which forces the
                // tagged content back to SEQUENCE.
                return new CON_SPEC(0, obj, true);
            }
        } catch (CodingException e){
            throw new InternalErrorException("Error encoding certificate identifier: " + e.getMessage(), e);
        }
    }


    /**
     * Checks if this <code>KeyAgreeRecipientIdentifier</code> identifies
     * the given X.509 certificate.
     *
     * @param        cert the certificate
     *
     * @return true if this <code>KeyAgreeRecipientIdentifier</code> identifies
     * the given X.509 certificate
     */
    public boolean identifiesCert(X509Certificate cert)
    {
        return certificateIdentifier.identifiesCert(cert);
    }


    /**
     * Returns a hashcode code for this <code>KeyAgreeRecipientIdentifier</code>
     * object.
     *
     * @return      a hashcode code for this
     *              <code>KeyAgreeRecipientIdentifier</code> object.
     */
    public int hashCode()
    {
        return certificateIdentifier.hashCode();
    }


    /**
     * Returns the name this keyIdentifier.
     *
     * @return the name this keyIdentifier.
     */
    public String getKeyIdTypeName()
    {
        return certificateIdentifier.getKeyIdTypeName();
    }


    /**
     * Returns the type of this keyIdentifier.
     *
     * @return the type of this keyIdentifier.
     */
    public int getKeyIdType()
    {
        return certificateIdentifier.getKeyIdType();
    }


    /**
     * Returns the CertificateIdentifier of this KeyAgreeRecipientIdentifier.
     *
     * @return the CertificateIdentifier of this KeyAgreeRecipientIdentifier.
     */
    public CertificateIdentifier getCertificateIdentifier()
    {
        return certificateIdentifier;
    }


    /**
     * Returns true if this <code>KeyAgreeRecipientIdentifier</code>
     * is equal to the given object.
     *
     * @return      true if this <code>KeyAgreeRecipientIdentifier</code>
     *              is equal to the given object, otherwise false
     */
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }

        if (!(other instanceof KeyAgreeRecipientIdentifier)) {
            return false;
        }

        KeyAgreeRecipientIdentifier identifier = (KeyAgreeRecipientIdentifier) other;
        if (getKeyIdType() != identifier.getKeyIdType()) {
            return false;
        }

        // Types are compared first so that a cheap mismatch avoids calling equals across different
        // identifier kinds.
        return certificateIdentifier.equals(identifier.getCertificateIdentifier());
    }


    /**
     * Decodes this <code>KeyAgreeRecipientIdentifier</code> from its ASN.1 encoding.
     *
     * @param       asn the ASN.1 encoding of this <code>KeyAgreeRecipientIdentifier</code>
     *
     * @exception CodingException if this <code>KeyAgreeRecipientIdentifier</code> could not be decoded
     */
    public void decode(ASN1Object asn)
        throws CodingException
    {
        // An untagged value can only be IssuerAndSerialNumber; any context-specific tag is read as
        // RecipientKeyIdentifier without checking the tag number.
        if (!asn.isA(ASN.CON_SPEC)) {
            // this is the IssuerAndSerialNumber - not tagged
             certificateIdentifier = new IssuerAndSerialNumber(asn);
            // A constructor never returns null, so this check and the one below cannot trigger;
            // decoding failures arrive as exceptions from the constructors.
            if (certificateIdentifier == null) {
                throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
            }
        } else {
            // this is the RecipientKeyIdentifier
            CON_SPEC con = (CON_SPEC) asn;
            // Implicit tagging hides the SEQUENCE type, so it has to be restored before the
            // content can be parsed.
            con.forceImplicitlyTagged(ASN.SEQUENCE);
            certificateIdentifier = new RecipientKeyIdentifier((ASN1Object) con.getValue());
            if (certificateIdentifier == null) {
                throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
            }
        }
    }


    /**
     * Constructs a <code>KeyAgreeRecipientIdentifier</code> from the given <code>IssuerAndSerialNumber</code>
     * or <code>RecipientKeyIdentifier</code>.
     *
     * @param certificateIdentifier the certificateIdentifier to use.
     *
     * @exception IllegalArgumentException if the given identifier is neither an
     *            <code>IssuerAndSerialNumber</code> nor a <code>RecipientKeyIdentifier</code>
     */
    public KeyAgreeRecipientIdentifier(CertificateIdentifier certificateIdentifier)
    {
        // Only types 0 and 2 are allowed, which keeps toASN1Object and decode symmetric; a null
        // argument throws NullPointerException here.
        int keyIdType = certificateIdentifier.getKeyIdType();
        // 0: IssuerAndSerialNumber, 2: RecipientKeyIdentifier
        if (keyIdType != 0 && keyIdType != 2) {
            throw new IllegalArgumentException("Invalid signerIdentifier! Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");
        }
        this.certificateIdentifier = certificateIdentifier;
    }


    /**
     * Constructs a <code>KeyAgreeRecipientIdentifier</code> from the given ASN.1 encoding.
     *
     * @param asn1Object the ASN.1 encoded <code>KeyAgreeRecipientIdentifier</code>
     *
     * @exception CodingException if the <code>KeyAgreeRecipientIdentifier</code> could not be decoded
     */
    public KeyAgreeRecipientIdentifier(ASN1Object asn1Object)
        throws CodingException
    {
        decode (asn1Object);
    }


    /**
     * Constructs an empty <code>KeyAgreeRecipientIdentifier</code>.
     */
    public KeyAgreeRecipientIdentifier()
    {
    }

}
