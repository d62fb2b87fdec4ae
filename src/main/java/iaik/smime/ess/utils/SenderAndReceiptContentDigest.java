package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSMessageDigest;
import java.security.NoSuchAlgorithmException;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the receipt requested for a signed message together with the digest of the
 * signed attributes of the sender's SignerInfo and the digest of the encoded receipt,
 * so that a SignedReceipt received later on can be validated against them.
 */

public class SenderAndReceiptContentDigest {

    
  /**
   * The digested SignerInfo attribute values of the signed message.
   */   
  protected byte[] senderMessageDigest;

  /**
   * The digest of the ReceiptContent.
   */
  protected byte[] receiptContentDigest;

  /**
   * The receipt for which these digest values are kept.
   */
  protected Receipt receipt;
  
  /**
   * Any SenderAndReceiptContentDigest objects are stored in a hashtable: <br>
   * key: the receipt that is requested for the signed message from which the digest values
   *      are kept.
   * value: the SenderAndReceiptContentDigest kept for the key (receipt).
   */
  protected static Hashtable digestStore;
  static {
    // The store is static, so every instance in the runtime shares one table keyed by Receipt;
    // lookups depend on Receipt's equals and hashCode.
    digestStore = new Hashtable(10);
  }
  /**
   * The right-hand side reads this field while it is still being initialized, so it sees false and
   * debug is always false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SenderAndReceiptContentDigest.debug;

  

  /**
   * Encode these digest values.
   * 
   * @param out the stream to which these digest values are DER-encoded.
   * 
   * @throws IOException if encoding fails.
   * @throws CMSException 
   */
  public void writeTo(OutputStream out) throws IOException, CMSException {
    // The output is the SEQUENCE built by toASN1Object, which the ASN1Object constructor and
    // decode read back.
    DerCoder.encodeTo(this.toASN1Object(), out);
  }

  
  
  /**
   * Writes all entries of the digest store to the given stream. 
   * This method can be used to save the "persistent" state of the digest store. The entries are
   * ASN1 encoded.
   * 
   * <pre>
   * SEQUENCE OF SenderAndReceiptContentDigest
   * </pre>
   * 
   * @param out the output stream to which the encoded entries are written. 
   * 
   * @exception IOException if the entries could not be written to the stream.
   * 
   * @see #initDigestStore(InputStream)
   */
  static public void writeDigestStore(OutputStream out) throws IOException {
    // the sequence header
    out.write(0x30);
    // indefinet length!
    out.write(0x80); 
    // An empty store still writes a valid empty constructed SEQUENCE: the four bytes 30 80 00 00.
    if (!digestStore.isEmpty()) {
      Enumeration digests = getAllEntries();
      while (digests.hasMoreElements()) {
        // Each entry is DER-encoded on its own and written in place, inside the outer
        // indefinite-length SEQUENCE. The order follows the Hashtable enumeration and is not
        // stable.
        out.write(DerCoder.encode( ((SenderAndReceiptContentDigest) digests.nextElement()).toASN1Object()));
      }
    }
    // end-of-contents
    out.write(0);
    // The two zero bytes close the indefinite length opened by 0x80 above. initDigestStore relies
    // on them through readEOC.
    out.write(0);
  }
 
  
  
