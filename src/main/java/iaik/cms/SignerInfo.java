package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * One signer's entry in a CMS SignedData. The signature covers the content digest directly when
 * there are no signed attributes, and otherwise covers the DER encoding of the signed attributes
 * as a SET OF.
 */
public class SignerInfo implements ASN1Type {

    /**
     * Cached Class object for Attribute, loaded lazily through loadClass the first time attributes
     * are parsed.
     */
    static java.lang.Class attributeClass;

    /**
     * version of the SignerInfo record; set to 1, if the SubjectKeyIdentifier
     * is not included, 3 otherwise.
     */
    private int version;

    /**
     * Holds either an IssuerAndSerialNumber (key id type 0) or a SubjectKeyID (key id type 1). The
     * version number follows from which one it is.
     */
    private CertificateIdentifier signerIdentifier;

    private AlgorithmID digestAlgorithm;

    private AlgorithmID signatureAlgorithm;

    private byte[] signatureValue;

    private Attribute[] signedAttributes;

    private Attribute[] unsignedAttributes;

    private SecurityProvider securityProvider;

    private PrivateKey signingKey;

    private DigestProvider digestProvider;

    /**
     * Once true, later changes to the signed attributes no longer clear signatureValue, so a
     * signature that was set or computed is kept as it is.
     */
    private boolean signatureValueSet;

    /**
     * Flag indicating if the signed attributes should be sorted prior to
     * encoding when verifying. Set as soon as a signature value is set.
     */
    private boolean sortAttributes;

    private static boolean debug;

