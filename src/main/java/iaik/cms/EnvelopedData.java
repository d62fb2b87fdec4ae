package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import java.security.NoSuchAlgorithmException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * This class represents the Cryptographic Message Syntax EnvelopedData type. 
 * It inherits most of its functionality from {@link EnvelopedDataStream}. 
 * In contrast to EnvelopedDataStream the whole content is kept in memory.
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * Cached Class instance of iaik.asn1.structures.Attribute.
   */
  static Class attributeClass;

  /**
   * Get the Class instance for the class with the given name and handle 
   * errors.
   * 
   * @param className the name of the class to get.
   * @return the Class instance for the given class name.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
    
  /**
   * Create an ASN1Object representation of the EnvelopedData stored in this 
   * object.
   * 
   * @param blockSize the block size to insert in the ASN1Object. If this 
   * parameter is less than or equal 0 the block size specified when creating
   * this EnvelopedData is used.
   * @return the ASN1Object representation of the EnvelopedData stored in this 
   * object.
   * @exception CMSException if an error occurred encoding the EnvelopedData.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      // Zero or negative falls back to the instance block size, which is -1 unless changed, giving
      // a definite-length encoding.
      blockSize = super.blockSize;
    }
    // Encoding needs at least a recipient list, so null fails early with a CMSException.
    if (recipientInfos == null) {
      throw new CMSException("No recipients specified.");
    }
    // Content-encryption key wrapping is deferred to the first encoding, once all recipients are
    // known; keysPending is cleared so that a second encoding does not wrap the key again.
    if (contentKey != null && keysPending) {
      Enumeration recipients = recipientInfos.elements();
      while (recipients.hasMoreElements()) {
        RecipientInfo recipient = (RecipientInfo)recipients.nextElement();
        recipient.encryptKey(contentKey);
      }
      keysPending = false;
    }
    encryptedContentInfo.setBlockSize(blockSize);
    
    // A positive block size selects the indefinite-length constructed form; otherwise a
    // definite-length SEQUENCE is built.
    ConstructedType envelopedData = new SEQUENCE(blockSize > 0);
    
    try {
      envelopedData.addComponent(new INTEGER(version));
      // OriginatorInfo is written as [0] only when it holds something; an empty one is omitted
      // like null.
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        envelopedData.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
      }
      envelopedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));    
      envelopedData.addComponent(encryptedContentInfo.toASN1Object());  
      // Unprotected attributes go into [1] only when non-empty, the last field after the encrypted
      // content.
      if ((unprotectedAttributes != null) && (unprotectedAttributes.length > 0)) {
        ASN1Object set = ASN.createSetOf(unprotectedAttributes);
        envelopedData.addComponent(new CON_SPEC(1, set, true));
      }
    }catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    
    return envelopedData;
  }
  
  /**
   * This method is not supported because the content of an EnvelopedData is 
   * contained in the EncryptedContent and set using the constructors or 
   * decode methods. Calling this method results in a RuntimeException.
   * @param inStream source for content.
   */
  public void setInputStream(InputStream inStream) {
    throw new RuntimeException("Method not supported!");
  }
  
  /**
   * Get the DER-encoding of the EnvelopedData object. This is equivalent to 
   * the ASN1Object returned by toASN1Object().
   * 
   * @exception CMSException if an error occurred while encoding the content.
   * @return the DER-encoding of this object.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream tmp = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), tmp);
      return tmp.toByteArray();
    }catch (IOException ex) {
      // should not happen
      throw new CMSException(ex.getMessage());
    }
  }
  
  /**
   * Get the content.
   * @return the content.
   */
  public byte[] getContent() {
    return ((EncryptedContentInfo)encryptedContentInfo).getContent();
  }

  /**
   * Decode an encoded EnvelopedData. In contrast to the default 
   * implementation in EnvelopedDataStream this implementation decodes the whole
   * body of the EncryptedContentInfo.
   * 
   * @param inStream the input stream the EnvelopedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   * @exception IOException if an error occurs while reading from the 
   * input stream.
   */
  public void decode(InputStream inStream) 
    throws CMSParsingException, IOException
  {
    if (!(inStream instanceof DerInputStream)) {
      inStream = new DerInputStream(inStream);
    }
    DerInputStream seq = ((DerInputStream)inStream).readSequence();
    DerInputStream derStream = null;
    // 0x06 (OBJECT IDENTIFIER) first means a ContentInfo wrapper whose type must be
    // enveloped-data; otherwise the sequence is parsed directly.
    if (seq.nextTag() == 0x06) { 
      ObjectID type = seq.readObjectID();
      if (!type.equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      derStream = seq.readContextSpecific().readSequence();    
    }else {
      derStream = seq;    
    }

    version = derStream.readInteger().intValue(); 
    
    if (derStream.nextIsContextSpecific()) {
      // An optional [0] here is OriginatorInfo; 16 is the SEQUENCE type given for the implicit
      // tag, and any other tag number is rejected.
      int tag = derStream.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " +  tag);
      }
      originatorInfo = new OriginatorInfo(derStream);
    }
    
    // Recipient infos are parsed with the provider in securityProvider, which may be null when none was given.
    RecipientInfo [] recipientInfos = RecipientInfo.parseRecipientInfos(derStream, securityProvider);
    
    this.recipientInfos = Util.getVector(recipientInfos);
    
    // if we have certificate info, try to fill the KeyAgreeRecipientInfos with 
    // originator certificate if present
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      for (int i = 0; i < recipientInfos.length; i++) {
        if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo keyAgreeInfo = (KeyAgreeRecipientInfo)recipientInfos[i];
          KeyIdentifier originatorId = keyAgreeInfo.getOriginator();
          if (originatorId != null) {
            // Identifier type 4 is skipped; other identifier types are resolved as certificate
            // identifiers.
            if (originatorId.getKeyIdType() == 4) {
              // do nothing
              // Cannot handle it by now.
            }else { // handle the other cases
              try {
                X509Certificate cert = originatorInfo.getCertificate((CertificateIdentifier)originatorId);
                    
                if (cert != null) {
                  keyAgreeInfo.setOriginatorPublicKey(cert.getPublicKey(), null);
                }
              }catch (Exception ex) {
                // A lookup failure for one recipient is ignored and the loop moves on, so a single
                // bad identifier does not abort decoding.
                continue;
              }
            }
          }
        }
      }
    }

    // The provider is set before parsing so the content info uses the same one as the recipient
    // infos.
    encryptedContentInfo = new EncryptedContentInfo();
    encryptedContentInfo.setSecurityProvider(securityProvider);
    encryptedContentInfo.parse(derStream);
    
    if (derStream.nextIsContextSpecific()) {
      try {
        // 17 is the SET type of the implicit [1] unprotectedAttrs; other tag numbers are rejected.
        int tag = derStream.readContextSpecific(17);
        if (tag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " +  tag);
        }
        unprotectedAttributes = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(derStream), attributeClass != null ? attributeClass : (attributeClass = loadClass("iaik.asn1.structures.Attribute")));
      }catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + 
                                      ex.getMessage());
      }
    }
  }
  
  /**
   * Decode an encoded EnvelopedData. In contrast to the default 
   * implementation in EnvelopedDataStream this implementation decodes the whole
   * body of the EncryptedContentInfo.
   * 
   * @param obj the ASN1Object the EnvelopedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // Re-encodes to DER and reuses the stream decoder; only IOException is converted here, so
      // other runtime errors propagate unchanged.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    }catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Create an EnvelopedData from the given recipient infos and encrypted 
   * content info.
   * 
   * @param recipients the list of recipients.
   * @param content the encrypted content info.
   */
  public EnvelopedData(RecipientInfo [] recipients, EncryptedContentInfo content) {
    this();
    setRecipientInfos(recipients);
    // The recipients are stored before the content, and keysPending stays false, so no key wrapping happens
    // on encoding; the given infos must already carry wrapped keys.
    encryptedContentInfo = content;
  }

  /**
   * Create an EnvelopedData of content type data for the given content.
   * 
   * @param content The content to encrypt. Never <code>null</code>.
   * @param contentEncryptionAlgorithm The content encryption algorithm. Never 
   * <code>null</code>.
   * @param keyLength the length of the key in bits.
   * @exception NoSuchAlgorithmException if the algorithm given by the 
   * object identifier is not supported by a supplied security provider.
   */
  public EnvelopedData(byte [] content, AlgorithmID contentEncryptionAlgorithm, int keyLength) 
    throws NoSuchAlgorithmException 
  {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithm, keyLength);
  }
  
  /**
   * Create an EnvelopedData of content type data for the given content.
   * 
   * @param content The content to encrypt. Never <code>null</code>.
   * @param contentEncryptionAlgorithm The content encryption algorithm. Never 
   * <code>null</code>.
   * @exception NoSuchAlgorithmException if the algorithm given by the 
   * object identifier is not supported by a supplied security provider.
   */
  public EnvelopedData(byte [] content, AlgorithmID contentEncryptionAlgorithm) 
    throws NoSuchAlgorithmException 
  {
    // -1 leaves the key length to the algorithm default chosen by setupCipher.
    this(ObjectID.cms_data, content, contentEncryptionAlgorithm, -1);
  }
  
  /**
   * Create an EnvelopedData by reading the data from the InputStream.
   * 
   * @param inStream the input stream the EnvelopedData is read from.
   * @param provider the security provider to use.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   * @exception IOException if an error occurs while reading from the 
   * input stream.
   */
  public EnvelopedData(InputStream inStream, SecurityProvider provider) 
    throws IOException, CMSParsingException
  {
    this();
    securityProvider = provider;
    decode(inStream);
  }
  
  /**
   * Create an EnvelopedData by reading the data from the InputStream.
   * 
   * @param inStream the input stream the EnvelopedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   * @exception IOException if an error occurs while reading from the 
   * input stream.
   */
  public EnvelopedData(InputStream inStream) 
    throws IOException, CMSParsingException
  {
    this(inStream, null);
  }
  
  /**
   * Create an EnvelopedData for the given content and set up the content 
   * encryption cipher.
   * 
   * @param contentType the content type of the enveloped data.
   * @param content The content to encrypt. Never <code>null</code>.
   * @param contentEncryptionAlgorithm The content encryption algorithm. Never 
   * <code>null</code>.
   * @param keyLength the length of the key in bits.
   * @param provider the security provider to use for encryption.
   * @exception NoSuchAlgorithmException if the algorithm given by the 
   * object identifier is not supported by a supplied security provider.
   */
  public EnvelopedData(
    ObjectID contentType,
    byte [] content, 
    AlgorithmID contentEncryptionAlgorithm,
    int keyLength,
    SecurityProvider provider
  ) throws NoSuchAlgorithmException 
  {
    this();
    securityProvider = provider;
    encryptedContentInfo = new EncryptedContentInfo(contentType, content);
    encryptedContentInfo.setSecurityProvider(securityProvider);
    // The generated content-encryption key is kept in contentKey and keysPending is set so toASN1Object wraps it for
    // each recipient on first encoding.
    contentKey = encryptedContentInfo.setupCipher(contentEncryptionAlgorithm, keyLength);
    keysPending = true;
  }

  /**
   * Create an EnvelopedData for the given content and set up the content 
   * encryption cipher.
   * 
   * @param contentType the content type of the enveloped data.
   * @param content The content to encrypt. Never <code>null</code>.
   * @param contentEncryptionAlgorithm The content encryption algorithm. Never 
   * <code>null</code>.
   * @param keyLength the length of the key in bits.
   * @exception NoSuchAlgorithmException if the algorithm given by the 
   * object identifier is not supported by a supplied security provider.
   */
  public EnvelopedData(
    ObjectID contentType,
    byte [] content, 
    AlgorithmID contentEncryptionAlgorithm,
    int keyLength
  ) throws NoSuchAlgorithmException 
  {
    this(contentType, content, contentEncryptionAlgorithm, keyLength, null);
  }
  
  /**
   * Create an EnvelopedData for the given content and set up the content 
   * encryption cipher.
   * 
   * @param contentType the content type of the enveloped data.
   * @param content The content to encrypt. Never <code>null</code>.
   * @param contentEncryptionAlgorithm The content encryption algorithm. Never 
   * <code>null</code>.
   * @exception NoSuchAlgorithmException if the algorithm given by the 
   * object identifier is not supported by a supplied security provider.
   */
  public EnvelopedData(
    ObjectID contentType,
    byte [] content, 
    AlgorithmID contentEncryptionAlgorithm
  ) throws NoSuchAlgorithmException 
  {
    this(contentType, content, contentEncryptionAlgorithm, -1);
  }
  
  /**
   * Create an EnvelopedData by reading the data from the ASN1Object.
   * 
   * @param obj the ASN1Object the EnvelopedData is read from.
   * @param provider the security provider to use.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   */
  public EnvelopedData(ASN1Object obj, SecurityProvider provider) 
    throws CMSParsingException 
  {
    this();
    securityProvider = provider;
    decode(obj);
  }
  
  /**
   * Create an EnvelopedData by reading the data from the ASN1Object.
   * 
   * @param obj the ASN1Object the EnvelopedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EnvelopedData or the EnvelopedData is not in the right format.
   */
  public EnvelopedData(ASN1Object obj) throws CMSParsingException {
    this(obj, null);
  }
 
  /**
   * Create an EnvelopedData, initializing the block size.
   */
  protected EnvelopedData() {
    // -1 replaces the streaming default block size, so in-memory EnvelopedData encodes with
    // definite lengths unless a block size is given.
    super.blockSize = -1;
  }

}
