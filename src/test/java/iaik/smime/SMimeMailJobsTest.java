/*
 * Tests encrypted and layered S/MIME mail, the CMS streams used without any mail, and the SMTP
 * mailer against a local GreenMail server. Encrypted content is built by encryptedFor with RSA key
 * transport and 3DES, written as mail and decrypted per recipient. The security provider is
 * process-wide static state: tests that need key agreement install a provider, and the @After hook
 * clears it after every test. Algorithm IDs are cloned before each use through alg. The mailer
 * test also changes the default time zone and restores it in a finally block.
 */
package iaik.smime;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import iaik.Fixtures;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IaikProvider;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.utils.SmtpException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Test;

/** S/MIME jobs S3, S5, S7, S8: encrypted and layered mail, the CMS S/MIME streams, the SMTP mailer. */
public class SMimeMailJobsTest {

  @After
  public void resetProvider() {
    // The provider setting is global, so clearing it keeps one test's provider from reaching the
    // next.
    SecurityProvider.setSecurityProvider(null);
  }

  private static AlgorithmID alg(AlgorithmID id) {
    // Returns a clone, so anything set on the ID passed to the library stays off the shared static
    // constant.
    return (AlgorithmID) id.clone();
  }

  private static Object read(byte[] mail) throws Exception {
    return Fixtures.readMail(mail).getContent();
  }

  /**
   * A CryptoContent such as a SignedContent becomes the inner entity and a String becomes the
   * text; any other object leaves the content empty. One RSA key transport recipient is added,
   * with 3DES and a 192-bit key.
   */
  private static EncryptedContent encryptedFor(Object content, String recipient) throws Exception {
    EncryptedContent ec = content instanceof CryptoContent
        ? new EncryptedContent((CryptoContent) content) : new EncryptedContent();
    if (content instanceof String) {
      ec.setText((String) content);
    }
    ec.addRecipient(Fixtures.cert(recipient), alg(AlgorithmID.rsaEncryption));
    ec.setEncryptionAlgorithm(alg(AlgorithmID.des_EDE3_CBC), 192);
    return ec;
  }

  @Test
  public void s3EncryptedForKeyTransportAndKeyAgreementRecipients() throws Exception {
    // The ESDH key-agreement recipient added below needs this provider.
    SecurityProvider.setSecurityProvider(new IaikProvider());
    EncryptedContent ec = encryptedFor("Hello encrypted world", "recipient1");
    // The second recipient gets its key through ESDH key agreement with a 3DES key wrap, beside
    // the RSA key transport recipient.
    ec.addRecipient(Fixtures.cert("dhrecipient"), alg(AlgorithmID.esdhKeyAgreement),
        alg(AlgorithmID.cms_3DES_wrap), 192);
    byte[] mail = Fixtures.mail(ec);
    assertTrue(new String(mail, StandardCharsets.ISO_8859_1).contains("enveloped-data"));
    for (String who : new String[] { "recipient1", "dhrecipient" }) {
      // The mail is parsed anew for each recipient, so each decryption starts from undecrypted
      // content.
      EncryptedContent read = (EncryptedContent) read(mail);
      read.decryptSymmetricKey(Fixtures.key(who), Fixtures.cert(who));
      assertEquals("Hello encrypted world", read.getContent());
    }
  }

  @Test
  public void s5SignedThenEncrypted() throws Exception {
    SignedContent sc = new SignedContent(false);
    sc.setText("Signed and sealed");
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(Fixtures.key("signer"), Fixtures.cert("signer"));
    EncryptedContent read = (EncryptedContent) read(Fixtures.mail(encryptedFor(sc, "recipient1")));
    read.decryptSymmetricKey(Fixtures.key("recipient1"), Fixtures.cert("recipient1"));
    // Decrypting the envelope gives back the signed layer as a SignedContent, which is then
    // verified on its own.
    SignedContent inner = (SignedContent) read.getContent();
    assertEquals(Fixtures.cert("signer"), inner.verify());
    assertEquals("Signed and sealed", inner.getContent());
  }

