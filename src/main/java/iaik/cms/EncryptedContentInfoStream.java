package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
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
import javax.crypto.SecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
public class EncryptedContentInfoStream {

  /////////////////////////////////////////////////////////////////////////////
  ////////////////////////////// Variables ////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////

  protected SecurityProvider securityProvider;
  protected CipherEngine cipherEngine;
  protected ObjectID contentType;
  protected AlgorithmID contentEncryptionAlgorithm;
  InputStream contentStream;
  protected int blockSize = 2048;

  /**
   * The field reads its own default value while being initialized, so it is always false.
   */
  private static boolean debugMode =
    DebugCMS.getDebugMode() && EncryptedContentInfoStream.debugMode;

  //////////////////////////////////////////////////////////////////////////////
  ////////////////////////////Methods/////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Write this EncryptedContent to the specified outputstream.
   * @param os OutputStream - The outputstream to write this EncryptedContent.
   * @exception CMSException If the ASN.1 object cannot be created.
   * @exception IOException If an I/O error occurs.
   */
  public void writeTo(OutputStream os) throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), os);
  } // writeTo(OutputStream)

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentType: " + contentType.getName() + "\n");
    buffer.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm + "\n");
    buffer.append("Content: ");
    if (contentStream != null) {
      buffer.append("supplied from an inputstream");
    }
    return buffer.toString();
  }

  /**
   * Get this object's ASN.1 defined type.
   * @return ASN1Object This object's ASN.1 defined type's ASN.1 object.
   * @exception CMSException When something goes wrong.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType == null) {
      throw new CMSException("contentType field not set!");
    }
    if (contentEncryptionAlgorithm == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }

    ConstructedType asn = new SEQUENCE(true);
    asn.addComponent(contentType);
    asn.addComponent(contentEncryptionAlgorithm.toASN1Object());

    try {
      if (contentStream != null) {
        OCTET_STRING encryptedData = null;
        // Streamed content can only be written encrypted, so a missing cipher is an error rather
        // than plain output.
        if (cipherEngine == null) {
          throw new CMSException("Cipher not initialized!");
        }
        // The content is encrypted lazily while the encoding is written, so setupCipher must
        // come first and each toASN1Object call wraps the stream again.
        contentStream = ((InputStreamCipherEngine)cipherEngine).cipher(contentStream, blockSize);
        // A block size that is not positive writes the OCTET STRING in one primitive piece.
        encryptedData = new OCTET_STRING(contentStream, blockSize);
        ASN1Object encryptedTag = new CON_SPEC(0, encryptedData, true);
        asn.addComponent(encryptedTag);
      }
    }
    catch (Exception ex) {
      throw new CMSException(ex.getMessage());
    }

    return asn;
  } // toASN1Object()


  /**
   * Setup the cipher for decryption.
   * @param secretKey Key The content encryption key for decryption.
   * @param algorithmParameterSpec AlgorithmParameterSpec The contentEncryptionAlgorithm parameters for decryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @see java.security.spec.AlgorithmParameterSpec
   */
  public void setupCipher(Key secretKey, AlgorithmParameterSpec algorithmParameterSpec
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // mode 2: decryption
    if (this instanceof EncryptedContentInfo) {
      // Mode 2 selects decryption; the algorithm stored from parsing is used, so parse or a
      // constructor must have set it.
      cipherEngine = sp.getByteArrayCipherEngine(
        contentEncryptionAlgorithm,
        CipherEngine.CIPHER_DECRYPT,
        secretKey,
        algorithmParameterSpec);
    }
    else {
      cipherEngine = sp.getInputStreamCipherEngine(
        contentEncryptionAlgorithm,
        CipherEngine.CIPHER_DECRYPT,
        secretKey,
        algorithmParameterSpec);
    }

  } // setupCipher(...)

  /**
   * Setup the cipher for decryption.
   * @param secretKey Key The content encryption key for decryption.
   * @param algorithmParameters AlgorithmParameters The contentEncryptionAlgorithm parameters for decryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @see java.security.AlgorithmParameters
   */
  public void setupCipher(Key secretKey, AlgorithmParameters algorithmParameters
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // mode 2: decryption
    if (this instanceof EncryptedContentInfo) {
      cipherEngine = sp.getByteArrayCipherEngine(
        contentEncryptionAlgorithm,
        CipherEngine.CIPHER_DECRYPT,
        secretKey,
        algorithmParameters);
    }
    else {
      cipherEngine = sp.getInputStreamCipherEngine(
        contentEncryptionAlgorithm,
        CipherEngine.CIPHER_DECRYPT,
        secretKey,
        algorithmParameters);
    }

  } // setupCipher(...)


  /**
   * Setup the cipher for decryption, using the algorithm parameters the
   * SecurityProvider supplies for the contentEncryptionAlgorithm.
   *
   * @param secretKey Key The content encryption key for decryption.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @exception CMSException If the algorithm parameters are wrong.
   *
   */
  public void setupCipher(Key secretKey
  ) throws
    CMSException, InvalidKeyException, NoSuchAlgorithmException {
    AlgorithmParameters ap = null;

    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    try {
      // Any failure to get parameters is ignored and null parameters are passed on, for algorithms
      // without parameters.
      ap = sp.getAlgorithmParameters(contentEncryptionAlgorithm);
    }
    catch (Exception ex) {
      // no algorithm parameters used
    }
    try {
      setupCipher(secretKey, ap);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // Only the parameter exception is turned into a CMSException; key and algorithm errors pass
      // through as they are.
      throw new CMSException("Wrong algorithm parameter!");
    }
  }


  /**
   * Setup the cipher for encryption.
   * @param contentEncryptionAlgorithm AlgorithmID The contentEncryptionAlgorithm which shall
   * be used for encryption.
   * @param secretKey Key The content encryption key for encryption.
   * @param algorithmParameterSpec AlgorithmParameterSpec The contentEncryptionAlgorithm parameters for encryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @see java.security.spec.AlgorithmParameterSpec
   */
  public void setupCipher(
    AlgorithmID contentEncryptionAlgorithm,
    Key secretKey,
    AlgorithmParameterSpec algorithmParameterSpec
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // The algorithm is cloned so the engine may fill in parameters, such as an IV, without
    // changing the caller's object. Mode 1 selects encryption.
    this.contentEncryptionAlgorithm = (AlgorithmID)contentEncryptionAlgorithm.clone();

    // mode 1: encryption
    if (this instanceof EncryptedContentInfo) {
      cipherEngine = sp.getByteArrayCipherEngine(
        this.contentEncryptionAlgorithm,
        CipherEngine.CIPHER_ENCRYPT,
        secretKey,
        algorithmParameterSpec);
    }
    else {
      cipherEngine = sp.getInputStreamCipherEngine(
        this.contentEncryptionAlgorithm,
        CipherEngine.CIPHER_ENCRYPT,
        secretKey,
        algorithmParameterSpec);
    }

  } // setupCipher(...)

  /**
   * Setup the cipher for encryption.
   * @param contentEncryptionAlgorithm AlgorithmID The contentEncryptionAlgorithm which shall
   * be used for encryption.
   * @param secretKey Key The content encryption key for encryption.
   * @param algorithmParameters AlgorithmParameters The contentEncryptionAlgorithm parameters for encryption.
   * @exception InvalidAlgorithmParameterException If the contentEncryptionAlgorithm set is not
   * consistent with the contentEncryptionAlgorithmParameter set of this EncryptedContentInfo or the provided
   * key or parameters are invalid.
   * @exception InvalidKeyException If the parameters provided indicate a invalid
   * key length for the contentEncryptionAlgorithm set.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   * @see java.security.AlgorithmParameters
   */
  public void setupCipher(
    AlgorithmID contentEncryptionAlgorithm,
    Key secretKey,
    AlgorithmParameters algorithmParameters
  ) throws
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    this.contentEncryptionAlgorithm = (AlgorithmID)contentEncryptionAlgorithm.clone();

    // mode 1: encryption
    if (this instanceof EncryptedContentInfo) {
      cipherEngine = sp.getByteArrayCipherEngine(
        this.contentEncryptionAlgorithm,
        CipherEngine.CIPHER_ENCRYPT,
        secretKey,
        algorithmParameters);
    }
    else {
      cipherEngine = sp.getInputStreamCipherEngine(
        this.contentEncryptionAlgorithm,
        CipherEngine.CIPHER_ENCRYPT,
        secretKey,
        algorithmParameters);
    }
  } // setupCipher(...)

  /**
   *
   * Setup the cipher for encryption using a random key of given size.
   * The generated key is returned.
   * @param contentEncryptionAlgorithm AlgorithmID The contentEncryptionAlgorithm which shall
   * be used for encryption.
   * @param keySize int The key size of the content encryption key.
   *
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keySize)
    throws NoSuchAlgorithmException {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    // generate the secret key.
    SecretKey cek = sp.generateKey(contentEncryptionAlgorithm, keySize);

    try {
      // Null parameters let the engine pick its own, like a fresh IV, which end up in the stored
      // algorithm copy.
      setupCipher(contentEncryptionAlgorithm, cek, (AlgorithmParameterSpec)null);
    } catch (InvalidKeyException ikEx) {
      // Failures with a freshly generated key are reported as an unavailable algorithm, the only
      // checked exception this method declares.
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ikEx.toString());
    } catch (InvalidAlgorithmParameterException iapEx) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + iapEx.toString());
    }

    return cek;

  } // setupCipher()


  /**
   *
   * Setup the cipher for encryption using a random content encryption key where
   * a suitable keysize is chosen.
   * The generated key is returned.
   * @param contentEncryptionAlgorithm AlgorithmID The algorithm for encryption.
   * @exception NoSuchAlgorithmException If the content encryption algorithm is not available.
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm)
    throws NoSuchAlgorithmException {
    return setupCipher(contentEncryptionAlgorithm, -1);
  } // setupCipher()

  /**
   *
   * Set the SecurityProvider for e.g. a decrypt operation.
   *
   * @param securityProvider The SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Set the InputStream containing the content.
   *
   * @param input InputStream containing the content.
   *
   */
  public void setInputStream(InputStream input) {
    this.contentStream = input;
  } // setInputStream(...)

  /**
   * Set the block size for writing content streams.
   * @param blockSize the block size to use.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }


  /**
   * Does this EncryptedContentInfo contain content?
   * @return <i>true</i> if it has content; <i>false</i> otherwise.
   */
  public boolean hasContent() {
    if (contentStream == null) {
      return false;
    } // if
    return true;
  } // hasContent()

  /**
   * Get the SecurityProvider set by method <i>setSecurityProvider()</i>.
   * @return SecurityProvider or <i>null</i> if not set.
   * @see EncryptedContentInfo#setSecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Return an InputStream from which the content data can be read.
   * @return InputStream.
   */
  public InputStream getInputStream() {
    if (contentStream == null) {
      return null;
    }
    if (cipherEngine == null) {
      throw new CMSRuntimeException("Cipher yet not initialized!");
    }
    // Decryption is applied while the caller reads; a block size of -1 means no chunking. The
    // content stream can only be consumed once.
    return ((InputStreamCipherEngine)cipherEngine).cipher(contentStream, -1);
  } // getInputStream()

  /**
   * Return the content-type-OID.
   *
   * @return ContentType-OID.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Return the content-encryption-algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   * @return The content-encryption-algorithm.
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm;
  }

  /**
   * Get the block size for writing content streams.
   * @return block size.
   */
  public int getBlockSize() {
    return blockSize;
  }

  protected void parse(InputStream inStream) throws CMSParsingException, IOException {
    DerInputStream dis;
    if (inStream instanceof DerInputStream) {
      dis = ((DerInputStream) inStream).readSequence();
    }
    else {
      dis = new DerInputStream(inStream).readSequence();
    }

    contentType = dis.readObjectID();
    // The AlgorithmID reads its own SEQUENCE from the same stream, so the field order here must
    // match the ASN.1 definition.
    contentEncryptionAlgorithm = new AlgorithmID(dis);

    if (dis.nextTag() == -1) {
      // No tag left means the optional encryptedContent is absent and contentStream stays null.
      return;
    }
    else {
      // [0] IMPLICIT, read with the OCTET STRING tag (4)
      if (dis.readContextSpecific(4) != 0) {
        throw new IOException("Error parsing encrypted content!");
      }
      contentStream = dis.readOctetString();
    }
  } // parse(InputStream)

  /**
   * Constructor used for decoding an EncryptedContent.
   * @param input InputStream containing the DER encoded EncryptedContent.
   * @exception CMSParsingException If an unknown content type is supplied as parameter.
   * @exception IOException If reading from the stream fails.
   */
  public EncryptedContentInfoStream(InputStream input
  ) throws CMSParsingException, IOException {
    this();
    parse(input);
  } // EncryptedContentInfoStream(InputStream)


  /**
   * Constructor used for encoding an EncryptedContent.
   * @param contentType ObjectID Content's identifier.
   * @param contentStream InputStream containing the content
   */
  public EncryptedContentInfoStream(ObjectID contentType,
                              InputStream contentStream) {
    this();
    this.contentStream = contentStream;
    this.contentType = contentType;
  }

  /**
   * Constructor used for encoding an EncryptedContent.
   * @param contentType ObjectID Content's identifier.
   * @param contentEncryptionAlgorithm AlgorithmID Content encryption algorithm.
   */
  public EncryptedContentInfoStream(ObjectID contentType,
                              AlgorithmID contentEncryptionAlgorithm) {
    this();
    this.contentType = contentType;
    this.contentEncryptionAlgorithm =
      contentEncryptionAlgorithm;
  }

  /*
   * Constructor, for internal use. Does not initialize any fields.
   */
  protected EncryptedContentInfoStream() {
  }

}
