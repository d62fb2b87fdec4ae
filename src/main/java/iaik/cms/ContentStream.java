package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS content type that can be encoded and decoded as a stream. The implementing classes are
 * registered with {@link ContentInfoStream} by their content type object identifier and are
 * created there with their no-argument constructor.
 */
public interface ContentStream {

  /**
   * Returns the object identifier of this content type.
   *
   * @return the content type, e.g. <code>ObjectID.cms_signedData</code>
   */
  ObjectID getContentType();

  /**
   * Decodes this content from the given stream. Streaming implementations read only as much as
   * they need and leave the rest to be read by the caller.
   *
   * @param in the stream supplying the encoded content
   * @exception CMSParsingException if the encoding is not of this content type
   * @exception IOException if reading from the stream fails
   */
  void decode(InputStream in) throws CMSParsingException, IOException;

  /**
   * Returns this content as an ASN.1 object.
   *
   * @return the ASN.1 object of this content
   * @exception CMSException if the ASN.1 object cannot be created
   */
  ASN1Object toASN1Object() throws CMSException;

  /**
   * Returns a string representation of this content.
   *
   * @param detailed whether to include the details
   * @return the string representation
   */
  String toString(boolean detailed);

  /**
   * Returns the block size used for encoding the content; a positive block size selects the
   * indefinite-length encoding.
   *
   * @return the block size
   */
  int getBlockSize();

  /**
   * Sets the block size used for encoding the content.
   *
   * @param blockSize the block size
   */
  void setBlockSize(int blockSize);
}
