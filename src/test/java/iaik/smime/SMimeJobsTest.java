/*
 * Round-trips S/MIME content through raw mail bytes. Each test builds a content object from the
 * named fixture keys and certificates and writes it with Fixtures.mail. It then checks the raw
 * text for the expected MIME marker and parses the bytes back with Fixtures.readMail. Last, it
 * checks the parsed object through verify, getContent or the attribute getters. Signed,
 * certs-only, compressed and PKCS#10 content are covered, along with the canonicalizer's line-end
 * handling and signer attributes read back from a parsed signature.
 */
package iaik.smime;

import static org.junit.Assert.*;

import iaik.Fixtures;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import javax.mail.Multipart;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

/** S/MIME jobs S1, S2, S4, S6, S9, S10: mail written with javax.mail and read back from its bytes. */
public class SMimeJobsTest {

  /**
   * Parses the bytes into a message and returns its decoded content, which for the S/MIME types
   * here is the content class the callers cast to.
   */
  private static Object read(byte[] mail) throws Exception {
    return Fixtures.readMail(mail).getContent();
  }

  /**
   * Builds unsent signed text with the fixture signer's key, certificate and chain. The implicit
   * flag picks the form: true gives the encapsulated application/pkcs7-mime form and false gives
   * multipart/signed, which the first test checks in the raw bytes.
   */
  private static SignedContent signedText(boolean implicit, String text) throws Exception {
    SignedContent sc = new SignedContent(implicit);
    sc.setText(text);
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(Fixtures.key("signer"), Fixtures.cert("signer"));
    return sc;
  }

  @Test
  public void s1SignedDetachedAndImplicit() throws Exception {
    // Both forms go through the same round trip; only the expected Content-Type marker differs.
    for (boolean implicit : new boolean[] { false, true }) {
      byte[] mail = Fixtures.mail(signedText(implicit, "Hello signed world"));
      // ISO-8859-1 maps each byte to one char, so the search for the ASCII marker works on any
      // body bytes.
      assertTrue(new String(mail, StandardCharsets.ISO_8859_1)
          .contains(implicit ? "application/pkcs7-mime" : "multipart/signed"));
      SignedContent sc = (SignedContent) read(mail);
      // verify returns the certificate whose signature checked, so equality proves both that the
      // signature is intact and who the signer is.
      assertEquals(Fixtures.cert("signer"), sc.verify());
      assertEquals("Hello signed world", sc.getContent());
    }
  }

  @Test
  public void s1SignedMultipartBareLf() throws Exception {
    // The two parts carry bare LF line ends, which must go onto the wire as CRLF so the receiver
    // hashes the same bytes that were signed.
    SMimeMultipart mp = new SMimeMultipart();
    SMimeBodyPart text = new SMimeBodyPart();
    text.setText("line one\nline two\n");
    mp.addBodyPart(text);
    SMimeBodyPart att = new SMimeBodyPart();
    att.setText("attachment\n");
    att.setFileName("a.txt");
    mp.addBodyPart(att);
    SignedContent sc = new SignedContent(false);
    sc.setContent(mp);
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(Fixtures.key("signer"), Fixtures.cert("signer"));
    byte[] mail = Fixtures.mail(sc);
    String s = new String(mail, StandardCharsets.ISO_8859_1);
    // The canonical CRLF form is what is written, not the bare LF text that was set.
    assertTrue(s.contains("line one\r\nline two\r\n"));

    SignedContent back = (SignedContent) read(mail);
    assertEquals(Fixtures.cert("signer"), back.verify());
    Multipart body = (Multipart) back.getContent();
    assertEquals(2, body.getCount());
    // The parsed first part returns the CRLF text, not the bare LF text that was set.
    assertEquals("line one\r\nline two\r\n", body.getBodyPart(0).getContent());
    assertEquals("a.txt", body.getBodyPart(1).getFileName());
  }

  @Test
  public void s1CanonicalizerStreams() throws Exception {
    // The canonicalizer is taken from the global parameters, so this checks the one the library
    // uses by default.
    Canonicalizer c = SMimeParameters.getCanonicalizer();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    java.io.OutputStream os = c.canonicalizeOutputStream(out, "text/plain", null);
    // The writes split line ends across calls: "a\r" then "bc" gives a lone CR, which becomes
    // CRLF, and "\nd" gives a bare LF, which also becomes CRLF. The empty write must change
    // nothing. The result is "a\r\nbc\r\nd".
    for (String block : new String[] { "", "a\r", "bc", "\nd" }) {
      os.write(block.getBytes(StandardCharsets.US_ASCII));
    }
    assertEquals("a\r\nbc\r\nd", out.toString("US-ASCII"));

    // On the input side the leading LF comes back as CRLF, while the final line end of "\nbody\n"
    // is not returned.
    java.io.InputStream is = c.canonicalizeInputStream(new iaik.utils.LineInputStream(
        new ByteArrayInputStream("\nbody\n".getBytes(StandardCharsets.US_ASCII))), "b");
    StringBuilder read = new StringBuilder();
    for (int b; (b = is.read()) != -1;) {
      read.append((char) b);
    }
    assertEquals("\r\nbody", read.toString());
  }

