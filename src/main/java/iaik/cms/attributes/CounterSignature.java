package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/**
 * Countersignature attribute: wraps a SignerInfo that signs the hash of another signature value,
 * and delegates most accessors to that SignerInfo.
 */
public class CounterSignature  extends AttributeValue
{

  /**
   * attribute oid
   */
  public final static ObjectID oid = ObjectID.countersignature;

  /**
   * debug
   */
  private static boolean debug = (DebugCMS.getDebugMode() && CounterSignature.debug);

  /**
   * Passed to createSetOf when encoding signed attributes for verification; it is set only once a
   * signature value exists, either computed by counterSign or supplied through setSignatureValue.
   */
  private boolean signatureValueSet = false;

  /**
   * The security provider used.
   */
  private SecurityProvider securityProvider;

  /**
   * The private key used to compute the signature value (for conter signing
   * only).
   */
  private PrivateKey privateKey;

  /**
   * The Signer Info.
   */
  private SignerInfo signerInfo;

/**
 * Verifies the signature with the given public key.
 *
 * @param     publicKey  The public key to verify the signature.
 *
 * @return    Returns <CODE>true</CODE> if the signature is valid,
 *              otherwise <CODE>false</CODE>.
 *
 * @exception SignatureException If calculating the signature fails.
 */
public boolean verify(PublicKey publicKey, byte[] signatureValue) throws SignatureException {

    // check if SecurityProvider is set.
    SecurityProvider securityProvider = this.securityProvider;
    // A provider chosen with setSecurityProvider wins; otherwise the default provider is asked for
    // on every call.
    if (securityProvider == null) { // no security provider is set.
        // use the default one.
        securityProvider = SecurityProvider.getSecurityProvider();
    }


    try {
        AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
        AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

        // hash the counter signed signature value
        byte[] hash = computeHash(signatureValue);

        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        // With signed attributes, the signature covers their DER SET encoding and the hash must
        // match the messageDigest attribute; without them it covers the hash directly.
        if (signedAttributes != null && signedAttributes.length > 0) { // check if signed attributes are available.

           // check hash with messageDigest attribute
            if (!CryptoUtils.equalsBlock(hash, signerInfo.getSignedDigest())) {
                // Thrown inside the try, so callers receive it wrapped as a SignatureException and
                // only its text survives.
                throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");
            }

            byte[] signedAttributesDer = DerCoder.encode(ASN.createSetOf(
                signedAttributes, signatureValueSet));
            return securityProvider.verifySignatureFromSignedAttributes(
                signatureAlgorithm, digestAlgorithm, publicKey, signedAttributesDer, signerInfo.getSignatureValue());
        }
        else { // no signed attributes available.
            return securityProvider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey,
                hash, signerInfo.getSignatureValue());
        }
    } catch (Exception e){
        // Every failure, including a digest mismatch or a missing signerInfo, surfaces as
        // SignatureException carrying only the message text.
        throw new SignatureException(e.toString());
    }

}
/**
 * Verifies the signature with the given public key.
 *
 * @param     publicKey            The public key to verify the signature.
 * @param     counterSignature     The <CODE>CounterSignature</CODE> with the signature value to be verified.
 *
 * @return    Returns <CODE>true</CODE> if the signature is valid,
 *              otherwise <CODE>false</CODE>.
 *
 * @exception SignatureException If calculating the signature fails.
 */
public boolean verify(PublicKey publicKey, CounterSignature counterSignature) throws SignatureException {
// Checks this countersignature against the signature value of the given countersignature, i.e. the
// value it countersigns.
return verify(publicKey, counterSignature.getSignatureValue());
}
/**
 * Verifies the signature with the given public key.
 *
 * @param     publicKey      The public key to verify the signature.
 * @param     signerInfo     The <CODE>SignerInfo</CODE> with the signature value to be verified.
 *
 * @return    Returns <CODE>true</CODE> if the signature is valid,
 *              otherwise <CODE>false</CODE>.
 *
 * @exception SignatureException If calculating the signature fails.
 */
public boolean verify(PublicKey publicKey, SignerInfo signerInfo) throws SignatureException {
// Checks this countersignature against the signature value of the given SignerInfo.
return verify(publicKey, signerInfo.getSignatureValue());
}
public String toString(boolean detailed) {
      // Throws NullPointerException while no SignerInfo has been built or decoded.
      return signerInfo.toString(detailed);
}
public String toString() {
      return signerInfo.toString(false);
}
/**
 * Encode the <CODE>CounterSignature</CODE>.
 *
 * @return The <CODE>CounterSignature</CODE> field
 * as <CODE>SEQUENCE</CODE>.
 * @exception CodingException coding  error.
 */
