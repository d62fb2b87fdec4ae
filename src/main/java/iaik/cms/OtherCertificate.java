/*
 * Carries a certificate in a format that is not X.509, identified by an object ID and kept as its
 * raw ASN.1 structure. It extends java.security.cert.Certificate, with the format's short name as
 * the certificate type, so it can sit beside X.509 certificates in certificate collections.
 * Encoding, printing and decoding all go through the wrapped ASN1 value, while both verify methods
 * throw and no public key is offered.
 */
package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import java.io.IOException;
import java.io.InputStream;

public class OtherCertificate extends Certificate implements ASN1Type {
  
  /**
   * Set only by the constructors; decode replaces the encoding but keeps this format ID.
   */
  ObjectID otherCertFormat;
  
  ASN1 asn1;
  
  public void verify(PublicKey key, String name) throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, CertificateException {
    // Unchecked, so a caller that verifies every certificate of a collection fails at run time on
    // this type.
    throw new RuntimeException("Method not supported!");    
  }
  
  public void verify(PublicKey key) throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, CertificateException {
    throw new RuntimeException("Method not supported!");
  }
   
  public String toString() {
    return asn1.toString();
  }
  
  public ASN1Object toASN1Object() {
    return asn1.toASN1Object();
  }
  
  public PublicKey getPublicKey() {
    // The content is opaque, so no key is extracted and callers get null.
    return null;
  }
  
  public ObjectID getOtherCertFormat() {
    return otherCertFormat;
  }
  
  public byte[] getEncoded() throws CertificateEncodingException {    
    return asn1.toByteArray();
  }
  
  public void decode(ASN1Object obj) throws CodingException {
    asn1 = new ASN1(obj);
  }
  
  public OtherCertificate(ObjectID otherCertFormat, byte[] cert) throws CodingException {
    // The superclass call must come first, so a null format ID fails inside getShortName before
    // the encoding is checked.
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (cert == null)
      throw new NullPointerException("OtherCert encoding must not be null!");
    asn1 = new ASN1(cert);
  }
  
  public OtherCertificate(ObjectID otherCertFormat, InputStream in) throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (in == null)
      throw new NullPointerException("OtherCert encoding must not be null!");
    try {
      asn1 = new ASN1(in);
    } catch (IOException ex) {
      // Read errors are reported as CodingException, the same type the other constructors use.
      throw new CodingException(ex.getMessage());
    }
  }
  
  public OtherCertificate(ObjectID otherCertFormat, ASN1Object cert) throws CodingException {
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if (cert == null)
      throw new NullPointerException("OtherCert must not be null!");
    asn1 = new ASN1(cert);
  }
}
