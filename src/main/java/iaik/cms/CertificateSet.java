package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * (Abstract syntax) class representing the CertificateSet type of CMS.
 * <pre>
 * CertificateSet ::= SET OF CertificateChoices
 *
 * CertificateChoices ::= CHOICE {
 *    iaik.x509.X509Certificate,
 *  [0] IMPLICIT ExtendedCertificate,      -- obsolete, not supported
 *  [1] iaik.x509.attr.AttributeCertificate, -- v1
 *  [2] iaik.x509.attr.AttributeCertificate, -- v2
 *  [3] OtherCertificateFormat }
 *
 * OtherCertificateFormat ::= SEQUENCE {
 * 		otherCertFormat OBJECT IDENTIFIER,
 * 		otherCert       OtherCertificateChoice }
 *
 * </pre>
 * @see iaik.cms.SignedData
 */
public class CertificateSet  {

  /** This vector holds all the certificates in this set. */
  private Vector entries;

  /** Debug flag */
  private static boolean debug = DebugCMS.getDebugMode() && CertificateSet.debug;

  /**
   * Write the CMS CertificateSet value data to the specified output
   * stream.
   *
   * @param out the output stream.
   * @exception IOException if an I/O related error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    // DerCoder signals encoding failures with CodingException, but this method may only throw
    // IOException, so the failure is rewrapped and only its text survives.
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * The summary gives the total entry count and the attribute and other counts; the X.509 count is
   * not printed separately and equals the total minus the other two.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( "Certificates: " + entries.size() );
    sb.append( " -- " + countAttributeCertificates() + " attribute certificate(s), ");
    sb.append( countOtherCertificates() + " other certificate(s)\n");
    return sb.toString();
  }

  /**
   * Return the ASN1 object for this CertificateSet.
   *
   * @return the ASN1 object.
   * @exception CodingException if the ASN.1 structure could not be created.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // The entries are emitted in insertion order; the SET is built as given, with no sorting or
    // duplicate removal done here.
    SET certSet = new SET();
    Certificate [] certs = getCertificates();

    for (int i = 0; i < certs.length; i++) {
      
      // Untagged X.509 certificates are the plain CHOICE alternative; every other alternative must
      // be wrapped in a context specific tag so a decoder can tell them apart.
      if (certs[i] instanceof X509Certificate) {
        certSet.addComponent( (((X509Certificate)certs[i])).toASN1Object() );
      } else if (certs[i] instanceof AttributeCertificate) {
        // Any attribute certificate whose version is not 1 is written under tag [2], so an
        // unexpected version value still encodes as a v2 choice.
        int tag = 2;
        if (((AttributeCertificate)certs[i]).getVersion() == 1) {
          tag = 1;
        }
        // The last CON_SPEC argument marks the tag as implicit, replacing the inner SEQUENCE tag;
        // decode relies on this when it reads the tagged body as a SEQUENCE.
        certSet.addComponent( new CON_SPEC( tag, ((AttributeCertificate)certs[i]).toASN1Object(), true ) );
      } else if (certs[i] instanceof OtherCertificate) {
        // Tag [3] wraps a SEQUENCE of the format OID followed by the certificate body, mirroring
        // the OtherCertificateFormat layout that decode reads back.
        int tag = 3;
        OtherCertificate otherCert = (OtherCertificate)certs[i];
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent( otherCert.getOtherCertFormat() );
        sequence.addComponent( otherCert.toASN1Object() );
        certSet.addComponent( new CON_SPEC( tag, sequence, true ) );
      } else {
        // addCertificate only admits the three handled types, so this branch is reached only if
        // such an entry got into the vector some other way.
        throw new CodingException("Unknown certificate type: " + certs[i].getType() + "!");
      }
    }

    return certSet;
  }

  /**
   * Set the certificates of this set to the specified array of
   * certificates. After calling this method the set contains
   * only these certificates.
   *
   * @param certs the certificates to be included in this set,
   *        replacing any preexisting certificates.
   */
  public void setCertificates(Certificate[] certs) {
    // Clearing first gives replace semantics; if addCertificates then throws on an unsupported
    // type, the set keeps only the certificates added before that entry.
    entries.removeAllElements();
    addCertificates(certs);
  }
  

  /**
   * Remove all certificates from this certificate set.
   */
  public void removeAllCertificates() {
    entries.removeAllElements();
  }


  /**
   * Check whether this CertificateSet is empty, i.e., it does not contain 
   * any certificates.
   *
   * @return <code>true</code> if this set does not contain any certificates, 
   *         <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return (entries.isEmpty());
  }


  /**
   * Returns a set of X.509 certificates in this CMS' certificate set.
   *
   * @return an array of X509Certificate objects; empty if no X.509 certificates
   *        are contained in this CMS' certificate set.
   *
   * @see iaik.cms.CertificateSet#getCertificates
   * @see iaik.cms.CertificateSet#getAttributeCertificates
   * @see iaik.x509.X509Certificate
   */
  public X509Certificate[] getX509Certificates() {
    // The filter preserves insertion order and returns a fresh array, so callers may modify the
    // result without affecting this set.
    Vector certVector = new Vector();
    Enumeration certEnum = entries.elements();
    Object nextEntry;

    while (certEnum.hasMoreElements()) {
      nextEntry = certEnum.nextElement();
      if (nextEntry instanceof X509Certificate) {
        certVector.addElement( nextEntry );
      }
    }

    X509Certificate[] x509 = new X509Certificate[certVector.size()];
    certVector.copyInto( x509 );

    return x509;
  }
  
