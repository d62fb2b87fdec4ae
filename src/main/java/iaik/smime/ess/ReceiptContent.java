package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.asn1.DerCoder;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeException;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * A signed receipt (RFC 2634, 2.4) as S/MIME content of type application/pkcs7-mime with
 * smime-type signed-receipt: a SignedData whose encapsulated content is a {@link Receipt}.
 * <p>
 * The recipient of a signed message that requests a receipt creates it for the originator's
 * SignerInfo, sets the certificates and the signer and puts it into a MimeMessage:
 * <pre>
 * ReceiptContent rc = new ReceiptContent(originatorSignerInfo);
 * rc.setCertificates(certs);
 * rc.setSigner(key, cert, digestAlg, signatureAlg, null, false);
 * msg.setContent(rc, rc.getContentType());
 * rc.setHeaders(msg);
 * </pre>
 * The originator reads it back with <code>msg.getContent()</code>, verifies it and validates it
 * with {@link iaik.smime.ess.utils.SenderAndReceiptContentDigest}.
 */
public class ReceiptContent implements CryptoContent {

  /**
   * The smime-type of a signed receipt.
   */
  public static final String SIGNED_RECEIPT = "signed-receipt";

  /**
   * Holds the encoded Receipt as encapsulated content from construction on. Signers are added
   * later.
   */
  private SignedData signedData;
  private Receipt receipt;
  /**
   * Set only when creating a receipt, and needed for the msgSigDigest. Null for a parsed signed
   * receipt.
   */
  private SignerInfo originatorSignerInfo;

  /**
   * Creates the signed receipt for the given SignerInfo of the originator; it still has to be
   * signed with one of the setSigner methods.
   *
   * @param originatorSignerInfo the SignerInfo that requests the receipt
   * @exception ESSException if the Receipt cannot be built from the SignerInfo
   */
  public ReceiptContent(SignerInfo originatorSignerInfo) throws ESSException {
    this.originatorSignerInfo = originatorSignerInfo;
    // The Receipt is built first, so missing originator attributes throw ESSException before any
    // SignedData exists.
    receipt = new Receipt(originatorSignerInfo);
    // IMPLICIT carries the Receipt encoding inside the SignedData. Its type id-ct-receipt matches
    // the content-type attribute the signers get.
    signedData = new SignedData(receipt.getEncoded(), ObjectID.receipt, SignedData.IMPLICIT);
  }

  /**
   * Parses a signed receipt from the given data source, e.g. of a received message part.
   *
   * @param dataSource the data source supplying the (transfer-decoded) ContentInfo
   * @exception IOException if the data is no signed receipt
   */
  public ReceiptContent(DataSource dataSource) throws IOException {
    try {
      signedData = new SignedData(dataSource.getInputStream());
      // Any other encapsulated type is rejected, so getReceipt always returns a Receipt.
      if (!ObjectID.receipt.equals(signedData.getEncapsulatedContentType()))
        throw new IOException("Content of signed receipt is no Receipt!");
      // Parsing only: the signature is not checked here but by verify.
      receipt = new Receipt(new ByteArrayInputStream(signedData.getContent()));
    } catch (CMSParsingException ex) {
      // Reported as IOException, the only exception this constructor declares.
      throw new IOException("Error parsing signed receipt: " + ex.getMessage());
    }
  }

  /**
   * Sets the certificates to include.
   *
   * @param certificates the certificates, e.g. the chain of the receipt signer
   */
  public void setCertificates(Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }

