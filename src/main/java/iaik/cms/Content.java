package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * A CMS content type that is held in memory. The implementing classes are registered with
 * {@link ContentInfo} by their content type object identifier and are created there with their
 * no-argument constructor.
 */
public interface Content extends ContentStream {

  /**
   * Decodes this content from the given ASN.1 object.
   *
   * @param obj the ASN.1 object of the content
   * @exception CMSParsingException if the object is not of this content type
   */
  void decode(ASN1Object obj) throws CMSParsingException;

  /**
   * Returns the DER encoding of this content.
   *
   * @return the encoding
   * @exception CMSException if the content cannot be encoded
   */
  byte[] getEncoded() throws CMSException;
}
