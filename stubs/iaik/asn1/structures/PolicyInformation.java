// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** PolicyInformation ::= SEQUENCE { policyIdentifier OBJECT IDENTIFIER, policyQualifiers SEQUENCE OF ... OPTIONAL }. */
public class PolicyInformation {
  private ObjectID policyIdentifier;
  private ASN1Object qualifiers;

  /** Decodes a PolicyInformation; the qualifiers are kept as they are. */
  public PolicyInformation(ASN1Object obj) throws CodingException {
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() > 1) qualifiers = obj.getComponentAt(1);
  }

  /** Returns the policy OID. */
  public ObjectID getPolicyIdentifier() { return policyIdentifier; }

  /** Returns the SEQUENCE. */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (qualifiers != null) seq.addComponent(qualifiers);
    return seq;
  }

  public String toString() { return policyIdentifier.toString(); }
}
