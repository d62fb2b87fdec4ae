package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import java.security.cert.CRL;
import java.security.cert.Certificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Type for non-X509 CRLs.
 * <pre>
 * OtherRevocationInfoFormat ::= SEQUENCE {
 *   otherRevInfoFormat OBJECT IDENTIFIER,
 *   otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre>
 *
 */
public class OtherRevocationInfo extends CRL
  implements ASN1Type {

  /**
   * The other revocation info format.
   */
  ObjectID otherRevInfoFormat;


  /**
   * The other revocation Info/
   */
  ASN1 otherRevInfo;


  /**
   * Returns a String representation of this OtherRevocationInfo object.
   *
   * @return the String representation of this OtherRevocationInfo object.
   */
  public String toString() {
    // Only the wrapped otherRevInfo value is printed; the format OID is not part of the string.
    return otherRevInfo.toString();
  }


  /**
   * Declared abtract in ASN1Type.
   * Returns this object as an ASN1Object.
   *
   * @return a ASN1Object representing this Object.
   */
  public ASN1Object toASN1Object() {
    // The result covers otherRevInfo alone, not the OID. A caller that needs the full
    // OtherRevocationInfoFormat SEQUENCE must pair it with getOtherRevInfoFormat() itself.
    return otherRevInfo.toASN1Object();
  }


  /**
   * Not supported; always throws a RuntimeException.
   */
  public boolean isRevoked(final Certificate certificate) {
    throw new RuntimeException("Method not supported!");
  }


  /**
   * Returns the other revocation info format of this OtherRevocationInfo.
   *
   * @return the other revoction info format of this OtherRevocationInfo.
   */
  public ObjectID getOtherRevInfoFormat() {
    return otherRevInfoFormat;
  }


  /**
   * Get the DER encoded OtherRevocationInfo object.
   * @return the DER encoded OtherRevocationInfo object.
   * @exception CodingException if the DER encoding failed.
   */
  public byte[] getEncoded()
    throws CodingException {
    // As with toASN1Object, these bytes hold only otherRevInfo and carry no format OID.
    return otherRevInfo.toByteArray();
  }


  /**
   * Decode the given ASN1Object to a OtherRevocationInfo object.
   *
   * @param object the ASN1Object to decode.
   *
   * @exception CodingException if the given ASN1Object could not be decoded
   *  to a OtherRevocationInfo. Note that the given ASN1Object may already
   *  be modifed by this method.
   */
  public void decode(final ASN1Object object)
    throws CodingException {
    // Only otherRevInfo is replaced; otherRevInfoFormat keeps the value given to the constructor.
    otherRevInfo = new ASN1(object);
  }


  /**
   * Make an OtherRevocationInfo object decoding the given byte array.
   * The information will not be verified.
   *
   * @param otherRevInfoFormat the other revocation information format
   * @param encoding the DER encoded OtherRevocationInfo object.
   *
   * @exception CodingException if the given byte array could not be decoded
   *   to a OtherRevocationInfo.
   * @exception NullPointerException if the given byte array is
   *   <code>null</code>.
   */
  public OtherRevocationInfo(final ObjectID otherRevInfoFormat, final byte[] encoding)
    throws CodingException
  {
    // The super call has to come first, so a null format OID fails here with a
    // NullPointerException before the encoding is checked. The CRL type name is the OID's short
    // name.
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (encoding == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    }
    otherRevInfo = new ASN1(encoding);
  }


  /**
   * Make an OtherRevocationInfo object decoding the encoded object.
   * The information will not be verified.
   *
   * @param otherRevInfoFormat the other revocation information format
   * @param in the DER encoded OtherRevocationInfo object.
   *
   * @exception CodingException if the given stream could not be decoded
   *   to a OtherRevocationInfo.
   * @exception NullPointerException if the given stream is
   *   <code>null</code>.
   */
  public OtherRevocationInfo(final ObjectID otherRevInfoFormat, final InputStream in)
    throws CodingException
  {
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (in == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    }
    try {
      otherRevInfo = new ASN1(in);
    } catch (final IOException ex) {
      // Only the message is carried over into the CodingException; the IOException itself is not
      // attached as a cause.
      throw new CodingException(ex.getMessage());
    }
  }


  /**
   * Make an OtherRevocationInfo object decoding the encoded object.
   * The information will not be verified.
   *
   * @param otherRevInfoFormat the other revocation information format
   * @param asn1Object the ASN1Object to decode.
   *
   * @exception CodingException if the given ASN1Object could not be decoded
   *  to a OtherRevocationInfo. Note that the given ASN1Object may already
   *  be modifed by this method.
   * @exception NullPointerException if the given ASN1Object is
   *   <code>null</code>.
   */
  public OtherRevocationInfo(final ObjectID otherRevInfoFormat, final ASN1Object asn1Object)
    throws CodingException
  {
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if (asn1Object == null) {
      throw new NullPointerException("OtherRevInfo must not be null!");
    }
    otherRevInfo = new ASN1(asn1Object);
  }


}
