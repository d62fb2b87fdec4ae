package iaik;

import iaik.cms.IaikProvider;
import iaik.smime.CryptoContent;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Loads the test fixtures of src/test/resources/fixtures (made by make-fixtures.sh there): a CA,
 * the RSA certificates "signer", "recipient1", "recipient2", the X9.42 DH certificate "dhrecipient",
 * their PKCS#8 keys, the CA's CRL and signer.p12 (password "password").
 */
public final class Fixtures {

  private Fixtures() {
  }

  /** Returns the bytes of the fixture file with the given name. */
  public static byte[] bytes(String name) throws IOException {
    try (InputStream in = Fixtures.class.getResourceAsStream("/fixtures/" + name)) {
      if (in == null) {
        throw new IOException("No fixture " + name);
      }
      return in.readAllBytes();
    }
  }

  /** Returns the certificate NAME.crt. */
  public static X509Certificate cert(String name) throws IOException, GeneralSecurityException {
    return new X509Certificate(bytes(name + ".crt"));
  }

  /** Returns the certificate NAME.crt followed by the CA certificate. */
  public static X509Certificate[] chain(String name) throws IOException, GeneralSecurityException {
    return new X509Certificate[] { cert(name), cert("ca") };
  }

  /** Returns the private key NAME.key: RSA, or ESDH for "dhrecipient" (through IaikProvider). */
  public static PrivateKey key(String name) throws IOException, GeneralSecurityException {
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes(name + ".key"));
    if (name.startsWith("dh")) {
      new IaikProvider();
      return KeyFactory.getInstance("ESDH", "IAIK").generatePrivate(spec);
    }
    return KeyFactory.getInstance("RSA").generatePrivate(spec);
  }

  /** Returns the CA's CRL. */
  public static X509CRL crl() throws IOException, GeneralSecurityException {
    try (InputStream in = Fixtures.class.getResourceAsStream("/fixtures/ca.crl")) {
      return new X509CRL(in);
    }
  }

  /** The javax.mail session the tests write and read mail with. */
  public static final Session SESSION = Session.getInstance(new Properties());

  /**
   * Writes the content of the given type into a mail with javax.mail; the S/MIME content, if
   * given, sets its headers. Returns the mail's bytes.
   */
  public static byte[] mail(Object content, String type, CryptoContent headers)
      throws IOException, MessagingException {
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setSubject("test");
    msg.setContent(content, type);
    if (headers != null) {
      headers.setHeaders(msg);
    }
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return out.toByteArray();
  }

  /** Writes the S/MIME content into a mail and returns the mail's bytes. */
  public static byte[] mail(CryptoContent content) throws IOException, MessagingException {
    return mail(content, content.getContentType(), content);
  }

  /** Parses a mail from its bytes. */
  public static MimeMessage readMail(byte[] mail) throws MessagingException {
    return new MimeMessage(SESSION, new ByteArrayInputStream(mail));
  }
}
