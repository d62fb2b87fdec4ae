package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a CMS EncryptedContentInfo.
 * <PRE>
 *   EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] EXPLICIT OCTET STRING OPTIONAL
 *   }
 *
 * </PRE>
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  private byte[] content;

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Methods /////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentType: " + super.contentType.getName() + "\n");
    buffer.append("ContentEncryptionAlgorithm: " + super.contentEncryptionAlgorithm + "\n");
    buffer.append("Content: ");
    if (content != null) {
      buffer.append(content.length + " bytes");
    }
    return buffer.toString();
  }

  /**
   * Get this object's ASN.1 defined type.
   * @return ASN1Object This object's ASN.1 defined type's ASN.1 object.
   * @exception CMSException When something goes wrong.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (super.contentEncryptionAlgorithm == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    ConstructedType encryptedContentInfo;
    if (blockSize > 0) {
      encryptedContentInfo = new SEQUENCE(true);
    }
    else {
      encryptedContentInfo = new SEQUENCE(false);
    }
    // contentType
    encryptedContentInfo.addComponent(super.contentType);
    // contentEncryptionAlgorithm
    encryptedContentInfo.addComponent(super.contentEncryptionAlgorithm.toASN1Object());

    // An empty array is treated like no content, so the optional encryptedContent field is
    // omitted.
    if ((content != null) && (content.length > 0)) {
      OCTET_STRING encryptedData = null;
      if (blockSize > 0){
        // Chunked output goes through a stream over the array so the same blockSize splitting as
        // for streams applies.
        encryptedData = new OCTET_STRING(new ByteArrayInputStream(content), blockSize);
      }
      else {
        encryptedData = new OCTET_STRING(content);
      }
      // Unlike EncapsulatedContentInfo, the [0] tag here is created with the implicit flag,
      // replacing the OCTET STRING tag.
      ASN1Object encryptedDataTag = new CON_SPEC(0, encryptedData, true);
      encryptedContentInfo.addComponent(encryptedDataTag);
    }

    return encryptedContentInfo;

  }

  /**
   * Setup the cipher for decryption.
   * @param secretKey The content encryption key for decryption.
   * @param algorithmParameterSpec The contentEncryptionAlgorithm parameters for decryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public void setupCipher(Key secretKey,
                          AlgorithmParameterSpec algorithmParameterSpec
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(secretKey, algorithmParameterSpec);

    // cipher the content
    if (content != null) {
      try {
        // The cast holds because setupCipher in the base class picks a byte-array engine whenever
        // this is an EncryptedContentInfo. The stored content is replaced in place by its plain
        // text, so calling setupCipher twice would run the cipher over it again.
        content = ((ByteArrayCipherEngine)cipherEngine).cipher(content);
      } catch (CMSCryptoException cEx) {
        // Cipher failures are reported as parameter errors so the method keeps the checked
        // exceptions of the base signature.
        throw new InvalidAlgorithmParameterException(cEx.getMessage());
      } // try
    } // if

  }

  /**
   * Setup the cipher for decryption.
   * @param secretKey The content encryption key for decryption.
   * @param algorithmParameters The contentEncryptionAlgorithm parameters for decryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public void setupCipher(Key secretKey,
                          AlgorithmParameters algorithmParameters
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(secretKey, algorithmParameters);

    if (content != null) {
      try {
        content = ((ByteArrayCipherEngine)cipherEngine).cipher(content);
      } catch (CMSCryptoException cEx) {
        throw new InvalidAlgorithmParameterException(cEx.getMessage());
      } // try
    }
  }

  /**
   * Setup the cipher for encryption.
   * @param contentEncryptionAlgorithm AlgorithmId The contentEncryptionAlgorithm which shall
   * be used for encryption.
   * @param secretKey The content encryption key for encryption.
   * @param algorithmParameterSpec The contentEncryptionAlgorithm parameters for encryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm,
                          Key secretKey,
                          AlgorithmParameterSpec algorithmParameterSpec
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(contentEncryptionAlgorithm, secretKey, algorithmParameterSpec);

    if ((cipherEngine != null) && (content != null)) {
      try {
        // For encryption the content becomes the cipher text here, before encoding; toASN1Object
        // does not encrypt again.
        content = ((ByteArrayCipherEngine)cipherEngine).cipher(content);
      } catch (CMSCryptoException cEx) {
        throw new InvalidAlgorithmParameterException(cEx.getMessage());
      } // try
    } // if
  }


  /**
   * Setup the cipher for encryption.
   * @param contentEncryptionAlgorithm AlgorithmId The contentEncryptionAlgorithm which shall
   * be used for encryption.
   * @param secretKey The content encryption key for encryption.
   * @param algorithmParameters The contentEncryptionAlgorithm parameters for encryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm,
                          Key secretKey,
                          AlgorithmParameters algorithmParameters
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(contentEncryptionAlgorithm, secretKey, algorithmParameters);

    if ((cipherEngine != null) && (content != null)) {

      try {
        content = ((ByteArrayCipherEngine)cipherEngine).cipher(content);
      } catch (CMSCryptoException cEx) {
        throw new InvalidAlgorithmParameterException(cEx.getMessage());
      } // try
    } // if
  }

  /**
   * Not supported; always throws a RuntimeException.
   *
   * @param input InputStream containing the content.
   *
   */
  public void setInputStream(InputStream input) {
    // Content of this class is held as bytes, so replacing it with a stream is refused.
    throw new RuntimeException("Method not supported!");
  } // setInputStream(...)


  /**
   * Does this EncryptedContentInfo contain content?
   * @return <i>true</i> if it has content; <i>false</i> otherwise.
   */
  public boolean hasContent() {
    if (content == null) {
      return false;
    } // if
    return true;
  }

  /**
   * Return an InputStream from which the content data can be read.
   * @return InputStream.
   */
  public InputStream getInputStream() {
    byte[] c;
    if ((c = getContent()) != null) {
      // Unlike the base class, the stream returns the stored bytes as they are, with no cipher
      // applied on read.
      return new ByteArrayInputStream(c);
    } // if
    return null;
  }

  /**
   * Get the encoded bytes(DER).
   *
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DerCoder.encodeTo(toASN1Object(), baos);
      return baos.toByteArray();
    } catch (IOException ioEx) {
      throw new CMSException(ioEx.getMessage());
    }
  }

  /**
   * Return the content.
   * @return the content.
   */
  public byte[] getContent() {
    return content;
  } // getContent()


  /**
   * The octets are drained fully into memory so that setupCipher can decrypt them as one array.
   */
  protected void parse(InputStream asn1Stream) throws CMSParsingException, IOException {
    super.parse(asn1Stream);
    if (contentStream != null) {
      ByteArrayOutputStream cipherContent = new ByteArrayOutputStream();
      Utils.copyStream(contentStream, cipherContent, null);
      content = cipherContent.toByteArray();
    }
  }

  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    if (asn1Object == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }
    byte[] encoded;
    try {
      // A null encoding is treated as a parse error rather than passed on to the stream parser.
      if ((encoded = DerCoder.encode(asn1Object)) == null) {
        throw new CMSParsingException("Error parsing ASN.1 object!");
      }
      parse(new ByteArrayInputStream(encoded));
    }
    catch (IOException ioEx) {
      throw new CMSParsingException(ioEx.getMessage());
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Constructors ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Constructor used for decoding an EncryptedContent.
   * @param asn1Stream the DER encoded EncryptedContent.
   * @exception CMSParsingException If an unknown content type is supplied as parameter.
   * @exception IOException If reading from the stream fails.
   */
  public EncryptedContentInfo(InputStream asn1Stream) throws CMSParsingException, IOException {
    this();
    parse(asn1Stream);
  }

  /**
   * Constructor used for encoding an EncryptedContent.
   * @param contentType ObjectID Content's identifier.
   * @param content byte[] The content; a copy of it is stored.
   */
  public EncryptedContentInfo(ObjectID contentType, byte[] content) {
    this();
    // A copy is stored so that encrypting in place never alters the caller's array; a null content
    // throws here.
    this.content = content.clone();
    super.contentType = contentType;
  }

  /**
   * Constructor used for encoding an EncryptedContent.
   * @param contentType ObjectID Content's identifier.
   * @param contentEncryptionAlgorithm AlgorithmID Content encryption algorithm.
   */
  public EncryptedContentInfo(ObjectID contentType,
                              AlgorithmID contentEncryptionAlgorithm) {
    this();
    super.contentType = contentType;
    super.contentEncryptionAlgorithm =
      contentEncryptionAlgorithm;
  }

  /**
   * Constructor used for decoding an EncryptedContent.
   * @param asn1Object ASN1Object The object to decode.
   * @exception CMSParsingException If an error occurs while decoding.
   */
  public EncryptedContentInfo(ASN1Object asn1Object) throws CMSParsingException {
    this();
    decode(asn1Object);
  }

  /*
   * Constructor, for internal use. Does not initialize any fields but blocksize.
   */
  protected EncryptedContentInfo() {
    super();
    // Byte-array content defaults to a definite-length, single OCTET STRING encoding.
    blockSize = -1;
  }

}