  @Test
  public void s7SignedAndEncryptedStreamsWithoutMail() throws Exception {
    byte[] data = "CMS stream content".getBytes(StandardCharsets.US_ASCII);
    // implicit
    SMimeSigned signed = new SMimeSigned(new ByteArrayInputStream(data), SignedDataStream.IMPLICIT);
    signed.setCertificates(Fixtures.chain("signer"));
    signed.addSigner(Fixtures.key("signer"), new IssuerAndSerialNumber(Fixtures.cert("signer")));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    signed.writeTo(out);
    SMimeSigned parsed = new SMimeSigned(new ByteArrayInputStream(out.toByteArray()));
    // The content stream is read to its end before verify, since the digest that verify checks is
    // computed while the content is read.
    assertArrayEquals(data, parsed.getInputStream().readAllBytes());
    assertEquals(Fixtures.cert("signer"), parsed.verify());
    assertEquals(AlgorithmID.sha256, parsed.getSignerInfos()[0].getDigestAlgorithm());
    // explicit: the content is read (and hashed) by the caller, the signature travels alone
    JMailSMimeSigned explicit =
        new JMailSMimeSigned(new ByteArrayInputStream(data), SignedDataStream.EXPLICIT);
    explicit.setCertificates(Fixtures.chain("signer"));
    explicit.addSigner(Fixtures.key("signer"), new IssuerAndSerialNumber(Fixtures.cert("signer")));
    assertArrayEquals(data, explicit.getInputStream().readAllBytes());
    // toByteArray gives only the signature structure, without the content.
    byte[] signature = explicit.toByteArray();
    // The verifying side is given the data and the digest algorithms up front, so it can hash the
    // content while reading it.
    JMailSMimeSigned detached = new JMailSMimeSigned(new ByteArrayInputStream(data),
        new AlgorithmID[] { AlgorithmID.sha256 });
    // This read must come before decode and verify, or no digest would be ready to compare.
    detached.getInputStream().readAllBytes();
    detached.decode(new ByteArrayInputStream(signature));
    assertEquals(Fixtures.cert("signer"), detached.verify());
    // enveloped
    SMimeEncrypted enc = new SMimeEncrypted(new ByteArrayInputStream(data),
        alg(AlgorithmID.des_EDE3_CBC), 192);
    enc.addRecipient(Fixtures.cert("recipient1"), alg(AlgorithmID.rsaEncryption));
    out.reset();
    enc.writeTo(out);
    // The parsed envelope yields the content only after decryptSymmetricKey has recovered the
    // content key.
    SMimeEncrypted dec = new SMimeEncrypted(new ByteArrayInputStream(out.toByteArray()));
    dec.decryptSymmetricKey(Fixtures.key("recipient1"), Fixtures.cert("recipient1"));
    assertArrayEquals(data, dec.getInputStream().readAllBytes());
    // a key-agreement recipient joins the first of two matching recipient infos only
    SecurityProvider.setSecurityProvider(new IaikProvider());
    SMimeEncrypted agreed = new SMimeEncrypted(new ByteArrayInputStream(data), alg(AlgorithmID.des_EDE3_CBC), 192);
    // Two key-agreement infos are added for the same certificate and algorithms, each holding one
    // recipient identifier.
    for (int i = 0; i < 2; i++) {
      KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(alg(AlgorithmID.esdhKeyAgreement), alg(AlgorithmID.cms_3DES_wrap), 192);
      kari.addRecipient(Fixtures.cert("dhrecipient"), 0);
      agreed.addRecipientInfo(kari);
    }
    // addRecipient with matching algorithms joins the first matching info, so it ends with 2
    // identifiers while the second keeps 1.
    agreed.addRecipient(Fixtures.cert("dhrecipient"), alg(AlgorithmID.esdhKeyAgreement), alg(AlgorithmID.cms_3DES_wrap), 192);
    RecipientInfo[] karis = agreed.getRecipientInfos();
    assertEquals(2, ((KeyAgreeRecipientInfo) karis[0]).getRecipientIdentifiers().length);
    assertEquals(1, ((KeyAgreeRecipientInfo) karis[1]).getRecipientIdentifiers().length);
  }