  /**
   * Checks whether the signer infos of given receiptContent match to the signer infos of 
   * the message for which the receiptContent is being received. 
   * 
   * @param receiptContent the signed content of the signed receipt, that has been 
   *        verified and for which "basic" validation has been made, i.e. it has been
   *        checked if the enclosed content and the enclosed SignerInfo is valid. 
   *        This method checks the digest values of the first SignerInfo of the receiptContent.
   * @return the SenderAndReceiptContentDigest that contains an Entry for the 
   *        sender and the receipt content digest value for the given receipt.
   * @throws ESSException if no digest values are kept for the receipt of the receiptContent,
   *         or if this SenderAndReceiptContentDigest does not check (validate)
   *         against this receiptContent.
   * @throws CMSException thrown when validating the signed receipt (the SignerInfo contained in the
   *         receipt content).
   */
  static public SenderAndReceiptContentDigest validateReceiptContent(ReceiptContent receiptContent) throws ESSException, CMSException {
    // The lookup uses the Receipt parsed from the incoming content as the key, so it finds an
    // entry only if that Receipt equals the one stored when the message was sent.
    SenderAndReceiptContentDigest entry = getEntry(receiptContent.getReceipt());
    // A missing entry means the receipt is unknown here, either because it was never stored or
    // because it was already removed. This is reported as a validation failure, not as null.
    if (entry == null) {
      throw new ESSException("Cannot validate ReceiptContent: No digest values kept for this Signed Receipt!");
    }

    // check the digest values of the receipt content
    entry.checkReceiptContent(receiptContent);
    // The entry stays in the store after it validates; a caller who wants one-shot use has to call
    // removeEntry.
    return entry;
  }
  
  
  /**
   * Checks whether the signer infos of given receiptContent match to the signer infos of 
   * the message for which the receiptContent is being received. 
   */
  private void checkReceiptContent(ReceiptContent receiptContent) throws ESSException, CMSException {
    // only the first SignerInfo of the signed receipt is checked
    SignerInfo receiptSignerInfo = receiptContent.getSignerInfos()[0];
    // Any further SignerInfos in the receipt are not compared. An empty SignerInfo array makes the
    // lookup before this call throw ArrayIndexOutOfBoundsException instead of ESSException.
    checkSignerInfo(receiptSignerInfo);
  }
  
  
  /**
   * Checks for the dtigest values within the given receipt signer info if they do match to the digest values
   * of this SenderAndReceiptContentDigest.
   * 
   * @param receiptSignerInfo the receipts signer info. The signature of this signer info has already been checked. 
   * @throws ESSException if the receipt signer info does not enclose your signer infos digest values. Most likely
   * the signed receipt you are awaiting has not been generated from your signature. 
   * @throws CMSException if the message digest attribute value could not be read from the receipt's signer infos
   * signed attributes.
   */
  private void checkSignerInfo(SignerInfo receiptSignerInfo) throws ESSException, CMSException {
    //     - an instance of the MsgSigDigest attribute 
    //       containing the digest of the signature value of the message that is
    //       being acknowledged,
    MsgSigDigest msgSigDigest = (MsgSigDigest) receiptSignerInfo.getSignedAttributeValue(MsgSigDigest.oid);
    // A receipt signer that leaves out MsgSigDigest is rejected, because nothing would bind the
    // receipt to the original signature.
    if (msgSigDigest == null) {
      throw new ESSException("Validation Error: No MsgSigDigest attribute in Receipt SignerInfo!");
    }
    // equalsBlock compares the whole arrays, so a digest of a different length, from another hash
    // algorithm for example, never matches.
    if (!CryptoUtils.equalsBlock(this.senderMessageDigest, msgSigDigest.getDigest())) {
      throw new ESSException("Validation Error: MsgSigDigest value does not match to sender signature digest value!");
    }
  
    //     - message-digest attribute (containing the digest of the 
    //       expected ReceiptContent)...
    CMSMessageDigest messageDigest = (CMSMessageDigest) receiptSignerInfo.getSignedAttributeValue(CMSMessageDigest.oid);
    // Without the message-digest attribute there is no way to tell whether the receipt signer
    // signed the same Receipt that was stored.
    if (messageDigest == null) {
      throw new ESSException("Validation Error: No MessageDigest attribute in Receipt SignerInfo!");
    }
    // The stored digest was computed over the DER encoding of the expected Receipt, so any change
    // to that Receipt makes this comparison fail.
    if (!CryptoUtils.equalsBlock(this.receiptContentDigest, messageDigest.getDigest())) {
      throw new ESSException("Validation Error: MessageDigest attribute value does not match to receipt content digest value!");
    }
  }
  

  /**
   * Validates the receipt content to which this SenderAndReceiptContentDigests have been kept.
   * 
   * @throws ESSException if
   *      - this SenderAndReceiptContentDigests does not match to the Receipt contained in the
   *         given ReceiptContent, or
   *      - the digest values included in the ReceiptContent does not match this SenderAndReceiptContentDigest.
   * @throws CMSException if an error occurs when getting the message digest values included in the
   *         signed attributes of the ReceiptContent SignerInfo.
   */
  public void validate(ReceiptContent receiptContent) throws ESSException, CMSException {
    // This differs from validateReceiptContent: it checks an entry the caller already holds,
    // instead of looking one up in the store.
    if (!this.receipt.equals(receiptContent.getReceipt())) {
      throw new ESSException("Validation error: Receipts do not match!");
    }
    // The receipts are compared first, so a mismatch is reported as a receipt mismatch rather than
    // as a digest mismatch.
    checkReceiptContent(receiptContent);
  }
  
  
    