public ASN1Object toASN1Object()
    throws CodingException {
    return signerInfo.toASN1Object();

}

/**
 * Sets the unsigned attributes.
 *
 * @param unsignedAttributes  The attributes to set or <CODE>null</CODE> to reset.
 */
public void setUnsignedAttributes(Attribute[] unsignedAttributes) {
    signerInfo.setUnsignedAttributes(unsignedAttributes);
}
/**
 * Sets the signed attributes.
 *
 * @param signedAttributes  The signed attributes.
 */
public void setSignedAttributes(Attribute[] signedAttributes) {
    signerInfo.setSignedAttributes(signedAttributes);
}


/**
 * Sets the signature value.
 *
 * @param signatureValue  The signature value to set
 */
public void setSignatureValue(byte[] signatureValue) {
      // Marks the value as set so later encodings of the signed attributes in verify use the same
      // form as at signing time.
      signerInfo.setSignatureValue(signatureValue);
      // remember that a signature value has been set
      signatureValueSet = true;
}
/**
 * Sets SecurityProvider which actually calculates the signature value.
 *
 * @param securityProvider The SecurityProvider used to computate the signature value.
 *
 */
public void setSecurityProvider(SecurityProvider securityProvider) {
      this.securityProvider = securityProvider;
      // Only fills in a provider the SignerInfo lacks; one already set on the SignerInfo is kept.
      if (signerInfo != null && signerInfo.getSecurityProvider() == null) {
          signerInfo.setSecurityProvider(this.securityProvider);
      }
}

/**
 * Adds a messageDigest attribute to the signed attributes if signed
 * attributes are present and none of them is a messageDigest attribute.
 *
 * @param messageDigest
 *            The messageDigest.
 * @exception CMSException
 *                If adding the messageDigest attribute fails
 */
private void addMessageDigestAttribute(byte[] messageDigest)
        throws CMSException {

    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    // Only adds a messageDigest when signed attributes already exist; with none, the hash is
    // signed directly.
    if (signedAttributes != null && signedAttributes.length > 0) {

        int index;
        int nrOfAttributes = signedAttributes.length;
        boolean messageDigestPresent = false;

        // search messageDigest attribute
        for (index = 0; index < nrOfAttributes; index++) {
            // An existing messageDigest is left untouched, even if its value differs from the hash
            // just computed.
            if (signedAttributes[index].getType().equals(ObjectID.messageDigest)) {
                messageDigestPresent = true;
                break;
            }
        }
        if (!messageDigestPresent) {
            try {
                // Grows the array by one slot and places the new attribute at the end.
                signedAttributes = (Attribute[]) Util.resizeArray(signedAttributes,
                        nrOfAttributes + 1);
                signedAttributes[nrOfAttributes] = new Attribute(
                        new CMSMessageDigest(messageDigest));
            } catch (Exception ex) {
                throw new CMSException(
                        "Unable to calculate MessageDigest attribute: "
                                + ex.getMessage());
            }
            // The enlarged array must be stored back; resizing alone leaves the SignerInfo
            // unchanged.
            signerInfo.setSignedAttributes(signedAttributes);
        }
    }
}

/**
 * Checks if this <CODE>CounterSignature</CODE> belongs to the given
 * certificate. That means, the given certificate is identified by the Issuer
 * and SerialNumber attributes within the SignerIdentifier of this
 * <CODE>CounterSignature</CODE>
 *
 * @param certificate The certificate to be checked.
 * @return <CODE>true</CODE> if the certificate identifies this
 * <CODE>CounterSignature</CODE>.
 * @exception CMSException If the check fails.
 */
public boolean isSignerCertificate(X509Certificate certificate) throws CMSException
{
    return signerInfo.isSignerCertificate(certificate);
}
/**
 * Returns the version number
 *
 * @return Version number (1 or 3) of SignerInfo structure.
 */
    public int getVersion() {
      return signerInfo.getVersion();
}
    /**
 * Gets  the unsigned attributes.
 *
 * @return The attributes.
 */
public Attribute[] getUnsignedAttributes(ObjectID type) {
    return signerInfo.getUnsignedAttributes(type);
  }

/**
 * Gets  the unsigned attributes.
 *
 * @return The attributes or
 * <CODE>null</CODE> if no atributes are available.
 */
public Attribute[] getUnsignedAttributes() {
      return signerInfo.getUnsignedAttributes();
  }

/**
 * Gets one unsigned attribute.
 *
 * @param oid   The oid of the attributes to get.
 * @return The attributes of <CODE>null</CODE> if this attribute is not present.
 */
