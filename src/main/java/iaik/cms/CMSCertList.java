package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.security.cert.Certificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A helper class to serialize CMS SignedData messages containing only
 * the embedded certificate and CRL lists.
 *
 *
 */
public class CMSCertList implements Serializable {

  /**
   * Writes this certificate list to the given stream.
   *
   * @param out
   *    The stream to write this to.
   * @exception IOException
   *    if I/O problems occured while writing.
   */
  public void writeTo( OutputStream out) throws IOException {
    try {
      // Writes the SignedData wrapped in a ContentInfo; encoding errors are rethrown as
      // IOException to fit the stream contract.
      DerCoder.encodeTo( new ContentInfo( signedData).toASN1Object(), out);
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * Custom serialization writes only the DER bytes of the ContentInfo; readObject parses them back
   * from the stream in the same form.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      out.write( toByteArray());
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * Returns a string representation of this SignedData message.
   *
   * @return A string representation of this SignedData message.
   */
  public String toString() {
    return signedData.toString();
  }

  /**
   * Returns the ASN.1 encoded bytes of this SignedData message.
   *
   * @return The ASN.1 encoded bytes of this SignedData message.
   * @exception CMSException
   *    if encoding fails.
   */
  public byte[] toByteArray()
  throws CMSException {
    return new ContentInfo( signedData).toByteArray();
  }

  /**
   * Sets the certificates from the given array.
   *
   * @param cert
   *    The Certificate objects to be included within this SignedData.
   *    May be null or empty.
   */
  public void setCertificateList(final Certificate[] cert) {
    signedData.setCertificates(cert);
  }

  /**
   * Sets the certificates from the given CertificateSet.
   *
   * @param certs
   *    The CertificateSet objects to be included within this SignedData.
   *    May be null or empty.
   */
  public void setCertificateList(final CertificateSet certs) {
    signedData.setCertificateSet(certs);
  }

  /**
   * Sets the CRLs from the given array.
   *
   * @param crl
   *    The CRLs to be included within this SignedData. May be null or empty.
   */
  public void setCRLList(final X509CRL[] crl) {
    signedData.setCRLs(crl);
  }

  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    try {
      ContentInfo info = new ContentInfo(in);
      // The cast assumes the serialized ContentInfo holds SignedData; any other content type
      // raises ClassCastException.
      signedData = (SignedData)info.getContent();
    } catch (CMSParsingException pe) {
      throw new java.io.IOException(pe.toString());
    }
  }

  /**
   * Returns the certificates encapsulated into this SignedData
   * as an array of X509Certificates.
   *
   * @return The certificates encapsulated into this SignedData.
   */
  public X509Certificate[] getX509Certificates() {
    return signedData.getX509Certificates();
  }

  /**
   * Returns the CertificateSet as encapsulated into this SignedData.
   *
   * @return The CertificateSet encapsulated into this SignedData.
   */
  public CertificateSet getCertificateSet() {
    return signedData.getCertificateSet();
  }

  /**
   * Returns the certificates encapsulated into this SignedData
   * as an array of Certificates.
   *
   * @return The certificates encapsulated into this SignedData.
   */
  public Certificate[] getCertificateList() {
    return signedData.getCertificates();
  }

  /**
   * Returns the CRLs encapsulated into this SignedData.
   *
   * @return The CRLs encapsulated into this SignedData.
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  }

  /**
   * Returns the AttributeCertificates encapsulated into this SignedData
   * as an array of AttributeCertificates.
   *
   * @return the AttributeCertificates encapsulated into this SignedData.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return signedData.getAttributeCertificates();
  }

  /**
   * Reads an ASN.1 encoded SignedData structure from the given input stream.
   *
   * @param in
   *    The input stream to read from.
   * @exception IOException
   *    if the parsing of the SignedData fails for I/O reasons.
   * @exception CMSParsingException
   *    if the read data does not represent an ASN.1 encoded SignedData
   *    structure.
   */
  public CMSCertList(final InputStream in)
  throws CMSParsingException, IOException {
    ContentInfo ci = new ContentInfo(in);
    signedData = (SignedData)ci.getContent();
  }

  /**
   * Creates an emtpy CMSCertList.
   */
  public CMSCertList() {
    // An empty list is a SignedData of type data, with no signers and no content, used only to
    // carry certificates and CRLs.
    signedData = new SignedData(ObjectID.cms_data);
  }

  /** The SignedData which is serialized. */
  private SignedData signedData;

  /**
   * Always false, because DebugCMS.getDebugMode() is constantly false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && CMSCertList.debug;


}
