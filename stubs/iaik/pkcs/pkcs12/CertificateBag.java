// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** A certificate of a PKCS#12 file. */
public class CertificateBag {

  private final X509Certificate cert;

  CertificateBag(X509Certificate cert) {
    this.cert = cert;
  }

  /** Returns the certificates of the given bags. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    X509Certificate[] certs = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certs[i] = bags[i].cert;
    }
    return certs;
  }
}