  @Test
  public void s8MailerSendsSignedEncryptedAndBothOverSmtp() throws Exception {
    // The server listens on loopback at a port found free just before.
    GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
    smtp.start();
    // The default zone is saved so the finally block can restore it for later tests.
    TimeZone zone = TimeZone.getDefault();
    // a zone west of UTC with a half-hour offset, in daylight saving time on that date
    TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
    // A fixed instant that the Date header must carry through the odd zone offset back to the same
    // millisecond.
    Date sent = new Date(1783000000000L);
    try {
      int[] modes = { SMimeMailer.SIGNED, SMimeMailer.ENCRYPTED, SMimeMailer.SIGNED_AND_ENCRYPTED };
      // Each mode sends one mail, so after round i the server holds i + 1 messages and the newest
      // is at index i.
      for (int i = 0; i < modes.length; i++) {
        SMimeMailer mailer = mailer("127.0.0.1:" + smtp.getSmtp().getPort(), modes[i]);
        mailer.addAdditionalField("X-Job: S8");
        mailer.addDate(sent);
        assertTrue(mailer.sendMail());
        assertTrue(smtp.waitForIncomingEmail(5000, i + 1));
        MimeMessage got = smtp.getReceivedMessages()[i];
        assertEquals("S8", got.getHeader("X-Job", null));
        assertEquals(sent, got.getSentDate());
        Object content = got.getContent();
        // The envelope is opened first when encrypted, then the signature is checked when signed;
        // SIGNED_AND_ENCRYPTED goes through both steps.
        if (modes[i] != SMimeMailer.SIGNED) {
          EncryptedContent ec = (EncryptedContent) content;
          ec.decryptSymmetricKey(Fixtures.key("recipient1"), Fixtures.cert("recipient1"));
          content = ec.getContent();
        }
        if (modes[i] != SMimeMailer.ENCRYPTED) {
          SignedContent sc = (SignedContent) content;
          assertEquals(Fixtures.cert("signer"), sc.verify());
          content = sc.getContent();
        }
        // The text is trimmed because the received text can carry a trailing line end.
        assertEquals("Hello over SMTP", ((String) content).trim());
      }
    } finally {
      TimeZone.setDefault(zone);
      smtp.stop();
    }
  }

  private static SMimeMailer mailer(String server, int mode) throws Exception {
    SMimeMailer mailer = new SMimeMailer(server, mode);
    // Only the encrypted mode is given a sender without signing material; the other modes get the
    // signer's chain, key and digest and signature algorithms.
    if (mode == SMimeMailer.ENCRYPTED) {
      mailer.setFrom("Sender", "sender@example.org");
    } else {
      mailer.setFrom("Signer", "signer@example.org", Fixtures.chain("signer"),
          Fixtures.cert("signer"), null, null, Fixtures.key("signer"), alg(AlgorithmID.sha256),
          alg(AlgorithmID.rsaEncryption));
    }
    mailer.addTo("Recipient", "recipient1@example.org", Fixtures.cert("recipient1"),
        alg(AlgorithmID.rsaEncryption));
    mailer.setEncryption(alg(AlgorithmID.des_EDE3_CBC), 192);
    mailer.setText("Hello over SMTP");
    return mailer;
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void recipientNotAddressedCannotDecrypt() throws Exception {
    byte[] mail = Fixtures.mail(encryptedFor("for recipient1 only", "recipient1"));
    EncryptedContent read = (EncryptedContent) read(mail);
    // -1 means no recipient info matches recipient2's certificate.
    assertEquals(-1, read.getRecipientInfoIndex(Fixtures.cert("recipient2")));
    // Both a non-matching certificate and the addressed certificate with the wrong private key
    // must fail.
    for (String cert : new String[] { "recipient2", "recipient1" }) {
      try {
        read.decryptSymmetricKey(Fixtures.key("recipient2"), Fixtures.cert(cert));
        fail("recipient2 is not a recipient");
      } catch (SMimeException | java.security.InvalidKeyException expected) {
        // expected
      }
    }
  }

  @Test(expected = SmtpException.class)
  public void mailerFailsWhenNoServerListens() throws Exception {
    // toString begins with the mode name.
    assertTrue(new SMimeMailer("127.0.0.1", SMimeMailer.SIGNED).toString().startsWith("S/MIME EMail type: SIGNED"));
    // The port is freed before use, so nothing listens on it and sendMail throws SmtpException.
    mailer("127.0.0.1:" + freePort(), SMimeMailer.SIGNED).sendMail();
  }
}