  /**
   * Returns the receipt, the sender message digest value and the receipt content
   * digest value of this SenderAndReceiptContentDigest.
   * 
   * @return a String representation of this SenderAndReceiptContentDigest.
   */
  public String toString() {
    StringBuffer rc = new StringBuffer();
    
    // The receipt goes in through its own toString; the digests below are formatted by
    // Util.toString.
    rc.append(new StringBuffer("Receipt: ").append(this.receipt).append("\n").toString());
    rc.append(new StringBuffer("senderMessageDigest: ").append(Util.toString(this.senderMessageDigest)).append("\n").toString());
    rc.append(new StringBuffer("receiptContentDigest: ").append(Util.toString(this.receiptContentDigest)).toString());    
    return rc.toString();
  }
  

  /**
   * Returns an ASN1Object for this SenderAndReceiptContentDigest.
   * 
   * <pre>
   *  SenderAndReceiptContentDigest ::= SEQUENCE 
   *  {
   *    receipt Receipt,
   *    senderSignatureDigest OCTET STRING,
   *    receiptContentDigest OCTET STRING,
   *  }
   * </pre>
   *  
   * @return the ASN1Object for this SenderAndReceiptContentDigest.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();

    // The component order is receipt, sender digest, content digest. decode reads the same indexes
    // 0, 1 and 2, so this order must not change.
    sequence.addComponent(this.receipt.toASN1Object());
    sequence.addComponent(new OCTET_STRING(this.senderMessageDigest));
    sequence.addComponent(new OCTET_STRING(this.receiptContentDigest));

    return sequence;
  }


    
  // some methods maintaining the digest store.
  
  /**
   * Puts these SenderAndReceiptContentDigest to the store.
   * 
   * @return the entry previously stored for this receipt or, if there was none, null.
   * 
   * @see #getEntry(Receipt)
   */
  public static SenderAndReceiptContentDigest storeEntry(SenderAndReceiptContentDigest senderAndReceiptContentDigest) {
    // The entry replaces any earlier one with an equal Receipt, and the replaced entry is
    // returned. The Hashtable throws NullPointerException for a null receipt.
    return (SenderAndReceiptContentDigest) digestStore.put(senderAndReceiptContentDigest.getReceipt(), senderAndReceiptContentDigest);
  }
  
  
  /**
   * Removes the entry stored for the receipt of the given SenderAndReceiptContentDigest from the store.
   * 
   * @param senderAndReceiptContentDigest the SenderAndReceiptContentDigest whose associated receipt 
   *        is the key for removal. 
   * 
   * @return the previous value associated with the key (receipt), or null if there was no mapping 
   *         for the receipt.
   * 
   * @see #removeEntry(Receipt)
   */
  public static SenderAndReceiptContentDigest removeEntry(SenderAndReceiptContentDigest senderAndReceiptContentDigest) {
    // Only the receipt is used as the key. A different entry stored under an equal receipt is
    // removed as well.
    return (SenderAndReceiptContentDigest) digestStore.remove(senderAndReceiptContentDigest.getReceipt());
  }

  
  /**
   * Removes the given SenderAndReceiptContentDigest from the store.
   * 
   * @param receipt the receipt, whose associated SenderAndReceiptContentDigest is to be removed from the store. 
   * 
   * @return the previously associated SenderAndReceiptContentDigest to the key, or null if there was no 
   *         SenderAndReceiptContentDigest associated with this receipt.
   * 
   * @see #removeEntry(SenderAndReceiptContentDigest)
   */
  public static SenderAndReceiptContentDigest removeEntry(Receipt receipt) {
    // A null receipt makes the Hashtable throw NullPointerException instead of returning null.
    return (SenderAndReceiptContentDigest) digestStore.remove(receipt);
  }
  
    
  /**
   * Initializes the digestStore, such that it contains all SenderAndReceiptContentDigest stored previously.
   * 
   * <pre>
   * SEQUENCE OF SenderAndReceiptContentDigest
   * </pre>
   * 
   * Each SenderAndReceiptContentDigest ASN1 encoded. This method clears any old content of the currently stored
   * DigestStore and reinits it with the digest values on the given stream.
   * 
   * @param in an input stream that contains the encoded sender and receipt content digest values. 
   * 
   * @exception IOException if the digest values could not be read from the stream, or if the stream 
   *            does not contain SenderAndReceiptContentDigest.
   * 
   * @see #writeDigestStore(OutputStream)
   */
  static public void initDigestStore(InputStream in) throws IOException {
    // The store is cleared before parsing starts. If the stream is malformed, the store ends up
    // empty or holding only the entries read before the failure.
    digestStore.clear();
    DerInputStream derIn = (in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in);
    // read in the entries
    DerInputStream digestsIn = derIn.readSequence();
    // The loop reads entries until nextTag reports that no further element is present in the
    // SEQUENCE.
    while (digestsIn.nextTag() > -1) {
      // Entries are added through storeEntry, so duplicate receipts in the stream collapse to the
      // last one read.
      storeEntry(new SenderAndReceiptContentDigest(digestsIn));
    }
    // read the EOC
    digestsIn.readEOC();
  }
  
  
  /**
   * Returns the digest of the signature value included in the receipt requesting signer info.
   * 
   * @return the MsgSigDigest value for the receipt requesting message.
   */
  public byte[] getSenderMessageDigest() {
    // The internal array is returned directly, so a caller that changes it also changes the value
    // later used by checkSignerInfo.
    return senderMessageDigest;
  }
  
  
  /**
   * Returns the digest of the ReceiptContent, included in the receipt.
   * 
   * @return the digest of the ReceiptContent.
   */
  public byte[] getReceiptContentDigest() {
    return receiptContentDigest;
  }
  
  
  
