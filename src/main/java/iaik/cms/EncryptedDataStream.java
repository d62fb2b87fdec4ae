package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import javax.crypto.spec.PBEParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents the Cryptographic Message Syntax EncryptedData type. 
 * EncryptedDataStream does not decode the actual content of the
 * EncryptedData from the underlying InputStream, i.e., it only decodes
 * the header. The unprotected attributes, if any, are read once the
 * content of the {@link EncryptedContentInfoStream} has been read completely.
 */
public class EncryptedDataStream implements EOFListener, ContentStream {
  
  /**
   * Cached Class instance of javax.crypto.spec.PBEParameterSpec.
   */
  static Class pbeParameterSpecClass;
  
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
   * The version of the content.
   */
  protected int version = 0;
  
  /**
   * The DerInputStream from which the unprotected attributes are to be 
   * read after the inner stream has been processed completely.
   */
  private DerInputStream derStream;
  
  /**
   * The SecurityProvider to use.
   */
  protected SecurityProvider securityProvider;
  /**
   * The value of the EncryptedData unprotectedAttributes field.
   */
  protected Attribute[] unprotectedAttributes;
  /**
   * The EncryptedContent.
   */
  protected EncryptedContentInfoStream encryptedContentInfo;
  
  /**
   * The block size to use if none is specified.
   */
  protected int blockSize;
  
  /**
   * The field refers to itself inside its own initializer, where it still holds the default false,
   * so debug is always false.
   */
  private static boolean debug =
    DebugCMS.getDebugMode() && EncryptedDataStream.debug;
  
