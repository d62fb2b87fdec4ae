// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;

/** The CertificatePolicies certificate extension. */
public class CertificatePolicies {

  /** Extension OID 2.5.29.32. */
  public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

  private final PolicyInformation[] policies;

  /** Decodes the extension value, a SEQUENCE OF PolicyInformation. */
  public CertificatePolicies(ASN1Object obj) throws CodingException {
    policies = new PolicyInformation[obj.countComponents()];
    for (int i = 0; i < policies.length; i++) {
      policies[i] = new PolicyInformation(obj.getComponentAt(i));
    }
  }

  /** Returns the policies. */
  public PolicyInformation[] getPolicyInformation() {
    return policies;
  }
}
