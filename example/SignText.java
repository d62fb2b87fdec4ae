import iaik.asn1.structures.AlgorithmID;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;

/**
 * Signs a text into a CMS SignedData with the key and certificate of a PKCS#12 file, prints the
 * Base64 of the encoding, parses it back, verifies the signature and prints the signer's subject.
 * <p>
 * Usage: <code>java SignText TEXT P12_FILE PASSWORD</code>
 */
public class SignText {

  /**
   * Runs the example.
   *
   * @param args the text to sign, the PKCS#12 file and its password
   * @throws Exception if reading the PKCS#12 file, signing or verifying fails
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("Usage: java SignText TEXT P12_FILE PASSWORD");
      System.exit(1);
    }
    char[] password = args[2].toCharArray();

    // the signer's key and certificate (the first one of the chain)
    PKCS12 p12;
    // try-with-resources closes the file even when parsing the PKCS#12 structure throws.
    try (InputStream in = new FileInputStream(args[1])) {
      p12 = new PKCS12(in);
    }
    // The password is checked before decrypting, so a wrong password fails here with this message
    // rather than later in decryption.
    if (!p12.verify(password)) {
      throw new IllegalArgumentException("Wrong password for " + args[1]);
    }
    p12.decrypt(password);
    PrivateKey key = p12.getKeyBag().getPrivateKey();
    X509Certificate[] certs = CertificateBag.getCertificates(p12.getCertificateBags());

    // sign the text (implicit mode: the text is carried inside the SignedData)
    SignedData signedData = new SignedData(args[0].getBytes(StandardCharsets.UTF_8), SignedData.IMPLICIT);
    signedData.setCertificates(certs);
    // certs[0] is taken as the signer's certificate, so the file must list it first; with no
    // certificate at all this index throws. Cloning keeps the shared sha256 constant out of the
    // SignerInfo.
    signedData.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(certs[0]),
        (AlgorithmID) AlgorithmID.sha256.clone(), key));
    byte[] encoding = new ContentInfo(signedData).toByteArray();
    System.out.println("SignedData (Base64):");
    System.out.println(Base64.getMimeEncoder().encodeToString(encoding));

    // parse it back and verify the signer
    ContentInfo parsed = new ContentInfo(new ByteArrayInputStream(encoding));
    SignedData received = (SignedData) parsed.getContent();
    // Checks the signature of signer 0, the only one added above, and returns its certificate; a
    // failed check throws instead of returning.
    X509Certificate signer = received.verify(0);
    System.out.println("Text:      " + new String(received.getContent(), StandardCharsets.UTF_8));
    System.out.println("Signed by: " + signer.getSubjectDN());
  }
}