  /**
   * Returns the receipt for which these digest values are kept.
   * 
   * @return the corresponding Receipt.
   */
  public Receipt getReceipt() {
    return receipt;
  }
  
  
  /**
   * Returns the SenderAndReceiptContentDigest stored for the given receipt.
   * 
   * @param receipt the receipt whose associated SenderAndReceiptContentDigest is to be returned. 
   * 
   * @return the SenderAndReceiptContentDigest stored for the given receipt, or null if there is no such value
   *         for the given receipt.
   */
  public static SenderAndReceiptContentDigest getEntry(Receipt receipt) {
    return (SenderAndReceiptContentDigest) digestStore.get(receipt);
  }
  
  
  
  /**
   * Returns an Enumeration of all SenderAndReceiptContentDigest entries that are currently kept in the
   * digest store.
   * 
   * @return an Enumeration of all stored entries.
   */
  public static Enumeration getAllEntries() {
    // The Enumeration is backed by the live table; entries stored or removed during iteration can
    // affect what it returns.
    return digestStore.elements();
  }
 
  

  /**
   * Parses an object of this type from an input stream.<br>
   * This just calls a <code>decode(DerCoder.decode(inputStream));</code>
   * 
   * @param inputStream the inputStream
   * @exception IOException if an I/O error occurs
   */
  public void decode(InputStream inputStream) throws IOException {
    try {
      // CodingException is wrapped so that the InputStream constructor only needs to declare
      // IOException.
      decode(DerCoder.decode(inputStream));
    } catch (CodingException ce) {
      throw new IOException("Error decoding SenderAndReceiptContentDigest: " + ce.toString());
    }
  }



  /**
   * Parses an object of this type from the given ASN.1 object.
   * 
   * @param object the ASN.1 object to be parsed
   * @exception CodingException if the ASN.1 object does not contain a valid representation of an object of this type
   */
  public void decode(ASN1Object object) throws CodingException {
    try {
      // No tag or size check is made: an object with fewer than three components, or with an
      // element that is not an OCTET STRING, fails inside these calls.
      this.receipt = new Receipt(object.getComponentAt(0));
      // The element's value is cast to byte[] directly; this relies on the decoder producing
      // byte[] for OCTET STRING.
      this.senderMessageDigest = (byte[]) object.getComponentAt(1).getValue();
      this.receiptContentDigest = (byte[]) object.getComponentAt(2).getValue();
    } catch (CMSParsingException cmsPe) {
      // The message of the parsing failure is kept, but the original exception type is lost.
      throw new CodingException(cmsPe.toString());
    }
  }
  
  
  /**
   *  Removes all entries in this digest store. 
   * 
   */
  public static void clearDigestStore() {
    digestStore.clear();
  }

  // constructors
  
  /**
   * Creates a new instance of this type with the DER encoded bytes of this type read from the given input stream.<br>
   * This just calls <code>decode(inputStream);</code>
   * 
   * @param inputStream an input stream that contains DER encoded digest values for the enclosed receipt.
   * 
   * @exception IOException - if the parsing fails.
   */
  public SenderAndReceiptContentDigest(InputStream inputStream) throws IOException {
    decode(inputStream);
  }

  
    
