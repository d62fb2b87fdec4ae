// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/** Attribute certificate issuer in the v1 form: plain GeneralNames. */
public class V1Form extends AttCertIssuer {

  private final GeneralNames names;

  V1Form(GeneralNames names) {
    this.names = names;
  }

  /** Returns 1. */
  public int getVForm() {
    return 1;
  }

  /** Returns the issuer names. */
  public GeneralNames getGeneralNames() {
    return names;
  }
}
