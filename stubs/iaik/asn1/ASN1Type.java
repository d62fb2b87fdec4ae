// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

/** A type that converts to and from an ASN1Object. */
public interface ASN1Type {
  /** Returns the ASN.1 form of this value. */
  ASN1Object toASN1Object() throws CodingException;
  /** Initializes this value from its ASN.1 form. */
  void decode(ASN1Object obj) throws CodingException;
}