  @Test
  public void s1ChangedBodyFailsVerification() throws Exception {
    String mail = new String(Fixtures.mail(signedText(false, "Pay 100 EUR")), StandardCharsets.ISO_8859_1);
    // multipart/signed carries the text in clear, so a plain string replace changes the signed
    // body without touching the signature part.
    byte[] changed = mail.replace("Pay 100 EUR", "Pay 900 EUR").getBytes(StandardCharsets.ISO_8859_1);
    SignedContent sc = (SignedContent) read(changed);
    try {
      sc.verify();
      fail("changed body verified");
    } catch (iaik.cms.CMSSignatureException expected) {
      // the digest no longer matches
    }
    // a body cut off before its first boundary, or before the signature part
    String truncated = mail.substring(0, mail.indexOf("\r\n\r\n") + 4);
    // Cut right after the header block, the body has no boundary at all and parsing fails already
    // with an IOException.
    assertThrows(java.io.IOException.class,
        () -> read(truncated.getBytes(StandardCharsets.ISO_8859_1)));
    // Cut before the signature part, the message still parses, but getContent then fails with a
    // MessagingException.
    String unsigned = mail.substring(0, mail.indexOf("Content-Type: application/pkcs7-signature"));
    SignedContent cut = (SignedContent) read(unsigned.getBytes(StandardCharsets.ISO_8859_1));
    assertThrows(javax.mail.MessagingException.class, () -> cut.getContent());
  }

  @Test
  public void s2CertsOnly() throws Exception {
    // Both values of the first constructor argument must give the same certs-only result.
    for (boolean creating : new boolean[] { true, false }) {
      s2CertsOnly(new SignedContent(creating, SignedContent.CERTS_ONLY));
    }
  }

  /**
   * A certs-only message carries only a certificate chain and a CRL, with no signer and no
   * content.
   */
  private static void s2CertsOnly(SignedContent sc) throws Exception {
    sc.setCertificates(Fixtures.chain("signer"));
    sc.setCRLs(new X509CRL[] { Fixtures.crl() });
    byte[] mail = Fixtures.mail(sc);
    assertTrue(new String(mail, StandardCharsets.ISO_8859_1).contains("certs-only"));

    SignedContent back = (SignedContent) read(mail);
    assertEquals(SignedContent.CERTS_ONLY, back.getSMimeType());
    Certificate[] certs = back.getCertificates();
    // The chain comes back in the order it was set: signer first, then the CA.
    assertEquals(2, certs.length);
    assertEquals(Fixtures.cert("signer"), certs[0]);
    assertEquals(Fixtures.cert("ca"), certs[1]);
    // The CRL is compared by its encoding.
    assertArrayEquals(Fixtures.crl().getEncoded(), back.getCRLs()[0].getEncoded());
    try {
      // With no signer info there is nothing to verify, so verify throws.
      back.verify();
      fail("certs-only message verified");
    } catch (iaik.cms.CMSSignatureException expected) {
      // nothing signed
    }
  }

  @Test
  public void s4Compressed() throws Exception {
    StringBuilder text = new StringBuilder();
    // 100 repetitions of a 12-character phrase give 1200 highly repetitive characters to compress.
    for (int i = 0; i < 100; i++) {
      text.append("compress me ");
    }
    CompressedContent cc = new CompressedContent();
    cc.setCompressionAlgorithm(iaik.cms.CMSAlgorithmID.zlib_compress);
    cc.setText(text.toString());
    // The compressed content is passed twice, along with its own content type.
    byte[] mail = Fixtures.mail(cc, cc.getContentType(), cc);
    assertTrue(new String(mail, StandardCharsets.ISO_8859_1).contains("compressed-data"));

    CompressedContent back = (CompressedContent) read(mail);
    assertEquals(text.toString(), back.getContent());
  }