    /**
     * Verify the signature on the given digest. All required information
     * (signedAttributes, signature value, etc.) must be provided before calling
     * method.
     * 
     * @param digest
     *          the message digest to be checked
     * @param publicKey
     *          the public key to use for verification
     * @return true if signature is valid
     */
    public boolean verifySignature(byte[] digest, PublicKey publicKey) throws CMSSignatureException {

        // Falls back to the default provider on every call when none was set, so a provider set
        // later still takes effect.
        SecurityProvider sp = (securityProvider == null) ? SecurityProvider
            .getSecurityProvider() : securityProvider;

        try {
            // An empty array is treated like null here: the signature is checked against the raw
            // digest and no attribute checks are done.
            if ((signedAttributes == null) || (signedAttributes.length <= 0)) {
                // no signed attributes
                return sp.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm,
                    publicKey, digest, signatureValue);
            } else {
                // signed attributes exist
                CMSContentType contentType = null;
                // Only the first content-type attribute is looked at. If there is none, the
                // content type is not compared at all.
                for (int i = 0; i < signedAttributes.length; i++) {
                    if (signedAttributes[i].getType().equals(CMSContentType.oid)) {
                        contentType = (CMSContentType) signedAttributes[i].getAttributeValue();
                        break;
                    }
                }
                if (contentType != null) {
                    // The cast expects the digest provider to be a SignedDataStream. Any other
                    // provider causes a ClassCastException, which is rethrown below as a
                    // CMSSignatureException.
                    if (!contentType.get()
                        .equals(
                            ((SignedDataStream) digestProvider)
                                .getEncapsulatedContentType())) {
                        throw new InvalidContentTypeException();
                    }
                }
                // The digest computed over the content must equal the messageDigest attribute. A
                // missing attribute makes getSignedDigest throw, which also ends up as a
                // CMSSignatureException.
                if (!CryptoUtils.equalsBlock(digest, getSignedDigest())) {
                    throw new InvalidContentHashException();
                }
                // The attributes are re-encoded for checking. They are sorted when the signature
                // value was computed by calculateSignature, which always sorts, or set from outside;
                // a decoded value is checked against the attributes in their received order.
                return sp.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
                    publicKey, DerCoder.encode(ASN.createSetOf(signedAttributes,
                        sortAttributes)), signatureValue);

            } // if signedAttributes

        } catch (CodingException ce) {
            throw new CMSSignatureException("Error encoding signed attributes: "
                + ce.toString(), ce, signerIdentifier);
        } catch (Exception ex) {
            // Every other failure, including a content-type or hash mismatch, is wrapped as an
            // exception rather than returned as false.
            throw new CMSSignatureException(ex, signerIdentifier);
        }
    } // verifySignature

    /**
     * Verify the signature on the digest of the content with the given public
     * key.
     * 
     * @param publicKey
     *          PublicKey the key to use for verification
     * @return true if signature is valid
     */
    public boolean verifySignature(PublicKey publicKey) throws CMSSignatureException {
        try {
            // The digest is taken from the parent provider with this signer's own digest
            // algorithm. If no provider is set, a NullPointerException is thrown, and it is not
            // wrapped.
            return verifySignature(digestProvider.getMessageDigest(digestAlgorithm),
                publicKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new CMSSignatureException("Digest algorithm not available: "
                + ex.getMessage(), ex, signerIdentifier);
        }
    } // verifySignature

    /**
     * @return a formatted string of the ASN.1 representation of the SignerInfos
     *         instance
     * @param verbose
     *          print verbose output
     */
    public String toString(boolean verbose) {
        StringBuffer ret = new StringBuffer();
        ret.append("Version: " + version + "\n");
        ret.append("SignerID: {\n");
        // Fails with a NullPointerException when no signer identifier is set, for example on an
        // instance built with the no-argument constructor.
        Utils.printIndented(signerIdentifier.toString(), true, ret);
        ret.append("\n}\n");
        ret.append("DigestAlgorithm: " + digestAlgorithm + "\n");
        ret.append("SignatureAlgorithm: " + signatureAlgorithm + "\n");
        ret.append("SignatureValue: ");
        if (signatureValue != null) {
            // Only the first five bytes are shown. Util.toString is given the offset 0 and length
            // 5, so a shorter signature value may fail here.
            ret.append(signatureValue.length + " Bytes ["
                + Util.toString(signatureValue, 0, 5) + "...]");
        }
        ret.append("\n");
        if (signedAttributes != null) {
            ret.append("Signed Attributes: {\n");
            for (int i = 0; i < signedAttributes.length; i++) {
                Utils.printIndented(signedAttributes[i].toString(), false, ret);
                ret.append("\n");
            }
            // No newline follows the closing brace, so an "Unsigned Attributes" header runs onto
            // the same line.
            ret.append("\n}");
        }
        if (unsignedAttributes != null) {
            ret.append("Unsigned Attributes: {\n");
            for (int i = 0; i < unsignedAttributes.length; i++) {
                Utils.printIndented(unsignedAttributes[i].toString(), false, ret);
                ret.append("\n");
            }
            ret.append("\n}");
        }
        return ret.toString();
    } // toString

    /**
     * @return a formatted string of the ASN.1 representation of the SignerInfos
     *         instance
     */
    public String toString() {
        return toString(false);
    } // toString

    /**
     * Creates the ASN.1 of the SignerInfo instance and returns it.
     * 
     * @return the representation object
     * @exception CodingException
     *              if the SignerInfo cannot be encoded
     */
    public iaik.asn1.ASN1Object toASN1Object() throws iaik.asn1.CodingException {
        // The components are added in the order version, sid, digestAlgorithm, [0] signedAttrs,
        // signatureAlgorithm, signature, [1] unsignedAttrs. decode relies on this order.
        iaik.asn1.ConstructedType si = new iaik.asn1.SEQUENCE();
        try {

            // version (mandatory)
            si.addComponent(new iaik.asn1.INTEGER(version));

            // sid (mandatory)
            si.addComponent(new SignerRecipientIdentifier(signerIdentifier)
                .toASN1Object());

            // digestAlgorithm (mandatory)
            si.addComponent(digestAlgorithm.toASN1Object());

            // Must run before the signed attributes are added, because calculateSignature may add
            // attributes to the list, and the signature has to exist before it is written out.
            calculateSignature();

            // signedAttributes (optional)
            if ((signedAttributes != null) && (signedAttributes.length > 0)) {
                // add signedAttributes
                ASN1Object signedAttributesObject = ASN
                    .createSetOf(signedAttributes, true);

                // Implicitly tagged [0], so the SET tag is replaced. decode undoes this with
                // forceImplicitlyTagged(SET).
                si.addComponent(new CON_SPEC(0, signedAttributesObject,
                    true));
            }

            // signatureAlgorithm (mandatory)
            String iName = signatureAlgorithm.getImplementationName();
            // Parameters are left out only for plain DSA. A name such as "ECDSA" also contains
            // "DSA", so it is excluded explicitly and keeps its parameters.
            if ((iName != null) && (iName.toUpperCase().indexOf("DSA") != -1) 
                && (iName.toUpperCase().indexOf("ECDSA") == -1)) {
                // algorithm parameters must be excluded for DSA signature
                // algorithms
                si.addComponent(signatureAlgorithm.toASN1Object(false));
            } else {
                si.addComponent(signatureAlgorithm.toASN1Object());
            }

            // signature value (mandatory)
            si.addComponent(new OCTET_STRING(signatureValue));

            // unsignedAttributes (optional)
            if (unsignedAttributes != null) {
                // Unlike the signed attributes, these are not sorted, and an empty but non-null
                // array still produces a [1] element.
                ASN1Object unsignedAttributesObject = ASN
                    .createSetOf(unsignedAttributes);

                si.addComponent(new CON_SPEC(1, unsignedAttributesObject,
                    true));
            }

        } catch (Exception ex) {
            // Any failure, including a failed signing in calculateSignature, is reported as a
            // CodingException that carries only the message text.
            throw new CodingException(ex.toString());
        }
        return si;
    } // toASN1Object

    /**
     * Sets the unsigned attributes.
     * 
     * @param attrs
     *          the unsigned attributes to set
     */
    public void setUnsignedAttributes(Attribute[] attrs) {
        unsignedAttributes = attrs;
    } // setUnsignedAttributes

    /**
     * Sets the signed attributes.
     * 
     * @param attrs
     *          the signed attributes to set
     */
    public void setSignedAttributes(Attribute[] attrs) {
        signedAttributes = attrs;
        // A signature value set through setSignatureValue is kept even though the attributes have
        // changed, so it may no longer match them; a computed one is cleared.
        if (!signatureValueSet) {
            // another set of attributes were determined, previous signed
            // digest and signature must be invalidated
            signatureValue = null;
        }
    } // setSignedAttributes

    /**
     * Sets the signature value. If a signature value was previously calculated,
     * it is overwritten with this value.
     * 
     * @param sig
     *          byte[] the new signature.
     */
    public void setSignatureValue(byte[] sig) {
        // The array is stored as given, not copied.
        signatureValue = sig;
        signatureValueSet = true;
        // Sorting during verification must match the way the value was produced.
        sortAttributes = true;
    } // setSignatureValue

    /**
     * Sets the security provider to be used to perform cryptographic
     * operations. If not set by this method, the default security provider is
     * used.
     * 
     * @param sp
     *          the security provider to use.
     */
    public void setSecurityProvider(SecurityProvider sp) {
        securityProvider = sp;
    } // setSecurityProvider

    /**
     * Set the encrypted digest. This is the same as setSignatureValue
     * 
     * @param sig
     *          byte[] the encryted digest
     */
    public void setEncryptedDigest(byte[] sig) {
        setSignatureValue(sig);
    } // setEncryptedDigest

    // Sets the parent digest provider for the SignerInfo
    void setDigestProvider(DigestProvider dp) {
        // Supplies the content digest for both signing and verification. It must be set before
        // either one.
        digestProvider = dp;
    }

    /**
     * Removes all unsigned attributes of the given object ID.
     * 
     * @param oid
     *          the object ID identifying the unsigned attributes to be removed.
     */
    public void removeUnSignedAttribute(ObjectID oid) {
        // Two passes: matches are nulled in place and counted, then the rest are compacted. Two
        // matches out of five leave an array of length three.
        int nmbOfAttrs = 0;
        if (unsignedAttributes != null) { // remove unsigned attr
            // count number of attrs to remove:
            for (int i = 0; i < unsignedAttributes.length; i++) {
                if (unsignedAttributes[i].getType().equals(oid)) {
                    // The caller's array is changed in place. That array may also be the one
                    // passed to a setter or an add method.
                    unsignedAttributes[i] = null;
                    nmbOfAttrs++;
                }
            } // for
            // remove attrs
            if (nmbOfAttrs > 0) {
                Attribute[] attrs = new Attribute[unsignedAttributes.length - nmbOfAttrs];
                int newIndex = 0;
                for (int i = 0; i < unsignedAttributes.length; i++) {
                    if (unsignedAttributes[i] != null) {
                        attrs[newIndex++] = unsignedAttributes[i];
                    }
                }
                unsignedAttributes = attrs;
            }
        }
    } // removeUnSignedAttribute

    /**
     * Removes all signed attributes of the given object ID.
     * 
     * @param oid
     *          the object ID identifying the signed attributes to be removed.
     */
    public void removeSignedAttribute(ObjectID oid) {
        int nmbOfAttrs = 0;
        // Same two-pass removal as for the unsigned attributes, except that an unset signature is
        // cleared afterwards.
        if (signedAttributes != null) { // remove signed attr
            // count number of attrs to remove:
            for (int i = 0; i < signedAttributes.length; i++) {
                if (signedAttributes[i].getType().equals(oid)) {
                    signedAttributes[i] = null;
                    nmbOfAttrs++;
                }
            } // for
            // remove attrs
            if (nmbOfAttrs > 0) {
                Attribute[] attrs = new Attribute[signedAttributes.length - nmbOfAttrs];
                int newIndex = 0;
                for (int i = 0; i < signedAttributes.length; i++) {
                    if (signedAttributes[i] != null) {
                        attrs[newIndex++] = signedAttributes[i];
                    }
                }
                signedAttributes = attrs;
            }

            // Runs even when nothing matched, so any call on non-null signed attributes clears a
            // signature that has not been set.
            if (!signatureValueSet) {
                // another set of signed attributes were determined, previous
                // signed
                // digest and signature must be invalidated
                signatureValue = null;
            }
        }
    } // removeSignedAttribute

    /**
     * Determines if this SignerInfo refers to the given x509 certificate.
     * 
     * @return true if the SignerInfo refers to the given certificate, false
     *         otherwise.
     */
    public boolean isSignerCertificate(X509Certificate x509Cert)
        throws CMSException {
        if (!signerIdentifier.identifiesCert(x509Cert)) {
            return false;
        }
        // Only a null array skips the SigningCertificate check. An empty array reaches the lookup,
        // which finds nothing and returns true.
        if (signedAttributes == null) {
            // if no signed attributes are included, this SignerInfo is
            // identified by
            // the signerIdentifier only.
            return true;
        }
        // signed attributes included: this SignerInfo may refer to only one
        // certificate.
        // check, if a SigningCertificate attribute is included.
        SigningCertificate sc = null;
        try {
            sc = getSigningCertificateAttribute();
            if (sc == null) {
                // no SigningCertificate attribute included
                // nothing more to check
                return true;
            }
            return (sc.isSignerCertificate(x509Cert));
        } catch (NoSuchAlgorithmException nsae) {
            // This message assumes the SigningCertificate check failed on SHA-1.
            throw new CMSException(
                "Cannot check included SigningCertificate attribute: Algorithm SHA-1 not supported!");
        }
    } // isSignerCertificate

    /**
     * @return the version of the SignerInfo record
     */
    public int getVersion() {
        return version;
    } // getVersion

    /**
     * Returns an array of all unsigned attributes identified by the given
     * object ID. If no such attributes are included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the unsigned attributes to be
     *          retrieved
     * @return the array of attributes identified by the given object ID.
     */
    public Attribute[] getUnsignedAttributes(ObjectID oid) {
        if (unsignedAttributes == null) {
            return null;
        }
        // Every match is collected, in array order. A null is returned instead of an empty array
        // when nothing matches.
        Vector unsignedAttributesVector = new Vector();
        for (int i = 0; i < unsignedAttributes.length; i++) {
            if (unsignedAttributes[i].getType().equals(oid)) {
                unsignedAttributesVector.addElement(unsignedAttributes[i]);
            }
        }
        if (unsignedAttributesVector.isEmpty()) {
            return null;
        }
        Attribute[] result = new Attribute[unsignedAttributesVector.size()];
        unsignedAttributesVector.copyInto(result);
        return result;
    } // getUnsignedAttributes(ObjectID)

    /**
     * @return the array of all unsigned attributes included in this SignerInfo.
     *         Returns null, if no unsigned attributes are included.
     */
    public Attribute[] getUnsignedAttributes() {
        // Returns the internal array, not a copy, so changes made by the caller affect this
        // object.
        return unsignedAttributes;
    } // getUnsignedAttributes()

    /**
     * Returns the value of the first unsigned attribute identified by the given
     * object ID. If no such attribute is included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the unsigned attribute to be retrieved
     * @return value of the first unsigned attribute identified by the given
     *         object ID. null is returned, if no such attribute is included.
     * @exception CMSException
     *              if the attribute values cannot be parsed.
     */
    public AttributeValue getUnsignedAttributeValue(ObjectID oid)
        throws CMSException {
        Attribute attr = getUnsignedAttribute(oid);
        if (attr != null) {
            try {
                return attr.getAttributeValue();
            } catch (CodingException ce) {
                throw new CMSException("Cannot decode attribute " + oid.getName()
                    + ": " + ce.getMessage());
            }
        } else {
            return null;
        }
    } // getUnsignedAttributeValue

    /**
     * Returns the first unsigned attribute of the given object ID.
     * If no such attribute is included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the unsigned attribute to be retrieved
     * @return the first unsigned attribute identified by the given object ID.
     *         null is returned, if no such attribute is included.
     */
    public Attribute getUnsignedAttribute(ObjectID oid) {
        if (unsignedAttributes == null) {
            return null;
        }
        for (int i = 0; i < unsignedAttributes.length; i++) {
            if (unsignedAttributes[i].getType().equals(oid)) {
                return unsignedAttributes[i];
            }
        }
        return null;
    } // getUnsignedAttribute

    /**
     * Returns the SigningCertificate attribute as a SigningCertificate object.
     * If no such attribute is included, null is returned.
     * 
     * @return the SigningCertificate object.
     * @exception CMSException
     *              is thrown, if the SigningCertificateAttribute cannot be
     *              parsed.
     */
    public SigningCertificate getSigningCertificateAttribute()
        throws CMSException {
        SigningCertificate sc = null;
        Attribute signingCertAttr = getSignedAttribute(ObjectID.signingCertificate);
        if (signingCertAttr != null) {
            try {
                sc = (SigningCertificate) signingCertAttr.getAttributeValue();
                // The provider field is passed as is, which may be null. The default is not looked
                // up here.
                sc.setSecurityProvider(securityProvider);
            } catch (CodingException ce) {
                throw new CMSException(
                    "Error when parsing SigningCertificate attribute: "
                        + ce.getMessage());
            }
        }
        return sc;
    }

    /**
     * @return the CertificateIdentifier uniquely identifying the signer's
     *         certificate. The CertificateIdentifier is either a
     *         SubjectKeyIdentifier or an IssuerAndSerialNumber
     */
    public CertificateIdentifier getSignerIdentifier() {
        return signerIdentifier;
    }

    /**
     * @return returns the digest of the encapsulated content found in the
     *         signed attributes of the SignerInfo
     * @exception CMSException
     *              if signed attributes are not included in the SignerInfo or
     *              message digest is not found in signed attributes
     */
    public byte[] getSignedDigest() throws CMSException {
        // An empty array does not throw here; it falls through to the "not included" exception
        // below.
        if (signedAttributes == null) {
            throw new CMSException("No signed attributes included!");
        }
        for (int i = 0; i < signedAttributes.length; i++) {
            if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
                // Only the first value of the first messageDigest attribute is read, and it is
                // assumed to hold a byte[].
                return (byte[]) signedAttributes[i].getValue()[0].getValue();
            }
        }
        throw new CMSException("Message digest not included in signed attributes!");
    }

    /**
     * Returns an array of all signed attributes identified by the given object
     * ID. If no such attributes are included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the signed attributes to be retrieved
     * @return the array of attributes identified by the given object ID. If no
     *         such attributes are included, null is returned.
     */
    public Attribute[] getSignedAttributes(ObjectID oid) {
        if (signedAttributes == null) {
            return null;
        }
        Vector signedAttributesVector = new Vector();
        for (int i = 0; i < signedAttributes.length; i++) {
            if (signedAttributes[i].getType().equals(oid)) {
                signedAttributesVector.addElement(signedAttributes[i]);
            }
        }
        if (signedAttributesVector.isEmpty()) {
            return null;
        }
        Attribute[] result = new Attribute[signedAttributesVector.size()];
        signedAttributesVector.copyInto(result);
        return result;
    } // getSignedAttributes(ObjectID)

    /**
     * @return the array of all signed attributes included in this SignerInfo.
     *         If no signed attributes are included, null is returned.
     */
    public Attribute[] getSignedAttributes() {
        return signedAttributes;
    } // getSignedAttributes()

    /**
     * Returns the value of the first signed attribute identified by the given
     * object ID. If no such attribute is included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the signed attribute to be retrieved
     * @return value of the first signed attribute identified by the given object
     *         ID. null is returned, if no such attribute is included.
     * @exception CMSException
     *              if the attribute values cannot be parsed.
     */
    public AttributeValue getSignedAttributeValue(ObjectID oid)
        throws CMSException {
        Attribute attr = getSignedAttribute(oid);
        if (attr != null) {
            try {
                return attr.getAttributeValue();
            } catch (CodingException ce) {
                throw new CMSException("Cannot decode attribute " + oid.getName()
                    + ": " + ce.getMessage());
            }
        } else {
            return null;
        }
    } // getSignedAttributeValue

    /**
     * Returns the first signed attribute of the given object ID. If
     * no such attribute is included, null is returned.
     * 
     * @param oid
     *          the object ID identifying the signed attribute to be retrieved
     * @return the first signed attribute identified by the given object ID. null
     *         is returned, if no such attribute is included.
     */
    public Attribute getSignedAttribute(ObjectID oid) {
        if (signedAttributes == null) {
            return null;
        }
        for (int i = 0; i < signedAttributes.length; i++) {
            if (signedAttributes[i].getType().equals(oid)) {
                return signedAttributes[i];
            }
        }
        return null;
    } // getSignedAttribute

    /**
     * Check, if a signature value is set.
     * 
     * @return true if a signature value is set, false otherwise.
     */
    boolean isSignatureValueSet() {
        return signatureValueSet;
    }

    /**
     * @return the signature value
     */
    public byte[] getSignatureValue() {
        return signatureValue;
    } // getSignatureValue

    /**
     * @return the signature algorithm
     */
    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    } // getSignatureAlgorithm

    /**
     * Returns the security provider set for this SignerInfo object.
     * 
     * @return the SignerInfo's security provider
     */
    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /**
     * @return the message digest algorithm ID
     */
    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    } // getDigestAlgorithm

    /**
     * @return the message digest of the content, calculated with the digest
     *         algorithm of this SignerInfo
     * @exception CMSException
     *              if the message digest can't be determined
     */
    public byte[] getDigest() throws iaik.cms.CMSException {
        try {
            // Every failure, including a null provider, is reported as a CMSException that carries
            // only the message text.
            return digestProvider.getMessageDigest(digestAlgorithm);
        } catch (Exception ex) {
            throw new CMSException("Cannot calculate the digest on the content: "
                + ex.getMessage());
        }
    } // getDigest

    /**
     * Decodes the content of the given ASN.1 object and initializes this
     * SignerInfos instance with this data.
     * 
     * @param si
     *          the object to decode from
     * @exception CodingException
     *              if the object is not a valid SignerInfos encoding
     */
    public void decode(iaik.asn1.ASN1Object si) throws iaik.asn1.CodingException {
        try {
            // Becomes 1 when the optional [0] signed attributes are present, which moves the later
            // components along by one index.
            int offset = 0;

            // decode version
            version = ((java.math.BigInteger) si.getComponentAt(0)
                .getValue()).intValue();

            // Recognizes either an untagged IssuerAndSerialNumber or a [0] SubjectKeyIdentifier.
            signerIdentifier = new SignerRecipientIdentifier(si.getComponentAt(1))
                .getCertificateIdentifier();

            // decode digest algorithm
            digestAlgorithm = new AlgorithmID(si
                .getComponentAt(2));

            // decode signed attributes
            iaik.asn1.ASN1Object seqOf = si.getComponentAt(3);
            // Only a context-specific tag at index 3 counts as signed attributes; otherwise index
            // 3 is taken to be the signature algorithm.
            if (seqOf.isA(iaik.asn1.ASN.CON_SPEC)) {
                ((iaik.asn1.CON_SPEC) seqOf)
                    .forceImplicitlyTagged(iaik.asn1.ASN.SET);
                // The attribute order from the encoding is kept. This matters because
                // verifySignature re-encodes without sorting unless a value was set.
                signedAttributes = (Attribute[]) iaik.asn1.ASN
                    .parseSequenceOf(
                      (ASN1Object) seqOf.getValue(),
                      (attributeClass != null ? attributeClass
                          : (attributeClass = loadClass("iaik.asn1.structures.Attribute"))));
                offset++;
            }

            // decode signature algorithm
            signatureAlgorithm = new AlgorithmID(
              si.getComponentAt(3 + offset));

            // decode signature value
            signatureValue = (byte[]) si.getComponentAt(4 + offset)
                .getValue();

            // Anything left after the signature value is taken to be the [1] unsigned attributes.
            // Further components are ignored.
            if (5 + offset < si.countComponents()) {
                // decode unsigned attributes
                iaik.asn1.CON_SPEC con = (iaik.asn1.CON_SPEC) si
                    .getComponentAt(5 + offset);
                con.forceImplicitlyTagged(iaik.asn1.ASN.SET);
                unsignedAttributes = (Attribute[]) iaik.asn1.ASN
                    .parseSequenceOf(
                      (ASN1Object) con.getValue(),
                      (attributeClass != null ? attributeClass
                          : (attributeClass = loadClass("iaik.asn1.structures.Attribute"))));
            }

        } catch (Exception ex) {
            // The version is read but not checked against the kind of signer identifier.
            throw new CodingException(ex.toString());
        }
    } // decode

    /**
     * Calculates the signature of this SignerInfo with the specified private
     * key, unless a signature value is already present.
     * 
     * @exception CMSException
     *              if the signature cannot be calculated.
     */
    void calculateSignature() throws CMSException {

        // Same fallback as in verification: the default provider is used when none was set.
        SecurityProvider sp = (securityProvider == null) ? SecurityProvider
            .getSecurityProvider() : securityProvider;
        try {
            // Clearing by the attribute setters forces a new signature here. A value that is
            // already present is never recomputed.
            if (signatureValue != null) {
                // the signature is already determined
                return;
            }
            // no signature present
            byte[] digestValue = digestProvider.getMessageDigest(digestAlgorithm);

            // May add attributes to the signed attribute list or replace it. Its result decides
            // which of the two signing paths below is taken.
            signedAttributes = Utils.addMessageDigestAttribute(signedAttributes, digestValue);

            if ((signedAttributes == null) || (signedAttributes.length == 0)) {
                // A computed value is assigned directly and leaves signatureValueSet false, so
                // later changes to the attributes still clear it.
                signatureValue = sp.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm,
                    signingKey, digestValue);
                return;
            }

            // Always sorted when signing. verifySignature also sorts, through sortAttributes,
            // which is set below.
            byte[] encodedAttributes = DerCoder.encode(ASN.createSetOf(
                signedAttributes, true));

            signatureValue = sp.calculateSignatureFromSignedAttributes(signatureAlgorithm,
                digestAlgorithm, signingKey, encodedAttributes);
            sortAttributes = true;

        } catch (Exception ex) {
            throw new CMSException("Unable to calculate signature: " + ex.toString());
        }

    }

    /**
     * Adds the given array of attributes to the current unsigned attributes. The
     * unsigned attributes are not sorted after adding the new attributes.
     * Use getUnsignedAttributes, if you need to know the exact order of the
     * attributes after adding this array.
     * 
     * @param unsignedAttributes
     *          Attribute[] an array of attributes to add
     */
    public void addUnsignedAttributes(Attribute[] unsignedAttributes) {
        // A null or empty argument changes nothing.
        if (unsignedAttributes == null || unsignedAttributes.length == 0) {
            return;
        }
        if (this.unsignedAttributes == null || this.unsignedAttributes.length == 0) {
            // Keeps a reference to the caller's array rather than copying it.
            this.unsignedAttributes = unsignedAttributes;
            return;
        }
        Attribute[] result = new Attribute[this.unsignedAttributes.length
            + unsignedAttributes.length];
        System.arraycopy(this.unsignedAttributes, 0, result, 0,
          this.unsignedAttributes.length);
        System.arraycopy(unsignedAttributes, 0, result,
            this.unsignedAttributes.length, unsignedAttributes.length);
        this.unsignedAttributes = result;
    } // addUnsignedAttributes

    /**
     * Adds the given attribute to the current unsigned attributes. The unsigned
     * attributes are not sorted after adding the new attribute.
     * Use getUnsignedAttributes, if you need to know the exact order of the
     * attributes after adding this attribute.
     * 
     * @param unSignedAttribute
     *          the attribute to add
     */
    public void addUnSignedAttribute(Attribute unSignedAttribute) {
        if (unSignedAttribute == null) {
            return;
        }
        if (unsignedAttributes == null || unsignedAttributes.length == 0) {
            unsignedAttributes = new Attribute[] { unSignedAttribute };
        } else {
            Attribute[] result = new Attribute[unsignedAttributes.length + 1];
            System.arraycopy(unsignedAttributes, 0, result, 0,
              unsignedAttributes.length);
            result[unsignedAttributes.length] = unSignedAttribute;
            unsignedAttributes = result;
        } // if unsignedAttributes
    } // addUnSignedAttribute

    /**
     * Adds the given array of attributes to the current signed attributes. The
     * signed attributes are not sorted after adding the new attributes.
     * Use getSignedAttributes, if you need to know the exact order of the
     * attributes after adding this array.
     * 
     * @param signedAttributes
     *          Attribute[] an array of attributes to add
     */
    public void addSignedAttributes(Attribute[] signedAttributes) {
        if (signedAttributes == null || signedAttributes.length == 0) {
            return;
        }
        // The caller's array is stored directly when there are no attributes yet.
        if ((this.signedAttributes == null) || (this.signedAttributes.length == 0)) {
            this.signedAttributes = signedAttributes;
        } else {
            Attribute[] result = new Attribute[this.signedAttributes.length
                + signedAttributes.length];
            System.arraycopy(this.signedAttributes, 0, result, 0,
              this.signedAttributes.length);
            System.arraycopy(signedAttributes, 0, result,
                this.signedAttributes.length, signedAttributes.length);
            this.signedAttributes = result;
        }
        // Runs after every non-empty add. A signature value that has already been set is kept
        // unchanged.
        if (!signatureValueSet) {
            // another set of signed attributes were added, previous signed
            // digest and signature must be invalidated
            signatureValue = null;
        }
    } // addSignedAttributes

    /**
     * Adds the given attribute to the current signed attributes. The signed
     * attributes are not sorted after adding the new attribute.
     * Use getSignedAttributes, if you need to know the exact order of the
     * attributes after adding this attribute.
     * 
     * @param signedAttribute
     *          the attribute to add
     */
    public void addSignedAttribute(Attribute signedAttribute) {
        if (signedAttribute == null) {
            return;
        }
        if (signedAttributes == null || signedAttributes.length == 0) {
            signedAttributes = new Attribute[] { signedAttribute };
        } else {
            Attribute[] result = new Attribute[signedAttributes.length + 1];
            System.arraycopy(signedAttributes, 0, result, 0,
              signedAttributes.length);
            result[signedAttributes.length] = signedAttribute;
            signedAttributes = result;
        }
        if (!signatureValueSet) {
            // another set of signed attributes were added, previous signed
            // digest and signature must be invalidated
            signatureValue = null;
        }
    } // addSignedAttribute

    /**
     * Constructs a new, empty SignerInfos instance.
     */
    public SignerInfo() {
        // Defaults are version 1, SHA-1 and RSA. signerIdentifier stays null until it is decoded
        // or passed to a constructor.
        version = 1;
        digestAlgorithm = AlgorithmID.sha1;
        signatureAlgorithm = AlgorithmID.rsaEncryption;
        signedAttributes = null;
        unsignedAttributes = null;
        sortAttributes = false;
    } // SignerInfos

    /**
     * Constructs a new SignerInfos instance initialized from the given ASN.1
     * object.
     * 
     * @param si
     *          the object to initialize from
     * @exception CodingException
     *              if the object is not a valid SignerInfos encoding
     */

    public SignerInfo(iaik.asn1.ASN1Object si) throws iaik.asn1.CodingException {
        this();
        decode(si);
    } // SignerInfos

    /**
     * Constructs a new SignerInfo instance for signing the encapsulated content
     * with the given signing key.
     * 
     * @param signerIdentifier
     *          the CertificateIdentifier uniquely identifying the signing
     *          certificate. This is either a SubjectKeyIdentifier or an
     *          IssuerAndSerialNumber
     * @param digestAlgorithm
     *          algorithm used to generate the message digest
     * @param signingKey
     *          the private key used to generate the signature
     */
    public SignerInfo(CertificateIdentifier signerIdentifier,
        AlgorithmID digestAlgorithm, PrivateKey signingKey) {
        this();
        this.signerIdentifier = signerIdentifier;
        // signerIdentifier must also implement KeyIdentifier; otherwise a ClassCastException is
        // thrown. Type 0 keeps version 1 and type 1 gives version 3.
        int identifierType = ((KeyIdentifier) signerIdentifier)
            .getKeyIdType();
        if (identifierType == 1) {
            // SubjectKeyIdentifier
            version = 3;
        } else if (identifierType != 0) {
            // neither IssuerAndSerialNumber nor SubjectKeyIdentifier
            throw new IllegalArgumentException(
                "Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
        }
        this.digestAlgorithm = digestAlgorithm;
        this.signingKey = signingKey;
    } // SignerInfo


    /**
     * Constructs a new SignerInfo instance for signing the encapsulated content
     * with the given signing key.
     * 
     * @param signerIdentifier
     *          the CertificateIdentifier uniquely identifying the signing
     *          certificate. This is either a SubjectKeyIdentifier or an
     *          IssuerAndSerialNumber
     * @param digestAlgorithm
     *          algorithm used to generate the message digest
     * @param signatureAlgorithm
     *          algorithm used to generate the signature of the message digest
     * @param signingKey
     *          the private key used to generate the signature
     */
    public SignerInfo(CertificateIdentifier signerIdentifier,
        AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey signingKey) {
        // A null signature algorithm keeps the rsaEncryption default from the no-argument
        // constructor.
        this (signerIdentifier, digestAlgorithm, signingKey);
        if (signatureAlgorithm != null)
          this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Tries to load the given class by name.
     * 
     * @param name
     *          the name of the class to load
     * @return the class object described by the given name
     */
    static Class loadClass(String name) {
        try {
            // Used as the lazy loader for the cached Class field. A missing class is raised as an
            // Error rather than a checked exception.
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Reads its own field while the static initializer runs, when it still has the default
        // value false, so debug ends up false.
        debug = DebugCMS.getDebugMode() && SignerInfo.debug;
    }
}
