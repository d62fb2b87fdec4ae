// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.attr;

/** The issuer of an attribute certificate, in the v1 or the v2 form. */
public abstract class AttCertIssuer {

  AttCertIssuer() {
  }

  /** Returns 1 for {@link V1Form}, 2 for {@link V2Form}. */
  public abstract int getVForm();
}