  /**
   * Create a DER encoding of this EncryptedData and write it to the
   * OutputStream.
   * @param outStream the OutputStream to write to.
   * @param blockSize the block size to insert in the encoding.
   * @exception IOException if an error occurs while creating the DER encoding.
   */
  public void writeTo(OutputStream outStream, int blockSize) 
    throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outStream);
    }catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /**
   * Create a DER encoding of this EncryptedData and write it to the
   * OutputStream.
   * @param outStream the OutputStream to write to.
   * @exception IOException if an error occurs while creating the DER encoding.
   */
  public void writeTo(OutputStream outStream) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), outStream);
    }catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
 
  /**
   * Get the string representation of the EncryptedData.
   * @param shortForm toggle between a short or long textual representation.
   * @return a textual representation of the EncryptedData.
   */
  public String toString(boolean shortForm) {
    StringBuffer tmp = new StringBuffer();
    tmp.append("Version: " + version + "\n");
    tmp.append("EncryptedContentInfo: {\n");
    if (encryptedContentInfo != null) {
      Utils.printIndented(encryptedContentInfo.toString(), true, tmp);
    }
    tmp.append("\n}\n");
    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      tmp.append("Unprotected Attributes: {\n");
      for (int i = 0; i < unprotectedAttributes.length; i++) {
        Utils.printIndented(unprotectedAttributes[i].toString(), false, tmp);
      }
      tmp.append("\n}\n");
    }
    return tmp.toString();
  }
  
  /**
   * Get the string representation of the EncryptedData.
   * @return a textual representation of the EncryptedData.
   */
  public String toString() {
    return toString(false);
  }
  
  /**
   * Create an ASN1Object representation of the EncryptedData stored in this 
   * object. This method does not encrypt the content but returns an 
   * InputStream that encrypts the content on reading.
   * 
   * @param blockSize the block size to insert in the ASN1Object. If this 
   * parameter is less than or equal 0 the block size specified when creating
   * an EncryptedDataStream is used.
   * @return the ASN1Object representation of the EncryptedData stored in this 
   * object.
   * @exception CMSException if an error occurred encoding the EncryptedData.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or negative means "use the instance default"; toASN1Object() passes -1 to get exactly
    // this.
    if (blockSize <= 0) {
      blockSize = this.blockSize;
    }
    encryptedContentInfo.setBlockSize(blockSize);
    
    // Always the constructed (indefinite-length) form here, independent of the block size, so the
    // content can be streamed while encoding.
    ConstructedType encryptedCI = new SEQUENCE(true);
    encryptedCI.addComponent(new INTEGER(version));    
    encryptedCI.addComponent(encryptedContentInfo.toASN1Object());    
    // we need to cast to ASN1Type to ensure that we call the right method
    try { 
      // Null and empty arrays both leave out the [1] field entirely.
      if ((unprotectedAttributes != null) && (unprotectedAttributes.length > 0)) {
        ASN1Object set = ASN.createSetOf((ASN1Type[])unprotectedAttributes);
        encryptedCI.addComponent(new CON_SPEC(1, set, true));
      } 
    }catch (CodingException ex) {
      throw new CMSException("Error encoding unprotetced attributes: " + 
                             ex.getMessage());
    }
    
    return encryptedCI;
  }
  
  /**
   * Create an ASN1Object representation of the EncryptedData stored in this 
   * object. This method does not encrypt the content.
   * @return the ASN1Object representation of the EncryptedData stored in this 
   * object.
   * @exception CMSException if an error occurred encoding the EncryptedData.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }
  
  /**
   * Setup the cipher object to be used for this EncryptedData.
   * The algorithm and its PBE parameters are taken from the content 
   * encryption algorithm of the EncryptedContentInfo.
   * 
   * @param password the password used to derive the secret key.
   * 
   * @exception InvalidKeyException if the PBE key could not be created or 
   * the cipher could not be initialized with it.
   * @exception InvalidParameterSpecException if the algorithm parameters 
   * cannot be converted into a PBEParameterSpec.
   * @exception InvalidAlgorithmParameterException if the security provider
   * could not create the algorithm parameters.
   * @exception NoSuchAlgorithmException if the specified algorithm is not 
   * available.
   */
  public void setupCipher(char[] password) 
    throws InvalidKeyException, InvalidParameterSpecException, 
           InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // The instance provider wins; otherwise the global default provider is used, and the same
    // choice is made in every setup method.
    SecurityProvider securityProvider = 
      (this.securityProvider == null) ? 
        SecurityProvider.getSecurityProvider() : this.securityProvider
      ;

    AlgorithmID algorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
    // Decryption path: salt and iteration count are taken from the parameters already carried by
    // the content encryption AlgorithmID, so decode must have run first.
    AlgorithmParameterSpec paramSpec = 
      securityProvider.getAlgorithmParameters(algorithm, "PBE").
        getParameterSpec((pbeParameterSpecClass != null ? pbeParameterSpecClass : (pbeParameterSpecClass = loadClass("javax.crypto.spec.PBEParameterSpec"))));
    // Any failure creating the key or initializing the cipher is reported as InvalidKeyException,
    // losing the original exception type.
    try {
      Key key = securityProvider.getPBEKey(password, algorithm);
      encryptedContentInfo.setupCipher(key, paramSpec);
    }catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + 
                                           ex.getMessage());
    }
  }
  
  /**
   * Setup the cipher object to be used for encryption of this EncryptedData.
   * The parameter <code>type</code> is an AlgorithmID representing the 
   * encryption algorithm, e.g. PBEWithSHAAnd40BitRC2_CBC or PBEWithMD5AndDES_CBC.
   * The algorithm parameters to be used are determined from the supplied
   * parameters.
   * 
   * @param type the AlgorithmID representing the used algorithm, i.e.
   * PBEWithMD5AndDES_CBC.
   * @param password the password used to derive the secret key.
   * @param iterations the iteration count to be used for the key 
   * derivation.
   * @exception InvalidKeyException if the parameters or the PBE key could 
   * not be created or the cipher could not be initialized with them.
   * @exception NoSuchAlgorithmException if the specified algorithm is not 
   * available.
   */
  public void setupCipher(AlgorithmID type, char[] password, int iterations) 
    throws InvalidKeyException, NoSuchAlgorithmException
  { 
    SecurityProvider securityProvider = 
        (this.securityProvider == null) ? 
            SecurityProvider.getSecurityProvider() : this.securityProvider
    ;
    
    try {
      // Parameters are created before the key so that the fresh salt and iteration count are
      // already written into type when the content info records the algorithm.
      AlgorithmParameterSpec paramSpec = createParameterSpec(type, iterations);
      Key key = securityProvider.getPBEKey(password, type);
      encryptedContentInfo.setupCipher(type, key, paramSpec);
    }catch (Exception ex) {
      throw new InvalidKeyException("Error creating PBE key: " + 
                                           ex.getMessage());
    }
  }
  
  /**
   * Setup the cipher object to be used for encryption of this EncryptedData,
   * using an iteration count of 2000.
   * The parameter <code>type</code> is an AlgorithmID representing the 
   * encryption algorithm, e.g. PBEWithSHAAnd40BitRC2_CBC or PBEWithMD5AndDES_CBC.
   * 
   * @param type the AlgorithmID representing the used algorithm, i.e.
   * PBEWithMD5AndDES_CBC.
   * @param password the password used to derive the secret key.
   * @exception InvalidKeyException if the parameters or the PBE key could 
   * not be created or the cipher could not be initialized with them.
   * @exception NoSuchAlgorithmException if the specified algorithm is not 
   * available.
   */
  public void setupCipher(AlgorithmID type, char[] password) 
    throws InvalidKeyException, NoSuchAlgorithmException
  { 
    setupCipher(type, password, 2000);
  }
  
  /**
   * Create a PBEParameterSpec with a random 8 byte salt and set the
   * corresponding parameters on the given AlgorithmID.
   * @param type the AlgorithmID to create the parameter spec for.
   * @param iterations the iteration count to use.
   * @return the created PBEParameterSpec.
   */
  AlgorithmParameterSpec createParameterSpec(AlgorithmID type, int iterations) 
    throws InvalidParameterSpecException, InvalidAlgorithmParameterException, 
           NoSuchAlgorithmException
  {
    SecurityProvider securityProvider = 
      (this.securityProvider == null) ? 
        SecurityProvider.getSecurityProvider() : this.securityProvider
      ;
      
    SecureRandom random = securityProvider.getSecureRandom();
    // A fresh 8-byte random salt is drawn on every call, so two encryptions with the same password
    // yield different keys.
    byte [] salt = new byte[8];
    
    random.nextBytes(salt);

    AlgorithmParameterSpec paramSpec = 
      new PBEParameterSpec(salt, iterations);
    
    // The parameters are stored as SEQUENCE { OCTET STRING salt, INTEGER iterations }, the same
    // values as the returned spec, so a reader can rebuild the key; type is modified in place.
    ConstructedType parameters = new SEQUENCE();
    parameters.addComponent(new OCTET_STRING(salt));
    parameters.addComponent(new INTEGER(BigInteger.valueOf(iterations)));
    type.setParameter(parameters);
    
    return paramSpec;
  }
  
  /**
   * Set the unprotected attributes of this EncryptedData.
   * 
   * @param attributes the attributes to use as unprotected attributes.
   */
  public void setUnprotectedAttributes(Attribute[] attributes) {
    // Version follows the presence of attributes: 2 when any array is set, even an empty one, and
    // 0 for null.
    unprotectedAttributes = attributes;
    if (unprotectedAttributes != null) {
      version = 2;
    }else {
      version = 0;
    }
  }

  /**
   * Set the security provider used for cryptographic operations.
   * @param provider the security provider to use.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
    // The provider is passed on only if the content info has none yet, so a provider set directly
    // on it is kept.
    if ((encryptedContentInfo != null) && (encryptedContentInfo.getSecurityProvider() == null)) {
      encryptedContentInfo.setSecurityProvider(provider);
    }
  }
  
  /**
   * If you create an EncryptedDataStream via the EncryptedDataStream(EncryptedContentInfoStream)
   * constructor you need to call this method to set the InputStream to be read to obtain
   * the content.
   * @param inStream the InputStream to read the content from.
   */
  public void setInputStream(InputStream inStream) {
    // Without a content info there is nothing to feed, so a NullPointerException with an
    // explanatory message is thrown instead of failing inside.
    if (encryptedContentInfo == null) {
      throw new NullPointerException("Cannot set content input " +
                                     "stream. Internal " +
                                     "EncryptedContentInfo " +
                                     "not initialized!");
    }
    encryptedContentInfo.setInputStream(inStream);
  }
  
  /**
   * Set the blocksize to use.
   * @param blockSize the block size to use .
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }
  
  /**
   * This method is called if the EndOfFile of the EncryptedContent is
   * reached. It reads the unprotected attributes, if any.
   */
  public void notifyEOF() throws IOException {
    // Called only after the content stream has hit its end, so derStream sits right after the
    // EncryptedContentInfo; absent attributes leave the field unchanged.
    if (derStream.nextIsContextSpecific()) {
      try {
        // 17 is the SET type expected inside the implicit tag; any tag number other than 1 is
        // rejected as a malformed attributes field.
        int tag = derStream.readContextSpecific(17);
        if (tag != 1) {
          throw new IOException("Error parsing unprotected " +
                                "attributes. Invalid tag: " + tag);
        }
        unprotectedAttributes = 
          (Attribute[])ASN.parseSequenceOf(DerCoder.decode(derStream), attributeClass != null ? attributeClass : (attributeClass = loadClass("iaik.asn1.structures.Attribute")));
      }catch (CodingException ex) {
        throw new IOException("Error parsing unprotected " +
                              "attributes: " + ex.getMessage());
      }
    }
  }
  
  /**
   * Get the version of this EncryptedData.
   * @return the version of this EncryptedData
   */
  public int getVersion() {
    return version;
  }
  
  /**
   * Get this EncryptedData's unprotected attributes. If there are no 
   * unprotected attributes an empty array is returned.
   * 
   * @return this EncryptedData's unprotected attributes, never null.
   */
  public Attribute[] getUnprotectedAttributes() {
    // A null field is replaced by a shared empty array, so later calls return the same instance
    // and the field is no longer null.
    if (unprotectedAttributes == null) {
      unprotectedAttributes = new Attribute[0];
    }
    return unprotectedAttributes;
  }
  
  /**
   * Get the unprotected attribute with the given object ID.
   * 
   * @param oid the object ID of the attribute to get.
   * @return the unprotected attribute with the given object ID or null, if 
   * there is no such attribute.
   */
  public Attribute getUnprotectedAttribute(ObjectID oid) {
    Attribute result = null;
    if (unprotectedAttributes != null) {
      for (int i = 0; i < unprotectedAttributes.length; i++) {
        // Returns the first attribute of the given type; later duplicates are never returned.
        if (unprotectedAttributes[i].getType().equals(oid))  {
          result = unprotectedAttributes[i];
          break;
        }
      }
    }
    return result;
  }

  /**
   * Get the security provider used for cryptographic operations. If no 
   * security provider has been set <code>null</code> is returned.
   * @return the security provider to use. If no security provider has been
   * set <code>null</code> is returned.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }
  
  /**
   * Get the InputStream of the EncryptedContentInfo.
   * 
   * @return the InputStream of the EncryptedContentInfo.
   */
  public InputStream getInputStream() {
    // For a decoded stream this is the NotifyEOF wrapper, so reading it to the end also loads the
    // unprotected attributes.
    return encryptedContentInfo.getInputStream();
  }
  
  /**
   * Return the EncryptedContentInfo.
   * 
   * @return the EncryptedContentInfo.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /**
   * Get the content type of this object.
   * 
   * @return <code>ObjectID.cms_encryptedData</code>
   */
  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }
  
  /**
   * Return the block size to use, 2048 default, or the value that was set by 
   * setBlockSize.
   * @return the block size to use.
   */
  public int getBlockSize() {
    return blockSize;
  }
  
  /**
   * Decode an encoded EncryptedDataStream. Only the header is decoded; the
   * unprotected attributes are read when the end of the encrypted content 
   * is reached.
   * 
   * @param inStream the input stream the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
   * @exception IOException if an error occurs while reading the 
   * EncryptedDataStream.
   */
  public void decode(InputStream inStream) 
    throws CMSParsingException, IOException
  {
    if (!(inStream instanceof DerInputStream)) {
      inStream = new DerInputStream(inStream);
    }
    DerInputStream seq = ((DerInputStream)inStream).readSequence();
    // check, if we hava a content info
    if (seq.nextTag() == 0x06) { 
      ObjectID type = seq.readObjectID();
      if (!type.equals(ObjectID.cms_encryptedData)) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      // derStream is kept as a field because notifyEOF continues reading the trailing [1]
      // attributes from it later.
      derStream = seq.readContextSpecific().readSequence();    
    }else {
      derStream = seq;    
    }

    version = derStream.readInteger().intValue(); 
   
    encryptedContentInfo = new EncryptedContentInfoStream(derStream);
    // The content stream is wrapped so that reaching its end calls notifyEOF, which reads the
    // unprotected attributes that follow the content in the same DER stream; they are not
    // available until the content has been read to the end.
    encryptedContentInfo.contentStream = new NotifyEOFInputStream(encryptedContentInfo.contentStream);
    ((NotifyEOFInputStream)encryptedContentInfo.contentStream).addEOFListener(this);
  }
  
  /**
   * Create an EncryptedDataStream of content type data to read the
   * data from the InputStream.
   * 
   * @param inStream the InputStream from which the content is read.
   * @param blockSize the block size to use.
   */
  public EncryptedDataStream(InputStream inStream, int blockSize) {
    this(ObjectID.cms_data, inStream, blockSize);
  }
  
  /**
   * Create an EncryptedDataStream by reading the data from the InputStream.
   * 
   * @param inStream the input stream the EncryptedData is read from.
   * @exception CMSParsingException if the ContentInfo does not contain an 
   * EncryptedData or the EncryptedData is not in the right format.
   * @exception IOException if an error occurs while reading from the 
   * input stream.
   */
  public EncryptedDataStream(InputStream inStream) 
    throws CMSParsingException, IOException
  {
    this();
    decode(inStream);
  }
  
  /**
   * Create an EncryptedDataStream from an EncryptedContentInfoStream object.
   * 
   * @param contentInfo the EncryptedContentInfoStream to use.
   */
  public EncryptedDataStream(EncryptedContentInfoStream contentInfo) {
    this();
    encryptedContentInfo = contentInfo;
  }
  
  /**
   * Create an EncryptedDataStream from the data supplied by the InputStream 
   * with a block size of <code>blockSize</code>.
   * 
   * @param contentType the content type to use in the EncryptedContentInfo.
   * @param inStream the InputStream from which the content is read.
   * @param blockSize the block size to use.
   */
  public EncryptedDataStream(ObjectID contentType, InputStream inStream, int blockSize) {
    this();
    // The block size is set both on the content info and on this object, so toASN1Object(-1) later
    // reuses the same value.
    encryptedContentInfo = new EncryptedContentInfoStream(contentType, inStream);
    encryptedContentInfo.setBlockSize(blockSize);
    this.blockSize = blockSize;
  }
  
  /**
   * Create an EncryptedDataStream with a block size of 2048.
   */
  protected EncryptedDataStream() {
    // Streaming default of 2048; subclasses that keep the whole content in memory overwrite it
    // with -1.
    blockSize = 2048;
  }

}