  /**
   * Creates a new instance of this class from the given receipt and digest values.
   * 
   * @param receipt the <code>Receipt</code> the sender requests for the
   *          originator signer info. 
   * @param senderDigest the digest value of the signed attributes of the
   *          originator <code>SignerInfo</code>.
   * @param contentDigest the digest value of the receipt content
   *         for which the SignedReceipt is expected.
   */
  public SenderAndReceiptContentDigest(Receipt receipt, byte[] senderDigest, byte[] contentDigest) {
    // All three values must be non-null, because toASN1Object, toString and the digest comparisons
    // use them without checks.
    if (receipt == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing receipt!");
    }
    if (senderDigest == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing sender message digest!");
    }
    if (contentDigest == null) {
      throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing receipt content digest!");
    }
    this.receipt = receipt;
    this.senderMessageDigest = senderDigest;
    this.receiptContentDigest = contentDigest;
  }


  
  /**
   * Creates a new instance of this class and caches this information.
   * 
   * @param signerInfo the <code>SignerInfo</code> concerning the message content 
   *         whose signature digest value is included in the ESSReceiptRequest.
   * @param provider the SecurityProvider which accesses the supported hash algorithms;
   *        if null, the default SecurityProvider is used.
   * @param ignoreSigAttributesSortOrder passed to the SET OF encoding of the signed attributes.
   *        
   * @exception ESSException is thrown if the signature digest value cannot be calculated, i.e. if
   *            (1) the signer info does not contain signed attributes, or
   *            (2) the signed attributes cannot be encoded in order to calculte the signature digest value,
   *            (3) the user's securit provider does not support the requested hash algorithm used 
   *                in signer info.
   */
  public SenderAndReceiptContentDigest(SignerInfo signerInfo, SecurityProvider provider, boolean ignoreSigAttributesSortOrder) throws ESSException {
    // A null provider falls back to the globally registered SecurityProvider.
    SecurityProvider useProvider = (provider == null) ? SecurityProvider.getSecurityProvider() : provider;
    
    // The Receipt is built from the SignerInfo first, because the receipt content digest computed
    // at the end hashes this object.
    this.receipt = new Receipt(signerInfo); 
    
    // the sender message digest is calculated over the DER encoded
    // SET OF the signed attributes of the signer info
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();

    // without signed attributes no sender message digest can be calculated
    if(signedAttributes != null) { 
      try {
        // encode the attributes
        byte[] encodedSigAttributes = DerCoder.encode(ASN.createSetOf(signedAttributes, ignoreSigAttributesSortOrder));              

        // get the digest of the attributes.
        this.senderMessageDigest = useProvider.getHash(signerInfo.getDigestAlgorithm(), encodedSigAttributes);
      } catch (CodingException ce) {
        throw new ESSException("Cannot calculate sender message signarture digest value; error encoding attributes " + ce.toString());
      } catch (NoSuchAlgorithmException nsae) {
        throw new ESSException("Cannot calculate sender message signarture digest value; hash algorithm not available: " + nsae.toString());
      }
    } else {
      // Without signed attributes there is nothing to hash, so construction fails instead of
      // leaving senderMessageDigest null.
      throw new ESSException("Cannot calculate message signature digest value. Missing signed attributes in originator SignerInfo!");
    }
  
    // finally we have to calculate the digest of the ReceiptContent. In order to do this
    // we need the hash algorithm. Just get it from the signer info.
    try {
      // This is the value the receipt signer's message-digest attribute must carry: a hash of the
      // DER-encoded Receipt, with the same algorithm as above.
      this.receiptContentDigest = useProvider.getHash(signerInfo.getDigestAlgorithm(), DerCoder.encode(this.receipt.toASN1Object()));
    } catch (NoSuchAlgorithmException nsae) {
      throw new ESSException("Cannot calculate receipt content digest value: " + nsae.toString());
    }
  }
    
    
  /**
   * Creates a new instance of this class and caches this information.
   * 
   * @param signerInfo the <code>SignerInfo</code> concerning the message content 
   *         whose signature digest value is included in the ESSReceiptRequest.
   *        
   * @exception ESSException is thrown if the signature digest value cannot be calculated, i.e. if
   *            (1) the signer info does not contain signed attributes, or
   *            (2) the signed attributes cannot be encoded in order to calculte the signature digest value,
   *            (3) the user's securit provider does not support the requested hash algorithm used 
   *                in signer info.
   */
  public SenderAndReceiptContentDigest(SignerInfo signerInfo) throws ESSException {
    // This uses the default provider and passes true for ignoreSigAttributesSortOrder.
    this(signerInfo, null, true);
  }

  
  
  /**
   * Creates a new instance of this type from the given ASN.1 object representing
   * a SenderAndReceiptContentDigest.
   *  
   * @param obj the ASN.1 object with the SenderAndReceiptContentDigest-value.
   * 
   * @throws CodingException if the ASN.1 object does not contain a valid SenderAndReceiptContentDigest.
   */
  public SenderAndReceiptContentDigest(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  
}