public Attribute getUnsignedAttribute(ObjectID oid)  {
      return signerInfo.getUnsignedAttribute(oid);
}
    /**
 * Gets  the SigningCertificate attribute.
 *
 * @return The <CODE>SigningCertificate</CODE> attribute
 * or <CODE>null</CODE> if no atribute is available.
 * @exception CMSException  If parsing the attribute fails.
 */
public SigningCertificate getSigningCertificateAttribute() throws CMSException
{
    return signerInfo.getSigningCertificateAttribute();
}
/**
 * Gets the  certificate identifier of the signer of this
 * <CODE>CounterSignature</CODE>.
 *
 * @return The SignerIdentifier.
 */
public CertificateIdentifier getSignerIdentifier() {
    return signerInfo.getSignerIdentifier();
}

/**
 * Gets the signed hash.
 *
 * @return The signed hash value.
 * @exception CMSException If this attribute is not present or coding fails.
 */
public byte[] getSignedDigest() throws CMSException {
    return signerInfo.getSignedDigest();
}

/**
 * Gets  the signed attributes.
 *
 * @param oid   The oid of the attributes to get.
 * @return The attributes.
 * or <CODE>null</CODE> if no attributes are available.
 */
public Attribute[] getSignedAttributes(ObjectID oid) {
    return signerInfo.getSignedAttributes(oid);
}

/**
 * Gets  the signed attributes.
 *
 * @return The attributes.
 * or <CODE>null</CODE> if no attributes are available.
 */
public Attribute[] getSignedAttributes() {
    return signerInfo.getSignedAttributes();
}

/**
 * Get an attribute value by its object identifier.
 *
 * @param  type The attribute ObjectID to query.
 * @return The attribute value.
 * @exception CMSException If parsing the attribute fails.
 */
public AttributeValue getSignedAttributeValue(ObjectID type) throws CMSException {
      return signerInfo.getSignedAttributeValue(type);
}

/**
 * Get an attribute by its object identifier.
 *
 * @param  type The attribute ObjectID to query.
 * @return The attribute or <CODE>null</CODE> if not present.
 */
public Attribute getSignedAttribute(ObjectID type) {
      return signerInfo.getSignedAttribute(type);
}

/**
 * Gets  the signature value.
 *
 * @return The signature value or <CODE>null</CODE> if not set.
 */
public byte[] getSignatureValue() {
    return signerInfo.getSignatureValue();
}

/**
 * Gets the signature algorithm.
 *
 * @return The AlgorithmID of the signature algorithm.
 */
public AlgorithmID getSignatureAlgorithm() {
      return signerInfo.getSignatureAlgorithm();
}

/**
 * Gets SecurityProvider.
 *
 * @return The SecurityProvider or <CODE>null</CODE> if not set. If <CODE>null</CODE>
 * the default security provider will be used.
 */
public SecurityProvider getSecurityProvider() {
      return securityProvider;
}

/**
 * Gets the digest algorithm.
 *
 * @return The AlgorithmID.
 */
public AlgorithmID getDigestAlgorithm() {
        return signerInfo.getDigestAlgorithm();
}

/**
 * Get the corresponding AttributeType.
 *
 * @return The AttributeType as <CODE>oid</CODE>.
 */
public ObjectID getAttributeType() {
    return oid;
}
/**
 * Decode <CODE>CounterSignature</CODE> from its ASN.1 representation.
 *
 * @param typeValue
 *            The <CODE>SignerInfo</CODE> attribute as <CODE>ASN1Object</CODE>.
 * @exception CodingException
 *                Coding of the <CODE>CounterSignature</CODE> attribute
 *                failed.
 */
public void decode(ASN1Object typeValue) throws CodingException {
    // Replaces any previous SignerInfo; the private key is not set by decoding, so a decoded
    // instance can only verify.
    signerInfo = new SignerInfo(typeValue);
}


/**
  * Create a counter signature.
  * The called has to ensure that this was the correct time for counter signing.
  *
  * @param     signatureValue The  signature value of this signer info for conter signing.
  *
  * @exception SignatureException  If calculation of the signature fails.
  */

