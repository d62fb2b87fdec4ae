// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.Extension;

/** An X.509 attribute certificate (RFC 5755), decoded with Bouncy Castle's ASN.1 classes. */
public class AttributeCertificate extends java.security.cert.Certificate {

  private final byte[] encoded;
  private final org.bouncycastle.asn1.x509.AttributeCertificate cert;

  /** Reads exactly one attribute certificate from the stream. */
  public AttributeCertificate(InputStream in) throws IOException, CertificateException {
    super("X.509 attribute certificate");
    ASN1Primitive obj = new ASN1InputStream(in).readObject();
    if (obj == null) {
      throw new CertificateParsingException("No attribute certificate in input");
    }
    try {
      cert = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(obj);
      encoded = cert.getEncoded(ASN1Encoding.DER);
    } catch (RuntimeException ex) {
      throw new CertificateParsingException("Invalid attribute certificate: " + ex.getMessage());
    }
  }

  /** Returns 1 for a v1, 2 for a v2 attribute certificate. */
  public int getVersion() {
    return cert.getAcinfo().getVersion().intValueExact() + 1;
  }

  /** Returns the serial number. */
  public BigInteger getSerialNumber() {
    return cert.getAcinfo().getSerialNumber().getValue();
  }

  /** Returns the issuer as {@link V1Form} or {@link V2Form}. */
  public AttCertIssuer getIssuer() throws CertificateException {
    ASN1Encodable issuer = cert.getAcinfo().getIssuer().getIssuer();
    try {
      if (issuer instanceof org.bouncycastle.asn1.x509.V2Form) {
        org.bouncycastle.asn1.x509.GeneralNames names = ((org.bouncycastle.asn1.x509.V2Form) issuer).getIssuerName();
        return new V2Form(names == null ? null : generalNames(names));
      }
      return new V1Form(generalNames(issuer));
    } catch (Exception ex) {
      throw new CertificateParsingException("Cannot decode issuer: " + ex.getMessage());
    }
  }

  private static GeneralNames generalNames(ASN1Encodable names) throws IOException, CodingException {
    return new GeneralNames(DerCoder.decode(names.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
  }

  /**
   * Returns the decoded extension (CertificatePolicies or SubjectKeyIdentifier), or null if the
   * certificate does not contain it.
   *
   * @throws X509ExtensionInitException if the extension cannot be decoded or is not supported
   */
  public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
    AttributeCertificateInfo info = cert.getAcinfo();
    Extension ext = info.getExtensions() == null ? null
        : info.getExtensions().getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier((String) oid.getValue()));
    if (ext == null) {
      return null;
    }
    try {
      byte[] extnValue = ext.getExtnValue().getOctets();
      if (oid.equals(CertificatePolicies.oid)) {
        return new CertificatePolicies(DerCoder.decode(extnValue));
      }
      if (oid.equals(SubjectKeyIdentifier.oid)) {
        return new SubjectKeyIdentifier(ASN1OctetString.getInstance(extnValue).getOctets());
      }
    } catch (Exception ex) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid.getName() + ": " + ex.getMessage());
    }
    // Any extension other than CertificatePolicies and SubjectKeyIdentifier ends here with an
    // exception whenever the certificate contains it, so this stub cannot return any other
    // extension type. The IAIK toolkit, in contrast, decodes every extension type it has
    // registered.
    throw new X509ExtensionInitException("Extension " + oid.getName() + " is not supported");
  }

  /** Returns the certificate as ASN.1 object. */
  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(encoded);
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return encoded.clone();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    verify(Signature.getInstance(cert.getSignatureAlgorithm().getAlgorithm().getId()), key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(Signature.getInstance(cert.getSignatureAlgorithm().getAlgorithm().getId(), sigProvider), key);
  }

  private void verify(Signature sig, PublicKey key) throws CertificateException, InvalidKeyException,
      SignatureException {
    sig.initVerify(key);
    try {
      sig.update(cert.getAcinfo().getEncoded(ASN1Encoding.DER));
    } catch (IOException ex) {
      throw new CertificateEncodingException(ex.getMessage());
    }
    if (!sig.verify(cert.getSignatureValue().getOctets())) {
      throw new SignatureException("Attribute certificate signature does not verify");
    }
  }

  /** Attribute certificates carry no public key: returns null. */
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "AttributeCertificate v" + getVersion() + ", serial " + getSerialNumber();
  }
}
