// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/** An X.509 CRL: parsed by the JDK's CertificateFactory("X.509"), to which every method is handed on. */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl;

  /** Reads exactly one CRL from the stream. */
  public X509CRL(InputStream in) throws CRLException, IOException {
    this(parse(in));
  }

  private X509CRL(java.security.cert.X509CRL crl) {
    this.crl = crl;
  }

  private static java.security.cert.X509CRL parse(InputStream in) throws CRLException {
    try {
      java.security.cert.X509CRL crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
      if (crl == null) {
        throw new CRLException("No CRL in input");
      }
      return crl;
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage(), ex);
    }
  }

  public byte[] getEncoded() throws CRLException {
    return crl.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  /**
   * The issuer is whatever the JDK's CRL returns, not a Name as the toolkit's CRL gives, so this
   * differs from getIssuerDN of this stub's X509Certificate, which converts to Name.
   */
  public Principal getIssuerDN() {
    return crl.getIssuerDN();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }
}
