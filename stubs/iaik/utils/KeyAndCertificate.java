// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import iaik.x509.X509Certificate;
import java.security.Key;
import java.security.PrivateKey;

/** A private key together with its certificate chain. */
public class KeyAndCertificate {

  private final PrivateKey key;
  private final X509Certificate[] chain;

  /** Creates a holder for the key and its chain (leaf first). */
  public KeyAndCertificate(PrivateKey key, X509Certificate[] chain) {
    this.key = key;
    this.chain = chain;
  }

  /** Returns the private key. */
  public Key getKey() {
    return key;
  }

  /** Returns the certificate chain. */
  public X509Certificate[] getCertificateChain() {
    return chain;
  }
}
