package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;

/**
 * Identifies an entity, e.g. a mail list (RFC 2634, 4.2), by the issuer and serial number or by
 * the subject key identifier of its certificate.
 * <pre>
 * EntityIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier SubjectKeyIdentifier }
 * </pre>
 */
public class EntityIdentifier implements ASN1Type {

  private CertificateIdentifier identifier;

  /**
   * Creates an EntityIdentifier from an issuer and serial number.
   *
   * @param issuerAndSerialNumber the issuer and serial number
   */
  public EntityIdentifier(IssuerAndSerialNumber issuerAndSerialNumber) {
    // Rejects null. A SubjectKeyID identifier can only come from decode.
    if (issuerAndSerialNumber == null)
      throw new IllegalArgumentException("Cannot create EntityIdentifier. Missing identifier!");
    this.identifier = issuerAndSerialNumber;
  }

  /**
   * Creates an EntityIdentifier from its ASN.1 representation.
   *
   * @param obj an IssuerAndSerialNumber SEQUENCE or a SubjectKeyIdentifier OCTET STRING
   * @exception CodingException if the object is no valid EntityIdentifier
   */
  public EntityIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Decodes the choice: an OCTET STRING is a subject key identifier, anything else an issuer
   * and serial number.
   *
   * @param obj an IssuerAndSerialNumber SEQUENCE or a SubjectKeyIdentifier OCTET STRING
   * @exception CodingException if the object is no valid EntityIdentifier
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The alternatives differ by universal tag: an OCTET STRING is a subject key identifier. Any
    // other type is left to the IssuerAndSerialNumber decoder.
    if (obj.isA(ASN.OCTET_STRING))
      identifier = new SubjectKeyID(obj);
    else
      identifier = new IssuerAndSerialNumber(obj);
  }

  /**
   * Returns the ASN.1 representation of the chosen identifier.
   *
   * @return the ASN.1 representation
   * @exception CodingException if the identifier cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Written without a tag, since the two alternatives already differ by their universal tags.
    return identifier.toASN1Object();
  }

  /**
   * Compares the identifiers.
   *
   * @param obj the object to compare
   * @return true if obj is an EntityIdentifier with an equal identifier
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof EntityIdentifier))
      return false;
    CertificateIdentifier other = ((EntityIdentifier)obj).identifier;
    // Equality rests only on the identifier, the same value hashCode uses, so the two agree.
    return (identifier == null) ? (other == null) : identifier.equals(other);
  }

  /**
   * Returns the hash code of the identifier.
   *
   * @return the hash code
   */
  public int hashCode() {
    return (identifier == null) ? 0 : identifier.hashCode();
  }

  /**
   * Returns a string representation of the identifier.
   *
   * @return the identifier as string
   */
  public String toString() {
    return String.valueOf(identifier);
  }

}
