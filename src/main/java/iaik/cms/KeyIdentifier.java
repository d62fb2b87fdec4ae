package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * Identifies a key (or the certificate holding it) in a CMS structure. The type codes are
 * 0 IssuerAndSerialNumber, 1 SubjectKeyIdentifier, 2 RecipientKeyIdentifier, 3 KEKIdentifier
 * and 4 OriginatorPublicKey. Implementations compare by value.
 */
public interface KeyIdentifier extends ASN1Type {

  /**
   * Returns the type code of this key identifier.
   *
   * @return the type code (0 to 4, see above)
   */
  int getKeyIdType();

  /**
   * Returns the name of the type of this key identifier.
   *
   * @return the type name, e.g. "IssuerAndSerialNumber"
   */
  String getKeyIdTypeName();
}
