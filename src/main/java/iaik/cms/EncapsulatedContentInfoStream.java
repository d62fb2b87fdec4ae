package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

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
public class EncapsulatedContentInfoStream {

  protected ObjectID contentType;
  protected InputStream contentStream;
  /**
   * Default 2048 makes streamed output chunked and indefinite length; subclasses override it.
   */
  protected int blockSize = 2048;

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

  public String toString(boolean printContent) {
    StringBuffer buffer = new StringBuffer();
    // Throws if the content type is not set.
    buffer.append("ContentType: " + contentType.getName() + " \n");
    if (contentStream != null) {
      buffer.append("Content data supplied from input stream.");
    }
    else {
      buffer.append("no content!");
    }
    return buffer.toString();
  }

  public String toString() {
    return toString(false);
  }

  /**
   * Get this object's ASN.1 defined type.
   * @return ASN1Object This object's ASN.1 defined type's ASN.1 object.
   * @exception CMSException When something goes wrong.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType == null) {
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least the content type must be set!");
    }

    // The SEQUENCE is always indefinite length because the content length of a stream is not known
    // in advance.
    ConstructedType encapsulatedContentInfo = new SEQUENCE(true);
    encapsulatedContentInfo.addComponent(contentType);
    if (contentStream != null) {
      OCTET_STRING encapsulatedContent;
      if (blockSize > 0) {
        // A positive block size writes the stream as a constructed OCTET STRING in blockSize-byte
        // pieces.
        encapsulatedContent = new OCTET_STRING(contentStream, blockSize);
      }
      else {
        encapsulatedContent = new OCTET_STRING(contentStream);
      }
      ASN1Object encapsulatedContentTag = new CON_SPEC(0, encapsulatedContent);
      // The [0] wrapper is indefinite for the same reason, whatever the block size.
      encapsulatedContentTag.setIndefiniteLength(true);
      encapsulatedContentInfo.addComponent(encapsulatedContentTag);
    }

    return encapsulatedContentInfo;
  }

  /**
   * Set the block size for writing content streams.
   * @param blockSize the block size to use.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Does this EncapsulatedContentInfo contain content?
   * @return <i>true</i> if it has content; <i>false</i> otherwise.
   */
  public boolean hasContent() {
    if (contentStream == null) {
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
    return contentType;
  }

  /**
   * Get an input stream containing the content data.
   * @return InputStream with the content data or <i>null</i>, if no content supplied.
   */
  public InputStream getContentInputStream() {
    return contentStream;
  } // getContentInputStream()

  protected void parse(DerInputStream asn1Stream) throws CMSParsingException, IOException {
    DerInputStream encapsulatedContentInfo;
    encapsulatedContentInfo = asn1Stream.readSequence();

    contentType = encapsulatedContentInfo.readObjectID();
    // A tag of -1 marks the end of the SEQUENCE, meaning the optional eContent is absent.
    if (encapsulatedContentInfo.nextTag() == -1) {
      contentStream = null;
    }
    else {
      DerInputStream encapsulatedContentTag = encapsulatedContentInfo.readContextSpecific();
      // 4 is the OCTET STRING tag
      if (encapsulatedContentTag.nextTag() == 4) {
        // The content stream stays tied to the underlying input; it must be read before anything
        // further is parsed from that input.
        contentStream = encapsulatedContentTag.readOctetString();
      }
      else {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Constructors ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Constructs this EncapsulatedContentInfo from the specified content data InputStream and
   * content type OID.
   * @param content InputStream The content data of this EncapsulatedContentInfo.
   * @param contentType ObjectID The ObjectID identifying the content type of
   * this EncapsulatedContentInfo.
   */
  public EncapsulatedContentInfoStream(InputStream content, ObjectID contentType) {
    this();
    this.contentType = contentType;
    this.contentStream = content;
  }

  /**
   * Reads the DER encoded EncapsulatedContent data from the specified <code>InputStream</code>
   * and constructs this EncapsulatedContent from it.
   * @param input InputStream The <code>InputStream</code> to read the data from.
   * @exception CMSParsingException If an error occurs while decoding.
   * @exception IOException If an I/O error occurs.
   */
  public EncapsulatedContentInfoStream(InputStream input) throws CMSParsingException, IOException {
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
   * (its stream will have to be set later).
   * @param contentType ObjectID The ObjectID identifying the content type of
   * this EncapsulatedContentInfo.
   */
  public EncapsulatedContentInfoStream(ObjectID contentType) {
    this();
    this.contentType = contentType;
    // no content set
    this.contentStream = null;
  }

  /*
   * Constructor for internal use. Does not initialize any fields.
   */
  protected EncapsulatedContentInfoStream() {
  }

}
