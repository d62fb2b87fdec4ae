package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a CMS EncapsulatedContentInfo.
 * <PRE>
 *   EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType ContentType,
 *     eContent [0] EXPLICIT OCTET STRING OPTIONAL
 *   }
 *
 *   ContentType ::= OBJECT IDENTIFIER
 * </PRE>
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {
  //////////////////////////////////////////////////////////////////////////////
  /////////////////////////////// Variables ////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * byte data.
   */
  private byte[] content;

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Methods /////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Write this EncapsulatedContent DER encoded to the specified outputstream.
   * @param os OutputStream - The outputstream to write this EncapsulatedContent.
   * @exception CMSException If the ASN.1 object cannot be created.
   * @exception IOException If an I/O error occurs.
   */
  public void writeTo(OutputStream os) throws CMSException, IOException {
    DerCoder.encodeTo(toASN1Object(), os);
  }

  /**
   * With printContent set, only the first 15 bytes are shown and a trailing ellipsis marks longer
   * content.
   */
  public String toString(boolean printContent) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentType: " + super.contentType.getName() + " \n");
    if (content != null) {
      buffer.append(content.length + " bytes");
      if (printContent) {
        buffer.append(": " + Util.toString(content, 0, Math.min(content.length, 15)));
        if (content.length > 15) {
          buffer.append("...");
        }
      }
    }
    else {
      buffer.append("No content!");
    }
    return buffer.toString();
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Get a byte array containing the DER encoded EncapsulatedContent of this object.
   * @return byte[] contains the DER encoded EncapsulatedContent of this object.
   * @exception CMSException If an error occurs while getting the bytes.
   */
  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bOut);
      return bOut.toByteArray();
    }
    catch (IOException ioEx) {
      throw new CMSException(ioEx.getMessage());
    }
  }

  /**
   * Get this object's ASN.1 defined type.
   * @return ASN1Object This object's ASN.1 defined type's ASN.1 object.
   * @exception CMSException When something goes wrong.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // The content type is the one mandatory field; encoding without it fails early.
    if (super.contentType == null) {
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least the content type must be set!");
    }

    ConstructedType encapsulatedContentInfo;
    // The block size picks the encoding: above zero the SEQUENCE is written with indefinite
    // length, otherwise with definite length.
    if (blockSize > 0) {
      encapsulatedContentInfo = new SEQUENCE(true);
    }
    else {
      encapsulatedContentInfo = new SEQUENCE(false);
    }
    encapsulatedContentInfo.addComponent(super.contentType);
    // A null content omits the optional eContent field entirely; an empty array still writes an
    // empty OCTET STRING.
    if (content != null) {
      OCTET_STRING encapsulatedContent;
      if (blockSize > 0) {
        // With a positive block size the octets are written as a constructed OCTET STRING in
        // chunks of blockSize bytes, e.g. 5000 bytes at 2048 give chunks of 2048, 2048 and 904.
        encapsulatedContent = new OCTET_STRING(content, blockSize);
      }
      else {
        encapsulatedContent = new OCTET_STRING(content);
      }
      ASN1Object encapsulatedContentTag = new CON_SPEC(0, encapsulatedContent);
      // The [0] wrapper must follow the same length form as the enclosing SEQUENCE, or indefinite
      // and definite forms would be mixed.
      encapsulatedContentTag.setIndefiniteLength(blockSize > 0 ? true : false);
      encapsulatedContentInfo.addComponent(encapsulatedContentTag);
    }

    return encapsulatedContentInfo;
  }

  /**
   * Does this EncapsulatedContentInfo contain content?
   * @return <i>true</i> if it has content; <i>false</i> otherwise.
   */
  public boolean hasContent() {
    if (content == null) {
      return false;
    } // if
    return true;
  }

  /**
   * Return the content-type-OID.
   *
   * @return ContentType-OID.
   */
  public ObjectID getContentType() {
    return super.contentType;
  }

  /**
   * Get an input stream containing the content data.
   * @return InputStream with the content data or <i>null</i>, if no content supplied.
   */
  public InputStream getContentInputStream() {
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  } // getContentInputStream()

  /**
   * Return the content.
   * @return byte[] the content.
   */
  public byte[] getContent() {
    return content;
  } // getContent()

  /**
   * The base parser leaves the content as a stream; it is drained fully into memory here so the
   * content can be read more than once.
   */
  protected void parse(DerInputStream asn1Stream) throws CMSParsingException, IOException {
    super.parse(asn1Stream);
    if (contentStream != null) {
      ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
      Utils.copyStream(contentStream, contentOut, null);
      this.content = contentOut.toByteArray();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Constructors ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Constructs this EncapsulatedContentInfo from the specified byte array and
   * content type OID.
   * @param content byte[] The content data of this EncapsulatedContentInfo.
   * @param contentType ObjectID The ObjectID identifying the content type of
   * this EncapsulatedContentInfo.
   */
  public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
    this();
    // The array is kept by reference, so later changes by the caller show in the encoding.
    this.content = content;
    super.contentType = contentType;
  }

  /**
   * Reads the DER encoded EncapsulatedContent data from the specified <code>InputStream</code>
   * and constructs this EncapsulatedContent from it.
   * @param input InputStream The <code>InputStream</code> to read the data from.
   * @exception CMSParsingException If an error occurs while decoding.
   * @exception IOException If an I/O error occurs.
   */
  public EncapsulatedContentInfo(InputStream input) throws CMSParsingException, IOException {
    this();
    if (input instanceof DerInputStream) {
      parse((DerInputStream)input);
    }
    else {
      parse(new DerInputStream(input));
    }
  }

  /**
   * Constructs this EncapsulatedContentInfo from the specified content type OID
   * (its content will have to be set later).
   * @param contentType ObjectID The ObjectID identifying the content type of
   * this EncapsulatedContentInfo.
   */
  public EncapsulatedContentInfo(ObjectID contentType) {
    this();
    super.contentType = contentType;
    // no content set
    this.content = null;
  }

  /**
   * Constructs this EncapsulatedContentInfo from the specified ASN.1 object.
   * @param asn1Object ASN1Object The asn1Object to parse.
   * @exception CMSParsingException If an error occurs while decoding.
   */
  public EncapsulatedContentInfo(ASN1Object asn1Object) throws CMSParsingException {
    this();
    // The object is re-encoded and parsed as a stream so that the one stream parser serves both
    // constructors.
    InputStream oIn = new ByteArrayInputStream(DerCoder.encode(asn1Object));
    try {
      parse(new DerInputStream(oIn));
    }
    catch (IOException ioEx) {
      // Reading from an in-memory byte array cannot fail with an I/O error, so any such error is
      // treated as internal.
      throw new InternalErrorException("Error form ByteArrayInputStream!", ioEx);
    }
  }

  /*
   * Constructor for internal use. Does not initialize any fields but blocksize.
   */
  protected EncapsulatedContentInfo() {
    // A non-positive block size makes toASN1Object emit a definite-length SEQUENCE and a single
    // primitive OCTET STRING, so byte-array content encodes as DER by default unlike the streaming
    // base, which defaults to 2048.
    blockSize = -1;
  }
}
