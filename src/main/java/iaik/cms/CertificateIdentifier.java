package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A key identifier that refers to a certificate.
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Checks whether this identifier refers to the given certificate.
   *
   * @param cert the certificate to check
   * @return true if this identifier identifies the certificate, false otherwise
   */
  boolean identifiesCert(X509Certificate cert);
}
