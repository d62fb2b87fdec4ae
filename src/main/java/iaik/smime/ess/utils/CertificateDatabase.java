package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

/**
 *  A <em>CertificateDatabase</em> is used to gather additional informations.
 *
 */
public interface CertificateDatabase {
  
  /**
   * This method must deliver all X509Certificate objects from the specified 
   * certificate chain. 
   * If the specified CertificateIdentifier does not contain all intermediate 
   * certificates of the specified certificate chain, the CertificateDatabase
   * implementation must resolve the intermediate certificates referenced.
   *
   * @param certID the identifier of the certificate chain
   * @return the certificate chain as an array of X509Certificate objects. The
   * first element should be the requested certificate itself. The last element
   * should be a root CA certificate
   * @exception CertificateDatabaseException if getting the certificates is
   * not possible
   */
  public X509Certificate[] getCertificateChain(CertificateIdentifier certID)
    throws CertificateDatabaseException;
  
  /**
   * This method must deliver the first X509Certificate object that matches
   * the the specified CertificateIdentifier. Other than getCertificateChain(..)
   * this call <EM>must not</EM> resolve the chain of trust and just has to
   * deliver the first requested certificate found.
   *
   * @param certID the identifier of the certificate chain
   * @return the first X509Certificate object that matches
   * the the specified CertificateIdentifier 
   * @exception CertificateDatabaseException if getting the certificate is
   * not possible
   */
  public X509Certificate getCertificate(CertificateIdentifier certID) 
    throws CertificateDatabaseException;

}
