/*
 * Wraps exactly one originator identifier: an IssuerAndSerialNumber, a SubjectKeyID or an
 * OriginatorPublicKey, as key-id types 0, 1 and 4. It encodes that choice as a CMS CHOICE: type 0
 * goes out untagged, type 1 under context tag [0], and any other type under [1]. decode reverses
 * this by reading the context-specific tag, and forwards the stored SecurityProvider to
 * OriginatorPublicKey so the key can be rebuilt. Type, name, hash and equality all delegate to the
 * wrapped identifier, so it must be set by a constructor or by decode before any of them is
 * called.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

class OriginatorIdentifierOrKey implements KeyIdentifier {
  private static boolean debug = DebugCMS.getDebugMode() && OriginatorIdentifierOrKey.debug;
  
  private KeyIdentifier identifier;
  
  /**
   * Set only by the two-argument constructor, before decode runs; if it stays null,
   * OriginatorPublicKey falls back to the default SecurityProvider.
   */
  private SecurityProvider provider;
  
  public String toString() {
    StringBuffer buff = new StringBuffer(String.valueOf(getKeyIdTypeName()));
    buff.append(": ");
    buff.append(identifier.toString());
    return buff.toString();
  }
  
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object asn1Object;
    // 0: IssuerAndSerialNumber, 1: SubjectKeyID, otherwise OriginatorPublicKey
    if (identifier.getKeyIdType() == 0) {
      asn1Object = identifier.toASN1Object();
    } else if (identifier.getKeyIdType() == 1) {
      // Tagged implicitly under [0], which matches decode forcing the [0] content back to an OCTET
      // STRING.
      asn1Object = new CON_SPEC(0, identifier.toASN1Object(), true);
    } else
      asn1Object = new CON_SPEC(1, identifier.toASN1Object(), true);
    return asn1Object;
  }
  
  public int hashCode() {
    // Uses the wrapped identifier's hash, which stays consistent with equals because equals also
    // compares the wrapped identifiers.
    return identifier.hashCode();
  }
  
  public KeyIdentifier getOriginatorIdentifier() {
    return identifier;
  }
  
  public String getKeyIdTypeName() {
    return identifier.getKeyIdTypeName();
  }
  
  public int getKeyIdType() {
    return identifier.getKeyIdType();
  }
  
  public boolean equals(Object obj) {    
    if (this == obj)
      return true;
    if (!(obj instanceof OriginatorIdentifierOrKey))
      return false;
    OriginatorIdentifierOrKey origKey = (OriginatorIdentifierOrKey)obj;
    // Identifiers of different kinds are never equal, so a SubjectKeyID never matches an
    // IssuerAndSerialNumber even if their contents coincide.
    if (getKeyIdType() != origKey.getKeyIdType())
      return false;
    
    return identifier.equals(origKey.getOriginatorIdentifier());
  }
  
  public void decode(ASN1Object obj) throws CodingException {
    // A value that is not context-specific can only be the untagged IssuerAndSerialNumber branch.
    if (!obj.isA(ASN.CON_SPEC)) {
      identifier = new IssuerAndSerialNumber(obj);
      return;
    }
    
    CON_SPEC conSpec = (CON_SPEC)obj;
    int tag = conSpec.getAsnType().getTag();
    // [0] SubjectKeyIdentifier is an IMPLICIT OCTET STRING, [1] OriginatorPublicKey an IMPLICIT SEQUENCE.
    conSpec.forceImplicitlyTagged(tag == 0 ? ASN.OCTET_STRING : ASN.SEQUENCE);
            
    if (tag == 0) {
      identifier = new SubjectKeyID((ASN1Object)conSpec.getValue());
    } else if (tag == 1) {
      identifier = new OriginatorPublicKey(
          (ASN1Object)conSpec.getValue(), provider);
    } else {
      // Any tag other than 0 or 1, for example [2], is rejected here after being forced to
      // SEQUENCE above.
      throw new CodingException("Invalid tag (" + tag +
                                ") in OriginatorIdentifierOrKey engoding!");    
    }
  }
  
  /**
   * Constructs a new OriginatorIdentifierOrKey object.
   *
   * @param id KeyIdentifier
   */
  public OriginatorIdentifierOrKey(KeyIdentifier id) {    
    // An OriginatorPublicKey reports type 4 and is accepted; types 2 or 3 reach the exception even
    // though the argument is a KeyIdentifier.
    int id_type = id.getKeyIdType();
    // only IssuerAndSerialNumber (0), SubjectKeyID (1) and OriginatorPublicKey (4) are allowed
    if ((id_type != 0) &&
        (id_type != 1) &&
        (id_type != 4) ) {
      throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, SubjectKeyID, or "
                                         + "OriginatorPublicKey");
    }
    identifier = id;
  }
  
  public OriginatorIdentifierOrKey(ASN1Object obj, SecurityProvider provider) throws CodingException {
    this.provider = provider;
    decode(obj);
  }
  
  public OriginatorIdentifierOrKey(ASN1Object obj) throws CodingException {
    decode(obj);
  }
  
  /**
   * Default constructor.
   */
  public OriginatorIdentifierOrKey() {
  }
}