  /**
   * Returns the first X.509 certificate of this set identified by the given
   * certificate identifier.
   *
   * @param ci the identifier of the requested certificate.
   * @return the matching certificate, or <code>null</code> if none matches.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier ci) {
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      // Every entry is cast to Certificate before its type check, which holds because
      // addCertificate and decode only ever store Certificate subclasses.
      Certificate cert = (Certificate)certEnum.nextElement();
      // Matching goes by the type string rather than by instanceof, so the cast below assumes
      // every entry reporting "X.509" is an X509Certificate.
      if (cert.getType().equalsIgnoreCase("X.509")) {
        if (ci.identifiesCert((X509Certificate)cert)) {
          return (X509Certificate)cert;
        }
      }
    }
    return null;
  }
  
  
  /**
   * Returns the set of other certificates in this CMS' certificate set.
   *
   * @return an array of OtherCertificate objects; empty if no
   * such certificates are contained in this CMS' certificate set.
   *
   * @see iaik.cms.CertificateSet#getCertificates
   * @see iaik.x509.X509Certificate
   */
  public OtherCertificate[] getOtherCertificates() {
    Vector certVector = new Vector();
    Enumeration certEnum = entries.elements();
    Object nextEntry;

    while (certEnum.hasMoreElements()) {
      nextEntry = certEnum.nextElement();
      if (nextEntry instanceof OtherCertificate) {
        certVector.addElement( nextEntry );
      }
    }
    OtherCertificate[] result = new OtherCertificate[certVector.size()];
    certVector.copyInto(result);
    return result;
  }
  
  /**
   * Returns the set of certificates in this CMS' certificate set. Please note, 
   * that here X.509 public key certificates, X.509 attribute certificates as well as other
   * certificates are returned. If you want to get only the public key certificates,
   * use <code>getX509Certificates</code>. If you want to get only the attribute certificates,
   * use <code>getAttributeCertificates</code>.
   *
   * @return an array of Certificate objects.
   *
   * @see iaik.cms.CertificateSet#getX509Certificates
   * @see iaik.cms.CertificateSet#getAttributeCertificates
   * @see iaik.x509.X509Certificate
   * @see iaik.x509.attr.AttributeCertificate
   */
  public Certificate[] getCertificates() {
    // copyInto fills a new array of exactly the current size; an empty set yields a zero length
    // array, never null.
    Certificate [] certs = new Certificate[entries.size()];
    entries.copyInto(certs);
    return certs;

  }

  /**
   * Returns a set of X.509 attribute certificates in this CMS' certificate set.
   *
   * @return an array of AttributeCertificate objects; empty
   *        if no X.509 attribute certificates
   *        are contained in this CMS' certificate set.
   *
   * @see iaik.cms.CertificateSet#getCertificates
   * @see iaik.x509.attr.AttributeCertificate
   */
  public AttributeCertificate[] getAttributeCertificates() {
    Vector certVector = new Vector();
    Enumeration certEnum = entries.elements();
    Object nextEntry;

    while (certEnum.hasMoreElements()) {
      nextEntry = certEnum.nextElement();
      if (nextEntry instanceof AttributeCertificate) {
        certVector.addElement( nextEntry );
      }
    }

    AttributeCertificate [] ac = new AttributeCertificate[certVector.size()];
    certVector.copyInto( ac );
    return ac;
  }

  /**
   * 
   * Returns the attribute certificate types in this CertificateSet:
   * 0 if no attribute certificate is contained,
   * 1 if the only attribute certificates are V1,
   * 2 if at least one V2 attribute certificate is contained.
   * 
   * @return 0, 1 or 2 as described above.
   */
  public int getAttributeCertificateType() {
    // The scan stops at the first version 2 certificate; otherwise type becomes 1 once any other
    // attribute certificate is seen. Example: entries v1, v1 give 1; v1, v2 give 2; none gives 0.
    int type = 0;
    Enumeration certEnum = entries.elements();
    Object nextEntry = null;
    while (certEnum.hasMoreElements()) {
      nextEntry = certEnum.nextElement();
      if (nextEntry instanceof AttributeCertificate) {
        if (((AttributeCertificate)nextEntry).getVersion() == 2) {
          return 2;
        }
        type = 1;
      }
    }
    return type;
  }

