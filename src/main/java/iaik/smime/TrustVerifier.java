package iaik.smime;

import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * Decides whether a certificate chain is trusted. A chain is trusted when every
 * certificate is valid now, each one is signed by the next one, and the chain reaches
 * one of the trusted certificates of this verifier (either as a member of the chain or
 * as the issuer of its last certificate). Subclasses may override {@link #verifyChain}.
 */
public class TrustVerifier {

  private Vector trusted = new Vector();

  /**
   * Creates a TrustVerifier that trusts the given certificates (e.g. root CAs).
   *
   * @param trustedCertificates the trusted certificates
   */
  public TrustVerifier(X509Certificate[] trustedCertificates) {
    // The certificates are copied into the Vector, so later changes to the array do not alter
    // trust.
    for (int i = 0; i < trustedCertificates.length; i++) {
      trusted.addElement(trustedCertificates[i]);
    }
  }

  /**
   * Verifies the given chain.
   *
   * @param chain the chain, the end entity certificate at index 0
   * @return true if the chain is trusted, false otherwise
   */
  public boolean verifyChain(X509Certificate[] chain) {
    // A null or empty chain is never trusted.
    if (chain == null || chain.length == 0) {
      return false;
    }
    try {
      for (int i = 0; i < chain.length; i++) {
        X509Certificate cert = chain[i];
        // Checked before the trust lookup, so an expired trusted certificate also makes the chain
        // untrusted.
        cert.checkValidity();
        if (trusted.contains(cert)) {
          return true;
        }
        // Inside the chain the next member is taken as issuer. Only the last certificate's issuer
        // is looked up among the trusted ones.
        X509Certificate issuer = (i + 1 < chain.length) ? chain[i + 1] : findTrustedIssuer(cert);
        if (issuer == null) {
          return false;
        }
        // A failed signature check throws, and the method returns false.
        cert.verify(issuer.getPublicKey());
        // Example: [leaf, intermediate] with the root trusted but not in the chain. The leaf is
        // verified with the intermediate key, and the intermediate with the root found by subject.
        // The root's validity is then checked.
        if (i + 1 == chain.length) {
          // the issuer of the last certificate is a trusted one
          issuer.checkValidity();
          return true;
        }
      }
    } catch (Exception ex) {
      // expired, not yet valid, or a signature that does not verify
    }
    return false;
  }

  /**
   * Returns the trusted certificate whose subject is the issuer of the given certificate.
   */
  private X509Certificate findTrustedIssuer(X509Certificate cert) {
    for (int i = 0; i < trusted.size(); i++) {
      X509Certificate t = (X509Certificate) trusted.elementAt(i);
      // The first trusted certificate with a matching subject is used; others with the same
      // subject are not tried.
      if (t.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        return t;
      }
    }
    return null;
  }
}
