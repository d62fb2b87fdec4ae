package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the Cryptographic Message Syntax EncryptedData type. 
 * It inherits most of its functionality from {@link EncryptedDataStream}.
 */
public class EncryptedData extends EncryptedDataStream implements Content {
  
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
   * Create an ASN1Object representation of the EncryptedData stored in this 
   * object.
   * 
   * @param blockSize the block size to insert in the ASN1Object. If this 
   * parameter is less than or equal 0 the block size specified when creating
   * this EncryptedData is used.
   * @return the ASN1Object representation of the EncryptedData stored in this 
   * object.
   * @exception CMSException if an error occurred encoding the EncryptedData.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      blockSize = this.blockSize;
    }
    // The resolved block size is pushed into the content info before it is encoded, so its
    // encrypted content uses the same chunking as the outer sequence.
    encryptedContentInfo.setBlockSize(blockSize);
    
    // A positive block size selects the constructed (indefinite-length) form; with the default -1
    // set by the protected constructor the sequence is encoded as a plain definite-length
    // SEQUENCE.
    ConstructedType encryptedCI = new SEQUENCE(blockSize > 0);
    encryptedCI.addComponent(new INTEGER(version));    
    encryptedCI.addComponent(encryptedContentInfo.toASN1Object());    
    // we need to cast to ASN1Type to ensure that we call the right method
    try { 
      // An empty attribute array is treated like null: the [1] field is omitted rather than
      // written as an empty SET.
      if ((unprotectedAttributes != null) && (unprotectedAttributes.length > 0)) {
        ASN1Object set = ASN.createSetOf((ASN1Type[])unprotectedAttributes);
        encryptedCI.addComponent(new CON_SPEC(1, set, true));
      } 
    }catch (Exception ex) {
      throw new CMSException("Error encoding unprotected attributes: " + 
                             ex.getMessage());
    }
    
    return encryptedCI;
  }
  
  /**
   * This method is not supported because the content of an EncryptedData is 
   * contained in the EncryptedContent and set using the constructors or 
   * decode methods. Calling this method results in a RuntimeException.
   * @param inStream source for content.
   */
  public void setInputStream(InputStream inStream) {
    // Content is fixed at construction or decode time, so replacing the input stream is refused.
    throw new RuntimeException("Method not supported!");
  }
  
  /**
   * Get the DER-encoding of the EncryptedData object. This is equivalent to 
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
    // The cast holds for instances built by the constructors or decode here, which always store an
    // EncryptedContentInfo; the EncryptedContentInfoStream constructor path must not be used with
    // this class.
    return ((EncryptedContentInfo)encryptedContentInfo).getContent();
  }
  
  /**
   * Decode an encoded EncryptedData. In contrast to the default implementation 
   * in EncryptedDataStream this implementation decodes the whole body of the 
   * EncryptedContentInfo.
   * 
   * @param inStream the input stream the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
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
    
    // check, if we hava a content info
    if (seq.nextTag() == 0x06) { 
      ObjectID type = seq.readObjectID();
      // A bare EncryptedData sequence starts with the INTEGER version, so a leading OBJECT
      // IDENTIFIER means a ContentInfo wrapper; its type must match before the [0] explicit
      // content is unwrapped.
      if (!type.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      derStream = seq.readContextSpecific().readSequence();    
    }else {
      derStream = seq;    
    }

    version = derStream.readInteger().intValue(); 
   
    encryptedContentInfo = new EncryptedContentInfo();
    // Unlike the streaming decode, the whole EncryptedContentInfo body is parsed here, so the
    // encrypted bytes are held in memory and derStream is positioned at the optional [1]
    // attributes afterwards.
    encryptedContentInfo.parse(derStream);
    
    if (derStream.nextIsContextSpecific()) {
      try {
        // The argument 17 (SET) is handed on as the expected inner type of the implicitly tagged
        // field; only tag number 1 (unprotectedAttrs) is accepted, any other context tag is
        // rejected.
        int tag = derStream.readContextSpecific(17);
        if (tag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected " +
                                               "attributes: " + tag);
        }
        // The Attribute class is looked up once and cached in a static field; a missing class
        // surfaces as NoClassDefFoundError from loadClass.
        unprotectedAttributes = 
          (Attribute[])ASN.parseSequenceOf(DerCoder.decode(derStream), attributeClass != null ? attributeClass : (attributeClass = loadClass("iaik.asn1.structures.Attribute")));
      }catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected " +
                                             "attributes: " + ex.getMessage());
      }
    }
  }
  
  /**
   * Decode an encoded EncryptedData. In contrast to the default implementation 
   * in EncryptedDataStream this implementation decodes the whole body of the 
   * EncryptedContentInfo.
   * 
   * @param obj the ASN1Object the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The object is re-encoded to DER and parsed by the stream decoder, so both decode paths
      // share one parser; any failure, including I/O, becomes a CMSParsingException.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    }catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Create an EncryptedData of content type data for the given content.
   * 
   * @param content content to encrypt.
   */
  public EncryptedData(byte [] content) {
    this(ObjectID.cms_data, content);
  }
  
  /**
   * Create an EncryptedData by reading the data from the InputStream.
   * 
   * @param inStream the input stream the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
   * @exception IOException if an error occurs while reading from the 
   * input stream.
   */
  public EncryptedData(InputStream inStream) 
    throws CMSParsingException, IOException
  {
    this();
    decode(inStream);
  }
  
  /**
   * Create an EncryptedData from an EncryptedContentInfo object.
   * 
   * @param contentInfo the EncryptedContentInfo to use.
   */
  public EncryptedData(EncryptedContentInfo contentInfo) {
    // this() runs first so blockSize is set to -1 before the content info is attached.
    this();
    encryptedContentInfo = contentInfo;
  }
  
  /**
   * Create an EncryptedData for the given content type and content.
   * 
   * @param contentType the content type to use in the EncryptedContentInfo.
   * @param content the content to use in the EncryptedContentInfo.
   */
  public EncryptedData(ObjectID contentType, byte[] content) {
    this();
    encryptedContentInfo = new EncryptedContentInfo(contentType, content);
  }
  
  /**
   * Create an EncryptedData by reading the data from the ASN1Object.
   * 
   * @param obj the ASN1Object the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
   */
  public EncryptedData(ASN1Object obj) throws CMSParsingException {
    this();
    decode(obj);
  }

  /**
   * Create an EncryptedData, initializing the block size.
   */
  protected EncryptedData() {
    // -1 overrides the streaming default of 2048, so by default toASN1Object produces a
    // definite-length encoding.
    blockSize = -1;
  }

}
