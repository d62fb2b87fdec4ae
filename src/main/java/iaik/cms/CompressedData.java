package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class representing a CMS CompressedData with the content held in a byte array.
 * The compression itself is done by the security provider in use.<br>
 * The syntax of the compressedData object is defined as:
 * <pre>
 *   CompressedData ::= SEQUENCE {
 *         version CMSVersion,
 *         compressionAlgorithm CompressionAlgorithmIdentifier,
 *         encapContentInfo EncapsulatedContentInfo
 *   }
 *
 *   CompressionAlgorithmIdentifier ::= AlgorithmIdentifier
 * </pre>
 * The <code>compressionAlgorithm</code> identifies the
 * compression algorithm and its parameters.<br>
 * The <code>encapContentInfo</code> field optionally contains
 * the compressed data.
 * So there are two modes for processing a CompressedData object:
 * <ul>
 * <li><b>Implicit</b>: The encapContentInfo field contains the
 * compressed content.
 * <li><b>Explicit</b>: The compressed content is located elsewhere!
 * </ul>
 * By default, implicit mode is assumed. The processing mode is set by
 * the constructors and the {@link iaik.cms.CompressedDataStream#decode decode}
 * method.
 */
public class CompressedData extends CompressedDataStream
                            implements Content {

  /** Whether the content has already been run through the provider's compress method. */
  private boolean compressed;

  /** The content. */
  private byte []  content;




  /**
   * Returns an ASN.1 object representation of this compressedData.
   *
   * @param blockSize the block size of the encoding. If not positive, the block size of this object is used.
   * @throws CMSException if the compressedData cannot be encoded.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A non positive argument falls back to the object's own block size, which this class's
    // constructor sets to -1 and so leads to a definite length encoding.
    if (blockSize <= 0) {
      blockSize = this.blockSize;
    }

    if (compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    if (mode == IMPLICIT) {
      if (content == null) {
        throw new NullPointerException("Content data not set!");
      }
      // The compressed flag keeps the provider's compress method from running twice over the same
      // bytes, since compress replaces content with its result.
      if (!compressed) {
        //compress
        try {
        compress();
        } catch (Exception ex) {
          throw new CMSException("Error compressing content: " + ex.toString());
        }
        compressed = true;
      }
      // A fresh EncapsulatedContentInfo is built on every call, so the compressed bytes stored in
      // content are re-encoded each time.
      encapContentInfo = new EncapsulatedContentInfo(content, encapContentType);
      ((EncapsulatedContentInfo)encapContentInfo).setBlockSize(blockSize);

    } else { // mode == EXPLICIT
      // In explicit mode, any decoded or earlier built content info is kept; a new content-free
      // one is created only if none exists.
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfo(encapContentType);
      }
    }
    
    // A positive block size selects a constructed, indefinite length SEQUENCE; otherwise the
    // definite length form is used.
    ConstructedType sequence = new SEQUENCE(blockSize > 0);
    sequence.addComponent( new INTEGER(version) ); // version

    // and the parameters
    if (compressionAlgorithm.getParameter() == null) {
      // encode absent parameters as absent rather than as NULL
      compressionAlgorithm.encodeAbsentParametersAsNull(false);
    }
    // The parameters flag is set before encoding so a missing parameter is left out rather than
    // written as NULL.
    sequence.addComponent(compressionAlgorithm.toASN1Object());
    // and the encapsulated content ...
    sequence.addComponent(encapContentInfo.toASN1Object());

    return sequence;
  }

  /**
   * Set the InputStream the data to be compressed is read from.
   * The data is read completely and stored internally.
   *
   * @param inputStream the InputStream the data to be compressed is read from,
   * e.g. an InputStream on a File containing the data.
   * @exception IOException if any error occurs while accessing the data.
   * @exception NoSuchAlgorithmException if the compression algorithm is not supported.
   */
  public void setInputStream(InputStream inputStream)
         throws IOException, NoSuchAlgorithmException {
    if (inputStream != null) {
      // read the data ...
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole stream is buffered in memory before compressing, unlike the streaming
      // superclass, which starts a compress engine on the stream.
      Utils.copyStream(inputStream, out, null);

      // set the content
      content = out.toByteArray();
      // and compress it
      compress();
      // The flag is set only after compress returns, so if compression throws, a later getContent
      // or encoding attempts it again on the original bytes.
      compressed = true;
    }
  }


  /**
   * Set the content data to be compressed to the given array.
   * The data is compressed in one atomic process when calling this method!
   * If <code>null</code> is given, this CompressedData
   * object is treated to consist of detached content.
   *
   * @param   value   the content (clear text) data or <code>null</code>.
   * @exception IOException if any error occurs while compressing the content.
   * @exception NoSuchAlgorithmException if the algorithm is not supported.
   */
  public void setContent(byte[] value)
    throws IOException, NoSuchAlgorithmException {

    if (value == null) {
      // Clearing the content leaves the compressed flag unchanged; an IMPLICIT encoding then fails
      // on the missing content.
      content = null;
    } else {
      // clone 
      content = value.clone();
      // compress
      compress();
      compressed = true;
    }

  } // setContent


  /**
   * Reads the EncapsulatedContentInfo from the *current* derStream.
   * Here, the content is NOT kept on an InputStream, but directly
   * read into the content byte array.
   * See {@link iaik.cms.CompressedDataStream#readEncapContent}.
   *
   * @exception CMSParsingException if the CMS compressedData is malformed.
   * @exception IOException if any other I/O related error occurs.
   */
  void readEncapContent() throws CMSParsingException, IOException {

    encapContentInfo = new EncapsulatedContentInfo(derStream);
    encapContentType = encapContentInfo.getContentType();
    
    if (encapContentInfo.hasContent()) {
      // this is implicit mode ...
      mode = IMPLICIT;
      // The decoded content is stored uncompressed-flag false, so the first getContent runs the
      // provider with flags 1 and returns the decompressed bytes.
      content = ((EncapsulatedContentInfo)encapContentInfo).getContent();
    } else {
      // explicit mode!
      mode = EXPLICIT;
    }
  }


  /**
   * Get the content as input stream.
   * For a decoded CompressedData the data is uncompressed.
   *
   * @return the InputStream on the content, or <code>null</code> if no content is present.
   * @exception IOException if any I/O error occurs.
   * @exception NoSuchAlgorithmException if the algorithm is not
   * supported.
   */
  public InputStream getInputStream() throws IOException,
                                             NoSuchAlgorithmException {
    ByteArrayInputStream in = null;
    // getContent may run the provider first, so this call can throw NoSuchAlgorithmException even
    // though it only wraps bytes.
    byte[] plainData = getContent();
    if (plainData != null) {
      in = new ByteArrayInputStream(plainData);
    }
    return in;
  }

  /**
   * Returns the DER encoding of this CompressedData.
   *
   * @return the DER encoding of this CompressedData.
   * @exception CMSException if an encoding error occurs.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // This encodes through toASN1Object, which with no argument passes -1 and so uses the
      // object's own block size.
      DerCoder.encodeTo(toASN1Object(), out );
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException( ex.getMessage() );
    }

  }

  /**
   * Returns the content of this compressedData.
   * If the content has not been processed yet, it is passed through the
   * security provider's compress method first.
   * If no content is present, <code>null</code> is returned.
   *
   * @return the content.
   *
   * @exception IOException if any I/O related error occurrs.
   * @exception NoSuchAlgorithmException if a necessary algorithm is not supported.
   */
  public byte [] getContent() throws IOException, NoSuchAlgorithmException {

    // This lazy step covers decoded content, which arrives with compressed false; on later calls
    // the stored result is returned without running the provider again.
    if (!compressed && (content != null)) {
      compress();
      compressed = true;
    }
    return content;
  }

  /**
   * Decodes the given ASN.1 object to set the values of this CompressedData.
   *
   * @param obj the ASN.1 representation of a CompressedData.
   * @exception CMSParsingException if the CMS compressedData is malformed.
   */
  public void decode(ASN1Object obj) throws CMSParsingException {
    try {
      // The ASN.1 object is DER encoded and re-parsed through the stream decoder, so one parsing
      // path serves both entry points.
      decode(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Processes the content by the compress method of the security provider,
   * using the flags of this object (compressing when creating, decompressing
   * after decoding).
   *
   * @throws IOException if any I/O-related error occurs.
   * @throws NoSuchAlgorithmException if the compression algorithm is not supported.
   */

  private void compress() throws IOException, NoSuchAlgorithmException {

    if (compressionAlgorithm == null) {
        throw new NullPointerException("Compression algorithm not set!");
    }
 
    if (content == null) {
        throw new NullPointerException("Input data not set!");
    }

    // A provider set on this object takes priority; otherwise the process wide default is looked
    // up on each call.
    SecurityProvider p = securityProvider;
    if (p == null)
        p = SecurityProvider.getSecurityProvider();

    // The flags decide the direction: 0 as set by the constructor compresses, 1 as set by decode
    // decompresses. The result replaces content in place.
    content = p.compress(compressionAlgorithm, content, flags);
  }

  /**
   * Create a CompressedData object with the given compression algorithm.
   * The given data will be compressed with the given compression algorithm.
   * The content type to be set is "data".
   *
   * @param   dataValue the content data to be compressed. If this is <code>null</code>, an
   * encapsulatedContentInfo field without content (detached data) is created.
   * @param   compressionAlgorithm    the algorithm used to compress the provided content 
   * @param   mode IMPLICIT or EXPLICIT
   *
   * @exception IOException if any I/O-related error occurs.
   * @exception NoSuchAlgorithmException if the compression algorithm is not
   * supported.
   * @exception IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   */

  public CompressedData(byte[] dataValue, AlgorithmID compressionAlgorithm,
                          int mode) throws IOException, NoSuchAlgorithmException {

      // The plain data content type is used; compression runs immediately when dataValue is not
      // null.
      this(ObjectID.cms_data, dataValue, compressionAlgorithm, mode, null);
  }


  /**
   * Decode a CompressedData from the given input stream.
   * The content can be accessed via the
   * {@link iaik.cms.CompressedData#getContent}-method.
   *
   * @param in an <code>InputStream</code> with the encoded
   * compressedData
   * @exception CMSParsingException if the CMS compressedData is malformed.
   * @exception IOException if any other I/O related error occurs.
   */
  public CompressedData(InputStream in) throws CMSParsingException, IOException {
    // The protected constructor sets the block size to -1 and clears the compressed flag before
    // decode fills in the fields.
    this();
    decode(in);
  }


  /**
   * Create a CompressedData object with the given compression algorithm.
   * The given data will be compressed and encapsulated with the given algorithm.
   * The content data must be provided as byte array.
   * Afterwards, the content can be accessed via the
   * {@link iaik.cms.CompressedData#getInputStream}-method.
   *
   * @param encapContentType   the content type of the encapsulated content information.
   * @param content the data to be contained. If this is <code>null</code>, an
   * encapsulatedContentInfo field without content is created.
   * @param compressionAlgorithm    the algorithm used to compress the provided content
   * @param mode      IMPLICIT or EXPLICIT
   * @param sp the security provider to be used for the compression. If this is <code>null</code>, the
   * default security provider is taken.
   *
   * @exception IOException if any I/O-related error occurs.
   * @exception NoSuchAlgorithmException if the compression algorithm is not
   * supported.
   * @exception IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   */
  public CompressedData(ObjectID encapContentType, byte[] content,
                        AlgorithmID compressionAlgorithm, int mode,
                        SecurityProvider sp)
    throws IOException, NoSuchAlgorithmException {

    // The no argument constructor must run first; it fixes flags at 0 so that compress below
    // compresses instead of decompressing.
    this();
    if (encapContentType == null) {
        throw new NullPointerException("No content type specified!");
    }
    if (compressionAlgorithm == null) {
        throw new NullPointerException("No compresseion algorithm specified!");
    }
    if ((mode != IMPLICIT) &&
        (mode != EXPLICIT)) {
        throw new IllegalArgumentException("Illegal mode specification: " + mode
                                            + "! Expected "
                                            + IMPLICIT + " (implicit) or "
                                            + EXPLICIT + " (explicit)");
    }
    
    this.encapContentType = encapContentType;
    
    this.mode = mode;
    this.securityProvider = sp;

    // The algorithm ID is cloned so later changes by the caller, or the parameter encoding flag
    // set during encoding, do not cross between the two objects.
    this.compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();

    // Null content leaves compressed false and content null, so an IMPLICIT encoding later fails
    // on the missing content.
    if (content != null) {
      // clone 
      this.content = content.clone();
      // compress the content
      compress();
      compressed = true;
    }
  }

  /**
   * Create a CompressedData object with the given compression algorithm.
   * The given data will be compressed and encapsulated with the given algorithm.
   * To use a specific security provider, use the constructor
   * {@link iaik.cms.CompressedData#CompressedData(ObjectID, byte[], AlgorithmID, int, SecurityProvider)}.
   *
   * @param encapContentType   the content type of the encapsulated content information.
   * @param content the data to be contained. If this is <code>null</code>, an
   * encapsulatedContentInfo field without content is created.
   * @param compressionAlgorithm    the algorithm used to compress the provided content
   * @param mode      IMPLICIT or EXPLICIT
   *
   * @exception IOException if any I/O-related error occurs.
   * @exception NoSuchAlgorithmException if the compression algorithm is not
   * supported.
   * @exception IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   */

  public CompressedData(ObjectID encapContentType, byte[] content,
                        AlgorithmID compressionAlgorithm, int mode)

    throws IOException, NoSuchAlgorithmException {
    this(encapContentType, content, compressionAlgorithm, mode, null);
  }



  
  /**
   * Constructor calling {@link iaik.cms.CompressedDataStream#CompressedDataStream()}.
   */
  protected CompressedData() {
    super();
    // Set to -1 so that encoding with no block size given uses the definite length form,
    // overriding the streaming default of 2048.
    blockSize = -1;
    compressed = false;
  }



}
