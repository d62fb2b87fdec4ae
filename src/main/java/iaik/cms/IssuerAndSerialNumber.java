package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Identifies a certificate by the name of its issuer and its serial number.
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 * <code>equals</code> and <code>hashCode</code> compare by value, which allows the use as a hash
 * table key.
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

  private Name issuer;

  private BigInteger serialNumber;

  /**
   * Creates an IssuerAndSerialNumber for the given certificate.
   *
   * @param cert the certificate
   */
  public IssuerAndSerialNumber(X509Certificate cert) {
    // The cast requires the certificate's issuer DN to be an iaik Name; any other Principal type
    // throws ClassCastException.
    issuer = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Creates an IssuerAndSerialNumber from its ASN.1 object.
   *
   * @param obj the ASN.1 SEQUENCE
   * @exception CodingException if the object is not a valid IssuerAndSerialNumber
   */
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the given ASN.1 object into this IssuerAndSerialNumber.
   *
   * @param obj the ASN.1 SEQUENCE
   * @exception CodingException if the object is not a valid IssuerAndSerialNumber
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Exactly two components are required, issuer first and serial number second; any other count
    // is rejected before either is read.
    if (obj.countComponents() != 2) {
      throw new CodingException("Invalid IssuerAndSerialNumber!");
    }
    issuer = new Name(obj.getComponentAt(0));
    serialNumber = (BigInteger) obj.getComponentAt(1).getValue();
  }

  /**
   * Returns this IssuerAndSerialNumber as an ASN.1 SEQUENCE.
   *
   * @return the ASN.1 object
   * @exception CodingException if the issuer name cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  /**
   * Returns the issuer name.
   *
   * @return the issuer name
   */
  public Name getIssuer() {
    return issuer;
  }

  /**
   * Returns the serial number.
   *
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Checks whether the given certificate has this issuer and serial number.
   *
   * @param cert the certificate to check
   * @return true if issuer and serial number match, false otherwise
   */
  public boolean identifiesCert(X509Certificate cert) {
    // Both values must match, so a certificate with the same serial number from another issuer is
    // not identified.
    return serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerDN());
  }

  /**
   * Returns 0, the type code of IssuerAndSerialNumber.
   *
   * @return 0
   */
  public int getKeyIdType() {
    // Type code 0 follows the table in KeyIdentifier and is the ridType 0 accepted by
    // KeyAgreeRecipientInfo.addRecipient.
    return 0;
  }

  /**
   * Returns "IssuerAndSerialNumber".
   *
   * @return the type name
   */
  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
   * Compares issuer name and serial number with the given object.
   *
   * @param obj the object to compare with
   * @return true if obj is an IssuerAndSerialNumber with the same values
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof IssuerAndSerialNumber)) {
      return false;
    }
    IssuerAndSerialNumber other = (IssuerAndSerialNumber) obj;
    return serialNumber.equals(other.serialNumber) && issuer.equals(other.issuer);
  }

  /**
   * Returns a hash code computed from issuer name and serial number.
   *
   * @return the hash code
   */
  public int hashCode() {
    // XOR of the two hashes uses the same fields as equals, so equal objects hash alike.
    return issuer.hashCode() ^ serialNumber.hashCode();
  }

  /**
   * Returns issuer name and serial number as a string.
   *
   * @return the string representation
   */
  public String toString() {
    // The serial number is printed in hexadecimal, e.g. 255 appears as ff.
    return "issuer: " + issuer.getName() + "\nserialNumber: " + serialNumber.toString(16);
  }
}
