// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.security.dh.ESDHPublicKey;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Set;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An X.509 certificate: parsed by the JDK's CertificateFactory("X.509"), to which every method is
 * handed on; the JDK cannot parse certificates with X9.42 Diffie-Hellman keys, these are parsed by
 * Bouncy Castle's CertificateFactory. Issuer and subject are returned as {@link Name}; an X9.42
 * DH key ("dhpublicnumber") is returned as {@link ESDHPublicKey}.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final String DH_PUBLIC_NUMBER = "1.2.840.10046.2.1";
  private static CertificateFactory bcFactory;

  private final java.security.cert.X509Certificate cert;
  private final PublicKey publicKey;

  /** Parses a DER encoded certificate. */
  public X509Certificate(byte[] encoded) throws CertificateException {
    this(parse(encoded));
  }

  /** Reads exactly one certificate from the stream. */
  public X509Certificate(InputStream in) throws CertificateException, IOException {
    // Only one DER value with a definite length of up to four length bytes is read, so PEM or
    // indefinite-length input fails here, while the toolkit's constructor also accepts PEM.
    this(parse(readTLV(in)));
  }

  private X509Certificate(java.security.cert.X509Certificate cert) throws CertificateException {
    this.cert = cert;
    PublicKey key = cert.getPublicKey();
    if (!(key instanceof ESDHPublicKey)
        && DH_PUBLIC_NUMBER.equals(SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getAlgorithm().getId())) {
      try {
        key = new ESDHPublicKey(key.getEncoded());
      } catch (InvalidKeyException ex) {
        throw new CertificateParsingException("Invalid DH public key: " + ex.getMessage());
      }
    }
    this.publicKey = key;
  }

  private static java.security.cert.X509Certificate parse(byte[] encoded) throws CertificateException {
    try {
      return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(encoded));
    } catch (CertificateException ex) {
      synchronized (X509Certificate.class) {
        if (bcFactory == null) {
          bcFactory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
        }
      }
      try {
        return (java.security.cert.X509Certificate) bcFactory.generateCertificate(new ByteArrayInputStream(encoded));
      } catch (CertificateException ex2) {
        throw ex;
      }
    }
  }

  /** Reads one DER value (tag, definite length, contents) from the stream. */
  private static byte[] readTLV(InputStream in) throws IOException, CertificateException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int tag = in.read();
    int first = in.read();
    if (tag < 0 || first < 0) {
      throw new CertificateParsingException("No certificate in input");
    }
    out.write(tag);
    out.write(first);
    long length = first;
    if (first > 0x80 && first <= 0x84) {
      length = 0;
      for (int i = 0; i < (first & 0x7F); i++) {
        int b = in.read();
        if (b < 0) {
          throw new EOFException("Truncated certificate");
        }
        out.write(b);
        length = (length << 8) | b;
      }
    } else if (first >= 0x80) {
      throw new CertificateParsingException("Certificate must be DER encoded with definite length");
    }
    byte[] contents = in.readNBytes((int) length);
    if (contents.length != length) {
      throw new EOFException("Truncated certificate");
    }
    out.write(contents);
    return out.toByteArray();
  }

  /** Returns the certificate as ASN.1 object. */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(cert.getEncoded());
    } catch (CertificateEncodingException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Returns the decoded extension (SubjectKeyIdentifier or CertificatePolicies), or null if the
   * certificate does not contain it.
   *
   * @throws X509ExtensionInitException if the extension cannot be decoded or is not supported
   */
  public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
    // Only SubjectKeyIdentifier and CertificatePolicies are decoded here, and any other extension
    // present throws X509ExtensionInitException, whereas the toolkit returns an extension object
    // for it.
    byte[] value = cert.getExtensionValue((String) oid.getValue());
    if (value == null) {
      return null;
    }
    try {
      byte[] extnValue = ASN1OctetString.getInstance(value).getOctets();
      if (oid.equals(SubjectKeyIdentifier.oid)) {
        return new SubjectKeyIdentifier(ASN1OctetString.getInstance(extnValue).getOctets());
      }
      if (oid.equals(CertificatePolicies.oid)) {
        return new CertificatePolicies(DerCoder.decode(extnValue));
      }
    } catch (Exception ex) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid.getName() + ": " + ex.getMessage());
    }
    throw new X509ExtensionInitException("Extension " + oid.getName() + " is not supported");
  }

  /** Returns the issuer as {@link Name}. */
  public Principal getIssuerDN() {
    return name(cert.getIssuerX500Principal());
  }

  /** Returns the subject as {@link Name}. */
  public Principal getSubjectDN() {
    return name(cert.getSubjectX500Principal());
  }

  private static Name name(X500Principal p) {
    return new Name(p.getEncoded());
  }

  /** Returns the public key; an ESDHPublicKey for an X9.42 DH key. */
  public PublicKey getPublicKey() {
    // Apart from the X9.42 DH case, this is the JDK's own key object, whereas the toolkit returns
    // its own key classes for the algorithms it implements.
    return publicKey;
  }

  public X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public String toString() {
    return cert.toString();
  }
}
