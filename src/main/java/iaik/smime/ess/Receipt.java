package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * The receipt content type (RFC 2634, 2.8), the encapsulated content of a signed receipt. It
 * names the signed content it acknowledges by content type, signed content identifier and the
 * signature value of the originator.
 * <pre>
 * Receipt ::= SEQUENCE {
 *   version ESSVersion,
 *   contentType ContentType,
 *   signedContentIdentifier ContentIdentifier,
 *   originatorSignatureValue OCTET STRING }
 * ESSVersion ::= INTEGER { v1(1) }
 * </pre>
 * The content type of this CMS content is id-ct-receipt ({@link ObjectID#receipt}).
 */
public class Receipt implements Content {

  /**
   * v1, the only defined ESSVersion. decode overwrites it with the encoded value.
   */
  private int version = 1;
  private ObjectID contentType;
  private ContentIdentifier signedContentIdentifier;
  private byte[] originatorSignatureValue;
  /**
   * -1 until setBlockSize is called. Nothing in this class reads it for encoding.
   */
  private int blockSize = -1;

  /**
   * Creates an empty Receipt, to be decoded.
   */
  public Receipt() {}

  /**
   * Creates the Receipt for the given SignerInfo of the originator, which must carry a
   * content-type and a receipt request attribute and its signature value.
   *
   * @param originatorSignerInfo the SignerInfo that requests the receipt
   * @exception ESSException if an attribute or the signature value is missing or cannot be parsed
   */
  public Receipt(SignerInfo originatorSignerInfo) throws ESSException {
    CMSContentType ct;
    ReceiptRequest request;
    try {
      // Both attributes are read before any check, so a parse error in either becomes an
      // ESSException carrying the CMSException's message.
      ct = (CMSContentType)originatorSignerInfo.getSignedAttributeValue(CMSContentType.oid);
      request = (ReceiptRequest)originatorSignerInfo.getSignedAttributeValue(ReceiptRequest.oid);
    } catch (CMSException ex) {
      throw new ESSException("Cannot create Receipt: " + ex.getMessage());
    }
    if (ct == null)
      throw new ESSException("Cannot create Receipt. Missing content-type attribute in SignerInfo!");
    if (request == null)
      throw new ESSException("Cannot create Receipt. Missing ReceiptRequest attribute in SignerInfo!");
    // The receipt carries the originator's signature value, so the originator's SignerInfo must
    // already be signed.
    if (originatorSignerInfo.getSignatureValue() == null)
      throw new ESSException("Cannot create Receipt. SignerInfo not signed yet!");
    // This is the content type of the acknowledged content, not id-ct-receipt; the receipt's own
    // type comes from getContentType.
    this.contentType = ct.get();
    // Taken from the originator's receipt request so the originator can match the receipt to its
    // message.
    this.signedContentIdentifier = request.getSignedContentIdentifier();
    this.originatorSignatureValue = originatorSignerInfo.getSignatureValue();
  }

  /**
   * Creates a Receipt from its ASN.1 representation.
   *
   * @param obj the Receipt SEQUENCE
   * @exception CMSParsingException if the object is no valid Receipt
   */
  public Receipt(ASN1Object obj) throws CMSParsingException {
    decode(obj);
  }

  /**
   * Creates a Receipt from its DER encoding.
   *
   * @param in the stream supplying the encoding
   * @exception CMSParsingException if the encoding is no valid Receipt
   * @exception IOException if reading fails
   */
  public Receipt(InputStream in) throws CMSParsingException, IOException {
    decode(in);
  }

  /**
   * Decodes the Receipt SEQUENCE.
   *
   * @param obj the Receipt SEQUENCE
   * @exception CMSParsingException if the object is no valid Receipt
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // Components by position 0 to 3. A component of the wrong type raises ClassCastException,
      // which is mapped below. intValue keeps only the low 32 bits of a larger INTEGER.
      version = ((BigInteger)obj.getComponentAt(0).getValue()).intValue();
      contentType = (ObjectID)obj.getComponentAt(1);
      signedContentIdentifier = new ContentIdentifier(obj.getComponentAt(2));
      originatorSignatureValue = (byte[])obj.getComponentAt(3).getValue();
    } catch (CodingException ex) {
      throw new CMSParsingException("Invalid Receipt: " + ex.getMessage());
    } catch (ClassCastException ex) {
      // Mapped so callers only ever see CMSParsingException for a malformed Receipt.
      throw new CMSParsingException("Invalid Receipt: " + ex.toString());
    }
  }

  /**
   * Decodes the DER encoded Receipt from the given stream.
   *
   * @param in the stream supplying the encoding
   * @exception CMSParsingException if the encoding is no valid Receipt
   * @exception IOException if reading fails
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    try {
      // Reads one DER object from the stream.
      decode(DerCoder.decode(in));
    } catch (CodingException ex) {
      throw new CMSParsingException("Invalid Receipt: " + ex.getMessage());
    }
  }

  /**
   * Returns the Receipt SEQUENCE.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version));
    // The ObjectID is itself an ASN.1 object and is added directly.
    seq.addComponent(contentType);
    seq.addComponent(signedContentIdentifier.toASN1Object());
    seq.addComponent(new OCTET_STRING(originatorSignatureValue));
    return seq;
  }

  /**
   * Returns the DER encoding of this Receipt.
   *
   * @return the encoding
   */
  public byte[] getEncoded() {
    // These DER bytes become the encapsulated content that ReceiptContent signs.
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Returns the CMS content type of a Receipt.
   *
   * @return id-ct-receipt, {@link ObjectID#receipt}
   */
  public ObjectID getContentType() {
    // Always id-ct-receipt, independent of the contentType field, which names the acknowledged
    // content.
    return ObjectID.receipt;
  }

  /**
   * Returns the block size; a Receipt is always DER encoded, so it is not used.
   *
   * @return the block size
   */
  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Sets the block size; a Receipt is always DER encoded, so it is not used.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Compares the values.
   *
   * @param obj the object to compare
   * @return true if obj is a Receipt with equal fields
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof Receipt))
      return false;
    Receipt other = (Receipt)obj;
    return version == other.version && contentType.equals(other.contentType)
      && signedContentIdentifier.equals(other.signedContentIdentifier)
      && CryptoUtils.equalsBlock(originatorSignatureValue, other.originatorSignatureValue);
  }

  /**
   * Returns a hash code of the value.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Uses only fields that equals also compares, so equal receipts get the same hash code.
    return signedContentIdentifier.hashCode() ^ Util.calculateHashCode(originatorSignatureValue);
  }

  /**
   * Returns a string representation.
   *
   * @param detailed whether to include the originator signature value
   * @return the fields of this receipt
   */
  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version + "\n");
    sb.append("contentType: " + contentType.getName() + "\n");
    sb.append("signedContentIdentifier: " + signedContentIdentifier);
    if (detailed)
      sb.append("\noriginatorSignatureValue: " + Util.toString(originatorSignatureValue));
    return sb.toString();
  }

  /**
   * Returns a string representation.
   *
   * @return the fields of this receipt
   */
  public String toString() {
    return toString(false);
  }

}
