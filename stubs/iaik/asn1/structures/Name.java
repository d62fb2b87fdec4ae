// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.security.Principal;
import javax.security.auth.x500.X500Principal;

/** An X.500 distinguished name (over javax.security.auth.x500.X500Principal). */
public class Name implements Principal {
  private final X500Principal principal;

  /** The name of the given DER encoding; IllegalArgumentException if it is not a Name. */
  public Name(byte[] encoded) { principal = new X500Principal(encoded); }

  /** Decodes the name from its ASN.1 SEQUENCE. */
  public Name(ASN1Object obj) throws CodingException {
    try {
      principal = new X500Principal(DerCoder.encode(obj));
    } catch (IllegalArgumentException e) {
      throw new CodingException("Invalid Name: " + e.getMessage());
    }
  }

  /** Returns the name as an ASN.1 SEQUENCE (RDNSequence). */
  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(principal.getEncoded()); }

  /** Returns the name in RFC 2253 form. */
  public String getName() { return principal.getName(); }

  public boolean equals(Object o) { return o instanceof Name && principal.equals(((Name) o).principal); }

  public int hashCode() { return principal.hashCode(); }

  public String toString() { return principal.toString(); }
}
