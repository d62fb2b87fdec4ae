/*
 * Holds a certificate's issuer, as GeneralNames, and its serial number, and is used to recognise a
 * certificate by those two values. For a public-key certificate, the issuer name is wrapped as a
 * single directory name. For an attribute certificate, the issuer names come from its v1 or v2
 * issuer form. identifiesCert rebuilds an instance from a candidate certificate and compares it
 * with equals, which needs equal issuers and numerically equal serials.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;

public class ESSIssuerSerial {
  
  private static boolean debug = DebugCMS.getDebugMode() && ESSIssuerSerial.debug;
  
  private BigInteger serialNumber;
  private GeneralNames issuer;

  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    sb.append("SerialNumber: " + serialNumber + "\n");
    
    sb.append("Issuer: " + issuer + "\n");
    
    return sb.toString();
  }
  
  public ASN1Object toASN1Object() {
    ConstructedType block = new SEQUENCE();
    try {
      // Issuer names come first and the serial INTEGER second, the order decode reads back; an
      // encoding failure of the names is rethrown unchecked.
      block.addComponent(issuer.toASN1Object());
      block.addComponent(new INTEGER(serialNumber));
    } catch (CodingException e) {
      throw new InternalErrorException(e);
    }
    
    return block;    
  }
  
  private void initFrom(X509Certificate cert) {
    GeneralName issuerName = new GeneralName(
        GeneralName.directoryName, (Name)cert.getIssuerDN());
    issuer = new GeneralNames(issuerName);
    serialNumber = cert.getSerialNumber();
  }
  
  private void initFrom(AttributeCertificate attributeCertificate) throws CertificateException {
    AttCertIssuer attCertIssuer = attributeCertificate.getIssuer();
    // form 1: v1Form issuer
    if(attCertIssuer.getVForm() == 1) {
      V1Form v1 = (V1Form)attCertIssuer;
      issuer = v1.getGeneralNames();
    }
    else {
      V2Form v2 = (V2Form)attCertIssuer;
      GeneralNames issuerName = v2.getIssuerName();
      // A v2 form without issuer names cannot supply the issuer, so construction fails with a
      // CertificateException.
      if(issuerName == null)
        throw new CertificateException("Cannot create IssuerSerial from given attribute certificate: insufficient issuer information!");
      issuer = issuerName;
    }
    
    serialNumber = attributeCertificate.getSerialNumber();
  }
  
  public boolean identifiesCert(Certificate cert)
  {
    try {
      // Only a CertificateException turns into false. A certificate of any other type makes the
      // constructor throw IllegalArgumentException, which passes to the caller.
      return this.equals(new ESSIssuerSerial(cert));
    } catch (CertificateException e) {
      return false;
    }
  }
  
  public int hashCode() {
    return issuer.hashCode() + serialNumber.hashCode();
  }
  
  public BigInteger getSerialNumber() { return this.serialNumber; }
  
  public GeneralNames getIssuer() { return this.issuer; }
  
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof ESSIssuerSerial) {
      ESSIssuerSerial rhs = (ESSIssuerSerial) obj;
      result = (this.issuer.equals(rhs.issuer) && 
          (this.serialNumber.compareTo(rhs.serialNumber) == 0));
    }
    return result;
  }
  
  public void decode (ASN1Object block) throws CodingException {
    issuer = new GeneralNames(block.getComponentAt(0));
    // The second component's value is cast to BigInteger, so it must be an INTEGER.
    serialNumber = (BigInteger)block.getComponentAt(1).getValue();
  }
  
  public ESSIssuerSerial(Certificate cert) throws CertificateException {
    if(cert instanceof X509Certificate) {
      initFrom((X509Certificate)cert);
    }
    else if(cert instanceof AttributeCertificate) {
      initFrom((AttributeCertificate)cert);
    }
    else
      throw new IllegalArgumentException("Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
  }
  
  public ESSIssuerSerial(IssuerAndSerialNumber iAndS) {
    // Reuses the Name constructor, so the issuer ends up as a single directory-name entry.
    this(iAndS.getIssuer(), iAndS.getSerialNumber());
  }
 
  public ESSIssuerSerial(Name issuer, BigInteger serialNumber) {
    GeneralName issuerName = new GeneralName(
        GeneralName.directoryName, issuer);
    this.issuer = new GeneralNames(issuerName);
    this.serialNumber = serialNumber;
  }

  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }
  
  public ESSIssuerSerial(ASN1Object issuerSerialObj) throws CodingException {
    decode(issuerSerialObj);
  }

  
}