  @Test
  public void s6CertificateRequest() throws Exception {
    X509Certificate cert = Fixtures.cert("signer");
    // The request is built with Bouncy Castle, signed with the signer's key through the SunRsaSign
    // provider, and encoded to the bytes the test later compares against.
    byte[] request = new PKCS10CertificationRequest("SHA256withRSA",
        new X500Principal("CN=Requester"), cert.getPublicKey(), null, Fixtures.key("signer"),
        "SunRsaSign").getEncoded();
    PKCS10Content content = new PKCS10Content();
    content.setCertRequest(new CertificateRequest(new ByteArrayInputStream(request)));
    byte[] mail = Fixtures.mail(content, content.getContentType(), null);
    assertTrue(new String(mail, StandardCharsets.ISO_8859_1).contains("application/pkcs10"));

    PKCS10Content back = (PKCS10Content) read(mail);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    back.getCertRequest().writeTo(out);
    // Writing the parsed request back must reproduce the original encoding byte for byte.
    assertArrayEquals(request, out.toByteArray());

    // A well-formed MIME body of type application/pkcs10 whose base64 payload is no certificate
    // request; parsing must fail with an IOException.
    String broken = "Content-Type: application/pkcs10\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + "AQIDBA==\r\n";
    try {
      read(broken.getBytes(StandardCharsets.US_ASCII));
      fail("no request parsed");
    } catch (java.io.IOException expected) {
      // not a PKCS#10 request
    }
  }

  @Test
  public void s9StandardSignerAttributes() throws Exception {
    X509Certificate encCert = Fixtures.cert("recipient1");
    PrivateKey key = Fixtures.key("signer");
    // One second is allowed before the start because a signing time can be truncated to whole
    // seconds.
    long before = System.currentTimeMillis() - 1000;
    // The encryption certificate and the final true make the signer info carry the standard S/MIME
    // signed attributes. The assertions below read back signing time, capabilities and both
    // encryption-key-preference forms.
    SMimeSignerInfo si = new SMimeSignerInfo(Fixtures.cert("signer"), AlgorithmID.sha256,
        AlgorithmID.rsaEncryption, key, encCert, true);
    SignedContent sc = new SignedContent(true);
    sc.setText("with attributes");
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(si);

    SignedContent back = (SignedContent) read(Fixtures.mail(sc));
    back.verify();
    SignerInfo parsed = back.getSignerInfos()[0];
    long time = ((SigningTime) parsed.getSignedAttributeValue(ObjectID.signingTime)).get().getTime();
    assertTrue(time >= before && time <= System.currentTimeMillis());
    SMIMECapabilities caps = (SMIMECapabilities) parsed.getSignedAttributeValue(ObjectID.smimeCapabilities);
    // Four capabilities are written, and 3DES comes first.
    assertEquals(4, caps.getCapabilities().length);
    assertEquals(AlgorithmID.des_EDE3_CBC.getAlgorithm(), caps.getCapabilities()[0].getCapabilityID());
    IssuerAndSerialNumber ias = new IssuerAndSerialNumber(encCert);
    // Both preference attributes name recipient1's certificate by issuer and serial number.
    assertEquals(ias, ((SMIMEEncryptionKeyPreference) parsed
        .getSignedAttributeValue(ObjectID.encrypKeyPref)).getCertificateIdentifier());
    assertEquals(ias, ((MSOEEncryptionKeyPreference) parsed
        .getSignedAttributeValue(MSOEEncryptionKeyPreference.oid)).getIssuerAndSerialNumber());
  }

  @Test
  public void s10TimeStampTokenAttribute() throws Exception {
    // An arbitrary SEQUENCE of the signed-data OID and an octet string serves as the token value.
    SEQUENCE token = new SEQUENCE();
    token.addComponent(ObjectID.cms_signedData);
    token.addComponent(new OCTET_STRING("a time stamp".getBytes(StandardCharsets.US_ASCII)));
    SMimeSignerInfo si = new SMimeSignerInfo(Fixtures.cert("signer"), AlgorithmID.sha256,
        Fixtures.key("signer"));
    // The token goes in as an unsigned attribute, so it is not covered by the signature and verify
    // still succeeds after it is added.
    si.addUnSignedAttribute(new Attribute(new SignatureTimeStampToken(token)));
    SignedContent sc = new SignedContent(false);
    sc.setText("time stamped");
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(si);

    SignedContent back = (SignedContent) read(Fixtures.mail(sc));
    back.verify();
    // The attribute read back must equal one built from the same token.
    assertEquals(new SignatureTimeStampToken(token),
        back.getSignerInfos()[0].getUnsignedAttributeValue(SignatureTimeStampToken.oid));
  }
}