  /**
   * Signs the receipt. The signed attributes are content-type (id-ct-receipt), signing time,
   * SMIMECapabilities, msgSigDigest and message-digest, and the encryption key preference
   * attributes if cekCert is given.
   *
   * @param privateKey the key of the receipt signer
   * @param cert the certificate of the receipt signer
   * @param digestAlgorithm the digest algorithm; RFC 2634 asks for that of the originator
   * @param signatureAlgorithm the signature algorithm
   * @param cekCert the certificate for the SMIMEEncryptionKeyPreference attribute, or null
   * @param includeECTid whether to add the MSOEEncryptionKeyPreference attribute too (with
   *        cekCert only)
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception ESSException if the attributes cannot be created
   */
  public void setSigner(PrivateKey privateKey, X509Certificate cert, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, X509Certificate cekCert, boolean includeECTid)
      throws NoSuchAlgorithmException, ESSException {
    SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(cert), digestAlgorithm,
      signatureAlgorithm, privateKey);
    Attributes attributes;
    try {
      // The content type passed is id-ct-receipt. With cekCert null, no encryption key preference
      // attribute is added.
      attributes = SMimeUtil.makeStandardAttributes(
        (cekCert == null) ? null : new IssuerAndSerialNumber(cekCert), includeECTid, ObjectID.receipt);
    } catch (SMimeException ex) {
      throw new ESSException(ex.getMessage());
    }
    try {
      // Throws ESSException for a parsed receipt, whose originatorSignerInfo is null.
      attributes.addAttribute(new Attribute(createMsgSigDigest()));
    } catch (CodingException ex) {
      throw new ESSException(ex.getMessage());
    }
    // The attributes are set before addSignerInfo, so the SignerInfo enters the SignedData with
    // its full set.
    signerInfo.setSignedAttributes(attributes.toArray());
    signedData.addSignerInfo(signerInfo);
  }

  /**
   * Adds the given, not yet signed SignerInfo of the receipt signer. The content-type
   * (id-ct-receipt) and msgSigDigest attributes are added if it does not carry them.
   *
   * @param signerInfo the SignerInfo of the receipt signer
   * @exception NoSuchAlgorithmException if an algorithm is not supported or the msgSigDigest
   *            cannot be calculated
   */
  public void setSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    try {
      // Attributes already present are left alone; only missing ones are added, so a caller's own
      // msgSigDigest is kept.
      if (signerInfo.getSignedAttribute(CMSContentType.oid) == null)
        signerInfo.addSignedAttribute(new Attribute(new CMSContentType(ObjectID.receipt)));
      if (signerInfo.getSignedAttribute(MsgSigDigest.oid) == null)
        signerInfo.addSignedAttribute(new Attribute(createMsgSigDigest()));
    } catch (CodingException | ESSException ex) {
      // The checked exceptions are reported as NoSuchAlgorithmException, the only one declared,
      // keeping the original message.
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    signedData.addSignerInfo(signerInfo);
  }

  /**
   * Computes the msgSigDigest: the digest of the DER encoded SET OF the originator's signed
   * attributes, with the originator's digest algorithm.
   */
  private MsgSigDigest createMsgSigDigest() throws NoSuchAlgorithmException, ESSException {
    // A parsed signed receipt has no originator SignerInfo, so it cannot be signed again.
    if (originatorSignerInfo == null)
      throw new ESSException("Cannot sign a parsed signed receipt again!");
    Attribute[] attributes = originatorSignerInfo.getSignedAttributes();
    // Without signed attributes there is nothing to digest.
    if (attributes == null)
      throw new ESSException("Missing signed attributes in originator SignerInfo!");
    try {
      // The digest uses the originator's digest algorithm over the DER SET OF its signed
      // attributes, the bytes the originator signed, so the originator can recompute and compare
      // it.
      return new MsgSigDigest(SecurityProvider.getSecurityProvider().getHash(
        originatorSignerInfo.getDigestAlgorithm(), DerCoder.encode(ASN.createSetOf(attributes, true))));
    } catch (CodingException ex) {
      throw new ESSException("Cannot encode signed attributes of originator: " + ex.getMessage());
    }
  }

  /**
   * Verifies the signature of the given SignerInfo with the certificate included in the
   * signed receipt.
   *
   * @param signerInfoIndex the index of the SignerInfo
   * @return the certificate of the receipt signer
   * @exception CMSSignatureException if the signature is not valid or the certificate is missing
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    // Uses the certificates inside the SignedData, as set with setCertificates.
    return signedData.verify(signerInfoIndex);
  }

  /**
   * Returns the Receipt.
   *
   * @return the encapsulated Receipt
   */
  public Receipt getReceipt() {
    return receipt;
  }

  /**
   * Returns the SignerInfos of the receipt signers.
   *
   * @return the SignerInfos
   */
  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }

  /**
   * Writes the ContentInfo of the signed receipt.
   *
   * @param out the stream to write to
   * @exception IOException if writing fails
   * @exception MessagingException if the signed receipt cannot be encoded
   */
  public void writeTo(OutputStream out) throws IOException, MessagingException {
    try {
      // application/pkcs7-mime carries a ContentInfo, so the SignedData is wrapped in one.
      new ContentInfo(signedData).writeTo(out);
    } catch (CMSException ex) {
      throw new MessagingException("Error encoding signed receipt: " + ex.getMessage());
    }
  }

  /**
   * Sets the headers for an S/MIME attachment named smime.p7m, base64 encoded.
   *
   * @param part the part to set the headers of
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7m");
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      // The Part setters throw the checked MessagingException, which this method does not declare,
      // so it is rethrown unchecked.
      throw new ESSRuntimeException(ex);
    }
  }

  /**
   * Returns the smime-type.
   *
   * @return {@link #SIGNED_RECEIPT}
   */
  public String getSMimeType() {
    return SIGNED_RECEIPT;
  }

  /**
   * Returns the content type: application/pkcs7-mime (or application/x-pkcs7-mime for the old
   * content types) with smime-type signed-receipt.
   *
   * @return the content type
   */
  public String getContentType() {
    // Example: with new content types this gives application/pkcs7-mime;
    // smime-type=signed-receipt; name="smime.p7m", otherwise the same with
    // application/x-pkcs7-mime.
    return "application/" + (SMimeParameters.getNewContentTypes() ? "" : "x-")
      + "pkcs7-mime; smime-type=" + SIGNED_RECEIPT + "; name=\"smime.p7m\"";
  }

}
