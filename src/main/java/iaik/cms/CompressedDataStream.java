package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing a CMS CompressedData with InputStream content. 
 * The compression is done by an {@link iaik.cms.InputStreamCompressEngine}
 * obtained from the security provider in use.
 * <p>
 * The syntax of the compressedData object is defined as:
 * <pre>
 *   CompressedData ::= SEQUENCE {
 *         version CMSVersion,
 *         compressionAlgorithm CompressionAlgorithmIdentifier,
 *         encapContentInfo EncapsulatedContentInfo
 *   }
 *   CompressionAlgorithmIdentifier ::= AlgorithmIdentifier
 * </pre>
 * The <code>compressionAlgorithm</code> identifies the
 * compression algorithm and its parameters.<br>
 * The <code>encapContentInfo</code> field optionally contains
 * the compressed data.<br>
 * So there are two modes for processing a CompressedData object:
 * <ul><li><b>Implicit</b>: The encapContentInfo field contains the
 * compressed content. <li><b>Explicit</b>: The compressed content is located elsewhere.
 * </ul>
 * By default, implicit mode is assumed. The processing mode is set by the constructors 
 * and the {@link iaik.cms.CompressedDataStream#decode decode} method.
 */

public class CompressedDataStream implements ContentStream {

  /** Flags passed to the compress engine (0 when creating, 1 after decoding). */
  int flags;

  /** SecurityProvider the compress engine is obtained from */
  SecurityProvider securityProvider;

  /**
   * 0 is only the default for newly created objects; decode overwrites it with the value read from
   * the encoding.
   */
  protected int version = 0;

  /** The compression algorithm. */
  protected AlgorithmID compressionAlgorithm;


  protected ObjectID encapContentType;


  /**
   * The InputStream holding the content.
   */
  protected InputStream inputStream;

  /**
   * Holds IMPLICIT or EXPLICIT; constructors check it and decode sets it from whether content is
   * present.
   */
  int mode;

  /** the block size used for encoding. */
  protected int blockSize;


  /** Mode is implicit, meaning that the content is included in the
   * encapsulated content info.
   */
  public static final int IMPLICIT = 1;

  /** Mode is explicit, meaning that the content is not included in the
   * encapsulated content info.
   */
  public static final int EXPLICIT = 2;

  /** The content type of CMS compressedData. */
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.16.1.9", "CMS compressedData");

  /**
   * Null until compression starts; a non-null engine means inputStream already yields processed
   * data, which keeps later calls from wrapping it again.
   */
  private InputStreamCompressEngine compressEngine;

  EncapsulatedContentInfoStream encapContentInfo;

  /**
   * Positioned at the CompressedData SEQUENCE body after decode, whether or not an enclosing
   * ContentInfo was skipped.
   */
  DerInputStream derStream;

  private static boolean debug = (DebugCMS.getDebugMode() && CompressedDataStream.debug);

  /**
   * Write the CMS CompressedData value data to the specified output
   * stream.
   *
   * @param out the output stream.
   * @param blockSize the block size to be used for the encoding.
   * @exception IOException if an I/O related error occurs.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      // CMSException from building the structure is rewrapped as IOException so the OutputStream
      // style signature can be kept.
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Write the CMS CompressedData value data to the specified output
   * stream.
   *
   * @param out the output stream.
   * @exception IOException if an I/O related error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Return this CompressedData as string.
   *
   * @param oidsPrintable not used
   * @return the String representation of this CompressedData.
   */
  public String toString(boolean oidsPrintable) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");
    // compressionAlgorithm is dereferenced here, so calling this on an object without an algorithm
    // throws NullPointerException.
    buffer.append("compressionAlgorithm: " + compressionAlgorithm.getName());
    buffer.append("encapContentInfo: " + encapContentInfo);
    return buffer.toString();
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Returns an ASN.1 object representation of this compressedDataStream.
   *
   * @param blockSize the block size of the encoding. If not positive, the block size of this object is used.
   * @throws CMSException if the compressedData cannot be encoded.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0) {
      blockSize = this.blockSize;
    }


    if (compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }

    // A stream given through the constructor has no engine yet; starting it here makes the
    // encoding carry processed rather than raw data.
    if ((inputStream != null) && (compressEngine == null)) {
      // compression has not been started yet; start it now
      try {
        startCompression();
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }

    if (mode == IMPLICIT) {
      if (inputStream == null) {
          throw new NullPointerException("InputStream not set!");
      }

      // The content info reads from the engine's stream while being encoded, so the content can be
      // written only once per stream.
      encapContentInfo = new EncapsulatedContentInfoStream(inputStream, encapContentType);
      encapContentInfo.setBlockSize(blockSize);

    } else { // mode == EXPLICIT
      if (encapContentInfo == null) {
        encapContentInfo = new EncapsulatedContentInfoStream(encapContentType);
      }
    }

    // build the overall structure of compressedDataStream ...
    ConstructedType sequence = new SEQUENCE(true);

    // first entry is the version ..

    sequence.addComponent( new INTEGER(version) ); // version


    // and the parameters

    if (compressionAlgorithm.getParameter() == null) {
      // encode absent parameters as absent rather than as NULL
      compressionAlgorithm.encodeAbsentParametersAsNull(false);
    }

    sequence.addComponent(compressionAlgorithm.toASN1Object());


    // and the encapsulated content ...
    sequence.addComponent(encapContentInfo.toASN1Object());

    return sequence;

  }

  /**
   * Returns an ASN.1 object representation of this compressedDataStream.
   *
   * @throws CMSException if the compressedData cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // -1 means "use this object's block size", which defaults to 2048 here.
    return toASN1Object(-1);
  }


  /** Creates the compress engine on the current input stream and
   * replaces the input stream by the engine's output stream.
   */
  private void startCompression() throws NoSuchAlgorithmException {
    if (compressionAlgorithm == null) {
      throw new NullPointerException("Compression algorithm not set!");
    }
 
    if (inputStream == null) {
      throw new NullPointerException("Input data stream not set!");
    }

    SecurityProvider p = securityProvider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }

    // The engine's direction follows flags: 0 compresses data being created, 1 decompresses
    // decoded content.
    compressEngine = p.getInputStreamCompressEngine(compressionAlgorithm, inputStream, flags, blockSize);

    // from now on, the processed one is the input stream.
    inputStream = compressEngine.getInputStream();
  }


  /**
   * Set the SecurityProvider the compress engine should be retrieved from.
   * If this is not set the default provider is used.
   * @param provider the SecurityProvider the compress engine is retrieved from.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
  }


  /**
   * Set the InputStream the data to be compressed is read from.
   * @param inputStream the InputStream the data to be compressed is read from.
   * @exception IOException if any error occurs while accessing the data.
   * @exception NoSuchAlgorithmException if the algorithm is not supported.
   */
  public void setInputStream(InputStream inputStream)
         throws IOException, NoSuchAlgorithmException {
    this.inputStream = inputStream;

    // Compression starts at once, so setting a second stream wraps the new raw stream with a new
    // engine.
    startCompression();
  }


  /**
   * Set the block size to be used for encoding and processing the content.
   *
   * @param blockSize the block size.
   */
  public void setBlockSize(int blockSize) {
    // This must be called before the engine starts, since the block size is handed to the engine
    // only in startCompression.
    this.blockSize = blockSize;
  }


  /**
   * Reads the EncapsulatedContentInfo from the *current* derStream.
   * Here, the content is kept on an InputStream, which can be
   * accessed by the getInputStream-Method.
   *
   * @exception CMSParsingException if the CMS compressedData is malformed.
   * @exception IOException if any other I/O related error occurs.
   */
  void readEncapContent() throws CMSParsingException, IOException {

    encapContentInfo = new EncapsulatedContentInfoStream(derStream);
    encapContentType = encapContentInfo.getContentType();

    if (encapContentInfo.hasContent()) {
      // this is implicit mode ...
      mode = IMPLICIT;
      // The content stays unread on the stream; getInputStream later wraps it in a decompressing
      // engine.
      inputStream = encapContentInfo.getContentInputStream();
    } else {

      // With no content present, inputStream stays as before, and getInputStream fails if it is
      // null.
      mode = EXPLICIT;
    }
  }


  /**
   * Returns the version of this compressedData.
   *
   * @return the version of this compressedData.
   */
  public int getVersion() {
    return version;
  }


  /**
   * Get the SecurityProvider set for this object. If this has not been set,
   * <code>null</code> is returned.
   * 
   * @return the SecurityProvider set for this object.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }


  /**
   * Get the mode, IMPLICIT or EXPLICIT.
   *
   * @return the mode IMPLICIT or EXPLICIT, depending on whether or not the content
   * is included in the encapsulated content info.
   */
  public int getMode() {
    return mode;
  }


  /**
   * Get the content as InputStream. On first call the compress engine is
   * created on the content (compressing when creating, decompressing after decoding).
   *
   * @return the InputStream used as source of the data.
   * @exception IOException if any I/O error occurs.
   * @exception NoSuchAlgorithmException if the algorithm is not
   * supported.
   */
  public InputStream getInputStream() throws IOException,
                                             NoSuchAlgorithmException {

    // The first call creates the engine; later calls return the same stream, whose data may
    // already have been partly read.
    if ((compressEngine == null)) {
      startCompression();
    }
    return inputStream;
  }


  /**
   * Get the content type of the encapsulated content.
   * 
   * @return the encapsulated content type of this CompressedDataStream.
   */
  public ObjectID getEncapsulatedContentType() {
    return encapContentType;
  }

  /**
   * Get the CMS contentType as ObjectID.
   * 
   * @return the contentType of this CompressedDataStream, i.e. compressedData.
   */
  public ObjectID getContentType() {
      return contentType;
  }

  /**
   * Returns the compression algorithm to be used by this CompressedDataStream.
   * 
   * @return AlgorithmID the compression algorithm.
   */
  public AlgorithmID getCompressionAlgorithm() {
    return compressionAlgorithm;
  }


  /**
   * Returns the block size of this compressedData object.
   *
   * @return the blockSize of this compressedData object.
   */
  public int getBlockSize() {
    return blockSize;
  }



  /** Decode a CompressedDataStream from the given input stream.
   * The given encoding is parsed, the content is kept on the
   * InputStream and can be accessed via the
   * {@link iaik.cms.CompressedDataStream#getInputStream}-method.
   * This method initializes all internal attributes depending on the content.
   *
   * @param in an <code>InputStream</code> with the encoding.
   * @exception CMSParsingException if the CMS compressedData is malformed.
   * @exception IOException if another I/O related error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {

    // decoded content is to be decompressed
    flags = 1;

    // A DerInputStream is reused directly so its position is kept; other streams are wrapped.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    // first of all read the overall structure ...
    DerInputStream compressedDataStream = ((DerInputStream)in).readSequence();    

    // an OBJECT IDENTIFIER (tag 6) indicates an enclosing ContentInfo
    if (compressedDataStream.nextTag() == 6) {
      // The enclosing ContentInfo is accepted only when it names compressedData; its [0] explicit
      // wrapper is opened to reach the inner SEQUENCE.
      ObjectID dataType = compressedDataStream.readObjectID();
      
      if (dataType.equals(contentType)) {
        derStream = compressedDataStream.readContextSpecific().readSequence();
      }
      else {
        throw new CMSParsingException("Content type not CompressedData!");
      }        
    } else {
      derStream = compressedDataStream;
    }

    // The INTEGER is narrowed to int; values beyond the int range would be truncated.
    version = (int)derStream.readInteger().longValue();
    
    compressionAlgorithm = new AlgorithmID(derStream);
    // Must come last: the algorithm and version have to be read first so the stream is positioned
    // at the EncapsulatedContentInfo.
    readEncapContent();
  }



  /**
   * Create a CompressedDataStream object with the given compression algorithm.
   * The content type to be set is "data". To use another content type, use the constructor
   * {@link iaik.cms.CompressedDataStream#CompressedDataStream(ObjectID, InputStream, AlgorithmID, int)}.
   *
   * @param inputStream the InputStream the data to be compressed is read from.
   * @param compressionAlgorithm the algorithm used to compress the provided content
   * @param mode      IMPLICIT or EXPLICIT
   * @exception IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   */
  public CompressedDataStream(InputStream inputStream, AlgorithmID compressionAlgorithm, int mode) {

    // The plain data content type is used; the stream is not touched until encoding or
    // getInputStream.
    this(ObjectID.cms_data, inputStream, compressionAlgorithm, mode);
  }


  /**
   * Decode a CompressedDataStream from the given input stream.
   * The given encoding is parsed, the content is kept on the
   * InputStream and can be accessed via the
   * {@link iaik.cms.CompressedDataStream#getInputStream}-method.
   *
   * @param in an <code>InputStream</code> with the encoded
   * compressedDataStream
   * @exception CMSParsingException if the CMS compressedData is malformed.
   * @exception IOException if any other I/O related error occurs.
   */

  public CompressedDataStream(InputStream in) throws CMSParsingException, IOException {

    // The no argument constructor sets defaults first; decode then switches flags to 1 for
    // decompression.
    this();
    decode(in);
  }



  /**
   * Create a CompressedDataStream object with the compression algorithm the content is to be compressed with.
   * The content to be compressed is supplied by the InputStream inputStream and
   * read when the object is written by calling
   * the <code>writeTo</code> or <code>toASN1Object</code>-method.
   * The InputStream can be set also later by the method setInputStream.
   *
   * @param encapContentType   the content type of the encapsulated content information.
   * @param inputStream the InputStream the data to be compressed is read from.
   * @param compressionAlgorithm the algorithm used to compress the provided content
   * @param mode IMPLICIT or EXPLICIT
   * @exception IllegalArgumentException if the mode is neither IMPLICIT nor EXPLICIT.
   */
  public CompressedDataStream(ObjectID encapContentType, InputStream inputStream,
                              AlgorithmID compressionAlgorithm, int mode) {

    this();

    if (encapContentType == null) {
        throw new NullPointerException("No content type specified!");
    }

    if (compressionAlgorithm == null) {
        throw new NullPointerException("No compresseion algorithm specified!");
    }

    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
        throw new IllegalArgumentException("Illegal mode specification: " + mode
                                            + "! Expected "
                                            + IMPLICIT + " (implicit) or "
                                            + EXPLICIT + " (explicit)");
    }
    
    this.encapContentType = encapContentType;
    
    this.mode = mode;
    
    // store the content stream
    this.inputStream = inputStream;

    // The algorithm ID is cloned so caller changes and the parameter encoding flag set during
    // encoding stay separate.
    this.compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
  }



  /**
   * Constructor.
   */
  protected CompressedDataStream() {
    super();

    // A positive default block size makes streamed encodings use the indefinite length form with
    // content in chunks.
    blockSize = 2048;

    mode = IMPLICIT;
    // 0 means compression for newly created objects; decode changes it to 1.
    flags = 0;

  }


}
