// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/** Attribute certificate issuer in the v2 form. */
public class V2Form extends AttCertIssuer {

  private final GeneralNames issuerName;

  V2Form(GeneralNames issuerName) {
    this.issuerName = issuerName;
  }

  /** Returns 2. */
  public int getVForm() {
    return 2;
  }

  /** Returns the issuerName field (null if absent). */
  public GeneralNames getIssuerName() {
    return issuerName;
  }
}