  /**
   * Decodes the CertificateSet from the given input stream.
   * @param in InputStream the encoded set of certificates
   * @exception CMSParsingException if the encoding is malformed.
   * @exception IOException if an I/O related error occurs.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {

    // A DerInputStream is reused as is so the caller's read position is kept; any other stream is
    // wrapped.
    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);

    DerInputStream set = ((DerInputStream)in).readSet();
    // untagged entries are X.509 certificates; context specific tags
    // select the other certificate choices (read with underlying tag SEQUENCE).

    try {
      // nextTag returns -1 once the SET's contents are exhausted, which ends the loop.
      while (set.nextTag() > -1) {

        if (set.nextIsContextSpecific()) {
          // The implicitly tagged body is read as if it had tag 16 (SEQUENCE), so the certificate
          // constructors can parse it as an ordinary SEQUENCE.
          int tag = set.readContextSpecific(16);

          switch (tag) {
            case 0: throw new CMSParsingException("PKCS#6 extended certificates are obsolete and therefore not supported!");
            case 1:
            // Both [1] and [2] go to the same parser; which attribute certificate version was read
            // comes from the certificate itself, not from the tag.
            case 2: entries.addElement(new AttributeCertificate(set));
            break;
            case 3:
            // The format OID is read first because OtherCertificate is given the identifier and
            // the stream positioned on the remaining certificate body.
            DerInputStream ois = set.readSequence();
            ObjectID otherCertFormat = ois.readObjectID();
              try {
                entries.addElement(new OtherCertificate(otherCertFormat, ois));
              } catch (CodingException ex) {
                throw new CMSParsingException("Error parsing other cert: " + ex.getMessage());
              }
              break;
            default:
              throw new CMSParsingException("Invalid implicit tag " + tag + " for CertificateChoices!");
          }
        } else {
          // Any untagged element is parsed as an X.509 certificate; a malformed one raises
          // CertificateException, which is reported below as a parsing error.
          entries.addElement(new X509Certificate(set));
        }
      }
    } catch (CertificateException ex) {
      // A failure part way through leaves the certificates parsed so far in the set.
      throw new CMSParsingException(ex.getMessage());
    }

  }
  /**
   * Count the X.509 public key certificates contained in this certificate set.
   */
  private int countX509Certificates() {
    int count = 0;
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof X509Certificate) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Count the other certificates contained in this certificate set.
   */
  private int countOtherCertificates() {
    int count = 0;
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof OtherCertificate) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Count the X.509 attribute certificates contained in this certificate set.
   */
  private int countAttributeCertificates() {
    int count = 0;
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof AttributeCertificate) {
        count++;
      }
    }
    return count;
  }

  /**
   * Check whether or not this certificate set contains X.509 public key certificates.
   *
   * @return true if this certificate set contains X.509 public key certificates, false otherwise.
   */
  public boolean containsX509Certificates() {
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof X509Certificate) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check whether or not this certificate set contains other certificates.
   *
   * @return true if this certificate set contains other certificates, false otherwise.
   */
  public boolean containsOtherCertificates() {
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof OtherCertificate) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check whether or not this certificate set contains X.509 attribute certificates.
   *
   * @return true if this certificate set contains X.509 attribute certificates, false otherwise.
   */
  public boolean containsAttributeCertificates() {
    Enumeration certEnum = entries.elements();
    while (certEnum.hasMoreElements()) {
      if (certEnum.nextElement() instanceof AttributeCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add an array of (X.509 public key, X.509 attribute or other) certificates to this
   * certificate set.
   *
   * @param certs an array of (X.509 public key, X.509 attribute or other) certificates.
   */
  public void addCertificates(Certificate[] certs) {
    for (int i = 0; i < certs.length; i++) {
      addCertificate(certs[i]);
    }
  }

  /**
   * Add a (X.509 public key, X.509 attribute or other) certificate to the certificate set.
   *
   * @param cert the certificate to add.
   * @exception IllegalArgumentException if the certificate is of any other type.
   */
  public void addCertificate(Certificate cert) {

    // Only these three types can be encoded by toASN1Object, so anything else is refused here
    // rather than at encoding time.
    if ((cert instanceof X509Certificate) ||
        (cert instanceof AttributeCertificate) ||
        (cert instanceof OtherCertificate)) {
      entries.addElement(cert);
    } else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates " + 
                                            "or iaik.x509.attr.AttributeCertificates " +
                                            "or iaik.cms.OtherCertificates are allowed!");
    }
  }

  /**
   * Constructor to create a CertificateSet from an input stream supplying
   * an encoded CertificateSet.
   * @param in InputStream the encoded set of certificates
   * @exception IOException if an I/O related error occurs.
   * @exception CMSParsingException if the encoding is malformed.
   */
  public CertificateSet(InputStream in) throws IOException, CMSParsingException  {
    // The no argument constructor must run first so the entry vector exists before decode adds to
    // it.
    this();
    decode(in);
  }

  /**
   * Creates an empty CertificateSet.
   */
  public CertificateSet() {
    entries = new Vector();
  }

}
