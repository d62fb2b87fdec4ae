package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps elements passed in the constructor into Attribute objects.
 * This class is not part of the public API. Do not use!
 */
class CMSAttributes extends Attributes {

  public int size() {
    // Counts the raw stored elements, including any that are not yet wrapped as Attribute.
    return super.attributes_.size();
  }

  /**
   * Replaces every raw ASN1Object element with an Attribute built from it, so code that reads the
   * list as Attribute objects can cast each entry. Elements that are already Attribute objects are
   * left alone.
   */
  private void wrapElements() throws CodingException {
    for (int i = 0; i < super.attributes_.size(); i++) {
      Object o = super.attributes_.elementAt(i);
      if (o instanceof ASN1Object) {
        super.attributes_.setElementAt(new Attribute((ASN1Object)o), i);
      }
    }
  }

  /**
   * Constructs a CMSAttributes from the given attributes.
   *
   * @param attributes
   *   The attributes.
   */
  CMSAttributes(final Attribute[] attributes) {
    // Elements passed in are already Attribute objects, so no wrapping is needed here.
    super(attributes);
  }

  /**
   * Constructs a CMSAttributes from the attributes
   * provided in byte array.
   *
   * @param attributes
   *   The attributes as a byte array.
   * @exception CodingException
   *   if parsing or decoding fails.
   */
  CMSAttributes(final byte[] attributes) throws CodingException {
    super(attributes);
    wrapElements();
  }

  /**
   * Constructs a CMSAttributes by reading it from an input stream.
   *
   * @param in
   *   The InputStream to read from.
   * @exception IOException
   *   if an I/O error occures.
   * @exception CodingException
   *   if parsing or decoding fails.
   */
  CMSAttributes(final InputStream in) throws IOException, CodingException  {
    super(in);
    wrapElements();
  }

  /**
   * Creates a CMSAttributes from an ASN1 object.
   *
   * @param asn1
   *   The ASN1 object.
   * @exception CodingException
   *   if parsing or decoding fails.
   */
  CMSAttributes(ASN1Object asn1) throws CodingException {
    super(asn1);
    wrapElements();
  }

  /**
   * Creates an empty CMSAttributes.
   */
  CMSAttributes() {
  }
}