public void counterSign(byte[] signatureValue)  throws SignatureException {
    // check if SecurityProvider is set.
    SecurityProvider securityProvider = this.securityProvider;
    // A provider chosen with setSecurityProvider wins; otherwise the default provider is used.
    if (securityProvider == null) { // no security provider is set.
        // use the default one.
        securityProvider = SecurityProvider.getSecurityProvider();
    }

   try {
        // Returns silently when a signature value already exists, so calling counterSign twice
        // leaves the first signature in place.
        if (signerInfo.getSignatureValue() != null) { // if there is already a signature we can not counter sign
            return;
        }
        AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
        AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

        // The hash over the countersigned value must be computed before signing, because
        // addMessageDigestAttribute puts it into the signed attributes.
        byte[] messageDigest = computeHash(signatureValue);

        // add messageDigest Attribute.
        addMessageDigestAttribute(messageDigest);
        byte[] signature;
        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        if (signedAttributes == null || signedAttributes.length == 0) { // no signed attributes are available.
            signature = securityProvider.calculateSignatureFromHash(
                signatureAlgorithm, digestAlgorithm, privateKey, messageDigest);
            signerInfo.setSignatureValue(signature);
        }else { // signed attributes are available.
            // The signed attributes are encoded as a DER SET and signed as a whole.
            byte[] attributeData = DerCoder.encode(ASN.createSetOf(signedAttributes, true));
            signature = securityProvider.calculateSignatureFromSignedAttributes(
                signatureAlgorithm, digestAlgorithm, privateKey, attributeData);
            // set signatre value
            setSignatureValue(signature);
        }


    } catch (Exception ex) {
        // Any failure, including a missing private key, is rethrown as SignatureException carrying
        // only the message text.
        throw new SignatureException("Unable to calculate signature: " + ex.toString());
    }
}

/**
  * Create a counter signature.
  * The called has to ensure that this was the correct time for counter signing.
  *
  * @param     counterSignature  The <CODE>CounterSignature</CODE> to sign.
  *
  * @exception SignatureException  If calculation of the signature fails.
  */

public void counterSign(CounterSignature counterSignature)
    throws SignatureException {
    counterSign(counterSignature.getSignatureValue());
}
/**
  * Create a counter signature.
  * The called has to ensure that this was the correct time for counter signing.
  *
  * @param     signerInfo  The <CODE>SignerInfo</CODE> to sign.
  *
  * @exception SignatureException  If calculation of the signature fails.
  */

public void counterSign(SignerInfo signerInfo)
    throws SignatureException {
    counterSign(signerInfo.getSignatureValue());
}
/**
* Computes the message digest value form the given data.
*
* @return                 The computed hash value.
* @exception NoSuchAlgorithmException  If the given digest algorithm is not supported.
*/

private byte[] computeHash(byte[] messageData) throws NoSuchAlgorithmException {
    // check if SecurityProvider is set.
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) { // no security provider is set.
        // use the default one.
        securityProvider = SecurityProvider.getSecurityProvider();
    }

  // Hashes with the SignerInfo's digest algorithm, so the same algorithm is used when signing and
  // when verifying.
  return securityProvider.getHash(signerInfo.getDigestAlgorithm(), messageData);
}
/**
 * Adds  the unsigned attributes.
 *
 * @param unsignedAttributes  The unsigned attributes.
 */
public void addUnsignedAttributes(Attribute[] unsignedAttributes) {
    signerInfo.addUnsignedAttributes(unsignedAttributes);
}
/**
 * Adds the signed attributes.
 *
 * @param signedAttributes  The signed attributes.
 */
public void addSignedAttributes(Attribute[] signedAttributes) {
    signerInfo.addSignedAttributes(signedAttributes);
}
/**
 * Constructor.
 * Creates new empty SignerInfo
 *
 * @param     signerIdentifier    The identifier of the signer.
 * @param     digestAlgorithm     The digest algorithm.
 * @param     signatureAlgorithm  The signature algorithm.
 * @param     privateKey          The private key to calculate signature
 */
public CounterSignature(CertificateIdentifier signerIdentifier,
    AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
    PrivateKey privateKey)  {
    this();

    // set algorithms.
    this.signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm,
      signatureAlgorithm, null);
    this.privateKey = privateKey;

}
/**
 * Constructor.
 * Creates new empty SignerInfo
 *
 * @param     signerIdentifier    The identifier of the signer.
 * @param     digestAlgorithm     The digest algorithm.
 * @param     privateKey          The private key to calculate signature
 */
public CounterSignature(CertificateIdentifier signerIdentifier,
    AlgorithmID digestAlgorithm, PrivateKey privateKey)  {
    this();

    // set algorithms.
    this.signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, null);
    this.privateKey = privateKey;

}
/**
 *  Creates SignerInfo from its ASN.1 representation.
 *
 *  @param     typeValue      The <CODE>ASN1Object</CODE> representation of
 *                            the <CODE>SignerInfo</CODE> attribute.
 *  @exception CodingException coding      error.
 */
public CounterSignature(ASN1Object typeValue) throws CodingException {
    this();

    // decode ASN representation.
    decode(typeValue);
}
/**
 * Empty constructor.
 */
public CounterSignature() {}


}
