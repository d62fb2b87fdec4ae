/*
 * Holds the optional certificates and revocation information that a CMS originator can attach.
 * They sit in a CertificateSet and a RevocationInfoChoices, and the no-argument constructor
 * creates both empty, so the accessors can call into them directly. Encoding yields a SEQUENCE
 * holding the set as [0] and the revocation infos as [1], and leaves out any part that is empty.
 * Stream decoding reads context-specific components from a DER SEQUENCE and replaces the matching
 * field. The ASN1Object form first re-encodes to DER and then runs the same stream parser. The
 * decoding constructors call the no-argument one first, so a part missing from the encoding reads
 * as an empty container.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import java.security.cert.Certificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OriginatorInfo {
  private static boolean debug = DebugCMS.getDebugMode() && OriginatorInfo.debug;

  /**
   * Replaced wholesale by setCertificateSet or decode; setCertificates instead changes the
   * contents of the current set.
   */
  private CertificateSet certificateSet;
  
  private RevocationInfoChoices revocationInfoChoices;

  /**
   * A CMSException from building the ASN.1 form is rethrown as an IOException that carries its
   * text, so callers only handle I/O failures.
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  public String toString() {
    StringBuffer buff = new StringBuffer();
    if (certificateSet != null)
      buff.append(certificateSet);
    if (revocationInfoChoices != null)
      buff.append(revocationInfoChoices);
    return buff.toString();
  }
  
  public ASN1Object toASN1Object() throws CMSException {
    // With both containers empty the result is an empty SEQUENCE, since each part is added only
    // when it has content.
    SEQUENCE originatorInfo = new SEQUENCE();
    
    try {
      if ((certificateSet != null) && (!certificateSet.isEmpty())) 
        originatorInfo.addComponent(new CON_SPEC(0,
                                                 certificateSet.toASN1Object(), true));     
      
      if ((revocationInfoChoices != null) && (!revocationInfoChoices.isEmpty())) 
        originatorInfo.addComponent(new CON_SPEC(1,
                                                 revocationInfoChoices.toASN1Object(), true));
    } catch (CodingException e) {
      throw new CMSException(e.toString());
    }
    return originatorInfo;
  }
  
  public void setRevocationInfoChoices(RevocationInfoChoices infoChoices) {
    // Null clears the current container instead of storing null, so revocationInfoChoices stays
    // usable for the getters below.
    if (infoChoices == null) 
      revocationInfoChoices.removeAllRevocationInfos();
    else
      revocationInfoChoices = infoChoices;
  }
  
  public void setCertificates(Certificate[] certs) {
    certificateSet.setCertificates(certs);
  }
  
  public void setCertificateSet(CertificateSet set) {
    // The given set is stored as is; toASN1Object and getCertificate check for null, the other
    // certificate accessors call it directly.
    certificateSet = set;
  }
  
  public void setCRLs(X509CRL[] crls) {
    // A null array and a zero-length array both clear the CRLs; a non-empty array goes to
    // setRevocationInfos on the current container.
    if ((crls == null) || (crls.length == 0))
      revocationInfoChoices.removeAllRevocationInfos();
    else {
      revocationInfoChoices.setRevocationInfos(crls);
    }
  }
  
  public boolean isEmpty() {
    // True only when both parts are empty; a single CRL or a single certificate makes it false.
    if (certificateSet.isEmpty() && revocationInfoChoices.isEmpty())
      return true;
    return false;
  }
  
  public X509Certificate[] getX509Certificates() {
    return certificateSet.getX509Certificates();
  }
  
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices;
  }
  
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return revocationInfoChoices.getOtherRevocationInfos();
  }
  
  public OtherCertificate[] getOtherCertificates() {
    return certificateSet.getOtherCertificates();
  }
  
  public Certificate[] getCertificates() {
    return certificateSet.getCertificates();
  }
  
  public CertificateSet getCertificateSet() {
    return certificateSet;
  }
  
  public X509Certificate getCertificate(CertificateIdentifier certIdentifier) throws CMSException {    
    // A null set and a set without a match give the same exception, so callers never receive null.
    if (certificateSet == null)
      throw new CMSException("Certificate not found!");
    
    X509Certificate cert = certificateSet.getX509Certificate(certIdentifier);
    if (cert == null)
      throw new CMSException("Certificate not found!");
    
    return cert;  
  }
  
  public X509CRL[] getCRLs() {
    return revocationInfoChoices.getX509CRLs();
  }
  
  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet.getAttributeCertificates();
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {    
    DerInputStream derIn  ;
    // An existing DerInputStream is used directly, so parsing continues at the caller's current
    // position instead of adding another wrapper.
    if (in instanceof DerInputStream)
        derIn = (DerInputStream) in;
    else
        derIn = new DerInputStream(in);
    DerInputStream origInfo = derIn.readSequence();
    
    int tag;
    try {
      for (;;) {
        // Parsing stops at the first component that is not context-specific; if a tag repeats, the
        // later value replaces the earlier one.
        if (!origInfo.nextIsContextSpecific()) return;
        
        // implicitly tagged SET (17)
        tag = origInfo.readContextSpecific(17);
        switch (tag) {
        case 0:
          certificateSet = new CertificateSet(origInfo);
          break;
        case 1:
          revocationInfoChoices = new RevocationInfoChoices(origInfo);
          break;
        default:
          // For example, a [2] component is rejected; the catch below turns this and any
          // CMSParsingException from the two constructors into an IOException.
          throw new CMSParsingException("Invalid implicit tag "+tag+"!");
        }
      }
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! "+ex.getMessage());
    }
  }
  
  public void decode(ASN1Object obj) throws CMSParsingException {
    // Round-trips through DER so that a single stream parser serves both input forms; any failure,
    // including an IOException, comes back as a CMSParsingException.
    byte[] encodedObject = DerCoder.encode(obj);
    if (encodedObject == null)
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    try {
      decode(new ByteArrayInputStream(encodedObject));
    } catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }
  
  public boolean containsCertificates() {
    if (certificateSet.isEmpty())
      return false;
    
    return true;
  }
  
  public boolean containsCRLs() {
    if (revocationInfoChoices.isEmpty())
      return false;
    
    return true;
  }
  
  public OriginatorInfo(InputStream in) throws IOException, CMSParsingException {
    // Runs first so that a part absent from the encoding is an empty container rather than null.
    this();
    decode(in);
  }
  
  public OriginatorInfo(ASN1Object obj) throws CMSParsingException {
    this();
    decode(obj);
  }
  
  public OriginatorInfo() {
    certificateSet = new CertificateSet();
    revocationInfoChoices = new RevocationInfoChoices();
  }
  
}
