/*
 * Identifies a certificate by the 20-byte SHA-1 hash of its encoding, optionally paired with its
 * issuer and serial number. The certificate constructors hash through calculateCertHash, which
 * uses the stored security provider or the default one. identifiesCert rebuilds such an ID from a
 * candidate certificate and compares it against this one. toASN1Object and decode use a SEQUENCE
 * holding the hash as an OCTET STRING, followed by the optional issuer-serial.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class ESSCertID implements ASN1Type {

  private static boolean debug = DebugCMS.getDebugMode() && ESSCertID.debug;
  
  private byte[] certHash;
  private ESSIssuerSerial issuerSerial;
  /**
   * Consulted for hashing; null means the default provider is looked up on each hash calculation.
   */
  private SecurityProvider securityProvider;
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    sb.append("CertHash: " + Util.toString(certHash) + "\n");
    
    if(issuerSerial != null)
      sb.append("IssuerSerial: " + issuerSerial + "\n");
    
    return sb.toString();
  }
  
  public ASN1Object toASN1Object() {
    if(certHash == null)
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    
    ConstructedType block = new SEQUENCE();
    
    block.addComponent(new OCTET_STRING(certHash));
    
    if(issuerSerial != null) {
      block.addComponent(issuerSerial.toASN1Object());
    }
    
    return block;    
  }
  
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }
  
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }
  
  public void setCertHash(byte[] certHash) {
    if(certHash == null)
      throw new IllegalArgumentException("Cert hash is not allowed to be null!");
    
    // The length check matches the SHA-1 digest size that calculateCertHash produces.
    if(certHash.length != 20)
      throw new IllegalArgumentException("Cert hash has to be 20 bytes long!");
    
    this.certHash = certHash;
  }
  
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    
    try {
      // Includes the issuer-serial in the rebuilt ID only when this one has it, since equals
      // treats a one-sided issuer-serial as a mismatch. A certificate that cannot be encoded or
      // described simply counts as not identified, while a missing hash algorithm still
      // propagates.
      return this.equals(new ESSCertID(cert, (this.issuerSerial != null), securityProvider));
    } catch (CertificateException e) {
      // does not identify this cert.
    }
    
    return false;
    
  }
  
  public int hashCode() {
    return Util.calculateHashCode(certHash);
  }

  public SecurityProvider getSecurityProvider() { return this.securityProvider; }
  
  public ESSIssuerSerial getIssuerSerial() { return this.issuerSerial; }
  
  public byte[] getCertHash() { return this.certHash; }

  public boolean equals (Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof ESSCertID))
      return false;

    ESSCertID other = (ESSCertID)obj;
    
    // first check hash
    if(!CryptoUtils.equalsBlock(certHash, other.certHash))
      return false;
    
    // Once the hashes match, both issuer-serials must be present and equal, or both absent.
    if((issuerSerial != null) && (other.issuerSerial != null)) {
      return issuerSerial.equals(other.issuerSerial);
    } else {
      return ((issuerSerial == null) && (other.issuerSerial == null));
    }
  }

  public void decode (ASN1Object block) throws CodingException {
    certHash = (byte[])block.getComponentAt(0).getValue();
    if(certHash == null)
      throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");
    
    if(certHash.length != 20)
      throw new CodingException("Invalid ESSCertID encoding: cert hash has to be 20 bytes long!");
    
    // A second component is taken as the issuer-serial; any later components are ignored.
    if(block.countComponents() == 2) {
      issuerSerial = new ESSIssuerSerial(block.getComponentAt(1));
    }
  }
  
  public void calculateCertHash(byte[] encodedCert) throws NoSuchAlgorithmException {
    SecurityProvider sProvider = this.securityProvider;
    if(sProvider == null) {
      sProvider = SecurityProvider.getSecurityProvider();
    }
    
    // Always hashes with SHA-1, so the result is 20 bytes, as setCertHash and decode demand.
    this.certHash = sProvider.getHash(AlgorithmID.sha1, encodedCert);
  }
 
  public ESSCertID(Certificate cert, boolean includeIssuerSerial, SecurityProvider provider) throws CertificateException, NoSuchAlgorithmException {
    this.securityProvider = provider;
    byte[] encodedCert = cert.getEncoded();
    // The provider must be stored before hashing, because calculateCertHash reads it.
    calculateCertHash(encodedCert);
    
    if(includeIssuerSerial) {
      issuerSerial = new ESSIssuerSerial(cert);
    }
  }

  public ESSCertID(Certificate cert, boolean includeIssuerSerial) throws CertificateException, NoSuchAlgorithmException {
    this(cert, includeIssuerSerial, null);
  }
  
  public ESSCertID(ASN1Object certIDObj) throws CodingException {
    decode(certIDObj);
  }
  
  public ESSCertID() {}
  
}
