/*
 * Envelops TEXT for each kind of recipient (RSA key transport, key-encryption key, password and
 * ESDH key agreement), parses the encoding again and opens it as that recipient. It also covers
 * AuthenticatedData MACs in both forms and RSASSA-PSS signers with and without signed attributes.
 * The failure tests expect an unaddressed recipient, a wrong key and a single changed byte to be
 * refused. envelop always uses an AES-128-CBC content key; tests that install IaikProvider through
 * the static setter rely on resetProvider to clear it after each test.
 */
package iaik.cms;

import static org.junit.Assert.*;

import iaik.Fixtures;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Test;

/** Jobs C6-C10 and C13: the recipient kinds of EnvelopedData, AuthenticatedData, RSASSA-PSS. */
public class RecipientJobsTest {

  /**
   * 24 bytes long, so AES-CBC gives two 16-byte blocks, the second holding 8 bytes of text and 8
   * bytes of padding.
   */
  private static final byte[] TEXT = "Recipients only, please.".getBytes();

  @After
  public void resetProvider() {
    // c8, c9 and c13 install IaikProvider through the static setter; this resets it so that later
    // tests do not start with it.
    SecurityProvider.setSecurityProvider(null);
  }

  private static AlgorithmID id(AlgorithmID alg) {
    // Cloning keeps the shared AlgorithmID constants unchanged; c8 calls setParameter on pwriKek,
    // which would otherwise alter CMSAlgorithmID.pwri_kek itself.
    return (AlgorithmID) alg.clone();
  }

  /**
   * The recipient is identified by its certificate, and the content key is encrypted with that
   * certificate's RSA public key.
   */
  private static KeyTransRecipientInfo keyTrans(String name) throws Exception {
    return new KeyTransRecipientInfo(Fixtures.cert(name), id(AlgorithmID.rsaEncryption));
  }

  /** Envelops TEXT for the given recipients and returns the encoding. */
  private static byte[] envelop(RecipientInfo... recipients) throws Exception {
    EnvelopedData env = new EnvelopedData(TEXT, id(CMSAlgorithmID.aes128_CBC), 128);
    for (RecipientInfo ri : recipients) {
      env.addRecipientInfo(ri);
    }
    return env.getEncoded();
  }

  private static EnvelopedData parse(byte[] encoding) throws Exception {
    return new EnvelopedData(new ByteArrayInputStream(encoding));
  }

  private static byte[] openFor(byte[] encoding, String name) throws Exception {
    EnvelopedData env = parse(encoding);
    // The certificate selects the matching recipient info. For a certificate that is not
    // addressed, this throws CMSException (see recipientNotAddressedOrWrongKeyFails).
    env.setupCipher(Fixtures.key(name), Fixtures.cert(name));
    return env.getContent();
  }

  @Test
  public void c6KeyTransTwoRecipients() throws Exception {
    byte[] encoding = envelop(keyTrans("recipient1"), keyTrans("recipient2"));
    assertArrayEquals(TEXT, openFor(encoding, "recipient1"));
    assertArrayEquals(TEXT, openFor(encoding, "recipient2"));

    EnvelopedDataStream stream = new EnvelopedDataStream(new ByteArrayInputStream(TEXT),
        id(CMSAlgorithmID.aes128_CBC), 128);
    stream.addRecipientInfo(keyTrans("recipient1"));
    stream.addRecipientInfo(keyTrans("recipient2"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stream.writeTo(out);
    for (String name : new String[] { "recipient1", "recipient2" }) {
      EnvelopedDataStream parsed = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
      parsed.setupCipher(Fixtures.key(name), Fixtures.cert(name));
      assertArrayEquals(TEXT, parsed.getInputStream().readAllBytes());
    }
  }

  @Test
  public void c7KekRecipient() throws Exception {
    // The same key object wraps and unwraps the content key; the identifier only names it.
    SecretKey kek = new SecretKeySpec(new byte[16], "AES");
    KEKIdentifier kekId = new KEKIdentifier("shared-kek".getBytes());
    byte[] encoding = envelop(new KEKRecipientInfo(kekId, id(AlgorithmID.aes128_wrap), kek));
    EnvelopedData env = parse(encoding);
    // A new identifier with equal bytes still selects the recipient, so the match is by value.
    env.setupCipher(kek, new KEKIdentifier("shared-kek".getBytes()));
    assertArrayEquals(TEXT, env.getContent());
  }

  @Test
  public void c8PasswordRecipient() throws Exception {
    SecurityProvider.setSecurityProvider(new IaikProvider());
    char[] password = "secret".toCharArray();
    AlgorithmID pwriKek = id(CMSAlgorithmID.pwri_kek);
    // The pwri-kek algorithm carries AES-128-CBC as its parameter.
    pwriKek.setParameter(id(CMSAlgorithmID.aes128_CBC).toASN1Object());
    // no PBKDF2 parameters given: IaikProvider makes salt and iteration count and writes them into the identifier
    byte[] encoding = envelop(new PasswordRecipientInfo(password, id(AlgorithmID.pbkdf2), null, pwriKek, null));

    EnvelopedData env = parse(encoding);
    PasswordRecipientInfo pri = (PasswordRecipientInfo) env.getRecipientInfos()[0];
    // decryptKey unwraps the content key with the password, and setupCipher takes that key
    // directly.
    env.setupCipher(pri.decryptKey(password, "AES"));
    assertArrayEquals(TEXT, env.getContent());
    try {
      ((PasswordRecipientInfo) parse(encoding).getRecipientInfos()[0]).decryptKey("wrong".toCharArray(), "AES");
      fail("wrong password accepted");
    } catch (CMSException expected) {
    }
  }

  @Test
  public void c9KeyAgreeEsdh() throws Exception {
    SecurityProvider.setSecurityProvider(new IaikProvider());
    X509Certificate dh = Fixtures.cert("dhrecipient");
    // ESDH key agreement with a 3DES key wrap of 192 bits.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(id(AlgorithmID.esdhKeyAgreement),
        id(AlgorithmID.cms_3DES_wrap), 192);
    kari.addRecipient(dh, 0);
    byte[] encoding = envelop(kari);
    assertArrayEquals(TEXT, openFor(encoding, "dhrecipient"));
  }

  @Test
  public void c10AuthenticatedData() throws Exception {
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, TEXT, id(AlgorithmID.hMAC_SHA256), -1,
        null, 1);
    ad.addRecipientInfo(keyTrans("recipient1"));
    AuthenticatedData parsed = new AuthenticatedData(new ByteArrayInputStream(ad.getEncoded()));
    parsed.setupMac(Fixtures.key("recipient1"), Fixtures.cert("recipient1"));
    assertTrue(parsed.verifyMac());
    assertArrayEquals(TEXT, parsed.getContent());

    AuthenticatedDataStream stream = new AuthenticatedDataStream(ObjectID.cms_data,
        new ByteArrayInputStream(TEXT), id(AlgorithmID.hMAC_SHA256), -1, null, null, 1, null);
    stream.addRecipientInfo(keyTrans("recipient2"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stream.writeTo(out);
    AuthenticatedDataStream parsedStream = new AuthenticatedDataStream(new ByteArrayInputStream(out.toByteArray()));
    parsedStream.setupMac(Fixtures.key("recipient2"), Fixtures.cert("recipient2"));
    // Content is read to its end before verifyMac, so the MAC has been computed over it.
    assertArrayEquals(TEXT, parsedStream.getInputStream().readAllBytes());
    assertTrue(parsedStream.verifyMac());
    // Calling verifyMac a second time must not change its answer.
    assertTrue("the same answer when asked again", parsedStream.verifyMac());
  }

  @Test
  public void c13RsassaPss() throws Exception {
    SecurityProvider.setSecurityProvider(new IaikProvider());
    X509Certificate signer = Fixtures.cert("signer");
    SignedData sd = new SignedData(TEXT, SignedData.IMPLICIT);
    sd.setCertificates(new X509Certificate[] { signer });
    // This signer uses SHA-256 with a signed attribute; the second uses SHA-512 without any.
    SignerInfo withAttributes = new SignerInfo(new IssuerAndSerialNumber(signer),
        id(AlgorithmID.sha256), id(CMSAlgorithmID.rsassaPss), Fixtures.key("signer"));
    withAttributes.setSignedAttributes(
        new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)) });
    sd.addSignerInfo(withAttributes);
    // without signed attributes the hash itself is signed, here SHA-512 with its own PSS parameters
    sd.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(signer), id(AlgorithmID.sha512),
        id(CMSAlgorithmID.rsassaPss), Fixtures.key("signer")));
    SignedData parsed = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    assertEquals(signer, parsed.verify(0));
    assertEquals(signer, parsed.verify(1));
    assertArrayEquals(TEXT, parsed.getContent());
    // The second signer's signature algorithm must still be RSASSA-PSS after parsing.
    assertEquals(CMSAlgorithmID.rsassaPss.getAlgorithm(),
        parsed.getSignerInfos()[1].getSignatureAlgorithm().getAlgorithm());
  }

  @Test
  public void recipientNotAddressedOrWrongKeyFails() throws Exception {
    byte[] encoding = envelop(keyTrans("recipient1"));
    try {
      // recipient2's certificate matches no recipient info, so CMSException is expected.
      openFor(encoding, "recipient2");
      fail("recipient2 is not addressed");
    } catch (CMSException expected) {
    }
    EnvelopedData env = parse(encoding);
    try {
      // Index 0 forces recipient2's key onto recipient1's info. Either an exception or content
      // that differs from TEXT is accepted.
      env.setupCipher(Fixtures.key("recipient2"), 0);
      assertFalse(java.util.Arrays.equals(TEXT, env.getContent()));
    } catch (CMSException | java.security.InvalidKeyException expected) {
    }
    KEKIdentifier kekId = new KEKIdentifier(new byte[] { 7 });
    byte[] kekEncoding = envelop(new KEKRecipientInfo(kekId, id(AlgorithmID.aes128_wrap),
        new SecretKeySpec(new byte[16], "AES")));
    try {
      // The identifier matches but the key differs, so opening must throw.
      parse(kekEncoding).setupCipher(new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
          13, 14, 15, 16 }, "AES"), kekId);
      fail("wrong key-encryption key accepted");
    } catch (CMSException | java.security.InvalidKeyException expected) {
    }
  }

  @Test
  public void changedEncryptedContentFails() throws Exception {
    byte[] encoding = envelop(keyTrans("recipient1"));
    // Trace: the encoding ends in 32 ciphertext bytes, so offset -20 is byte 12 of block one. CBC
    // then flips byte 12 of block two's plaintext, which falls within the padding at bytes 8 to
    // 15.
    encoding[encoding.length - 20] ^= 1; // first cipher block: the padding of the last one breaks
    try {
      openFor(encoding, "recipient1");
      fail("changed encrypted content decrypted");
    } catch (CMSException expected) {
    }
  }

  @Test
  public void changedMacOrContentFailsVerification() throws Exception {
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, TEXT, id(AlgorithmID.hMAC_SHA256), -1,
        null, 1);
    ad.addRecipientInfo(keyTrans("recipient1"));
    byte[] encoding = ad.getEncoded();
    byte[] changedMac = encoding.clone();
    changedMac[changedMac.length - 1] ^= 1; // the MAC is the last field
    byte[] changedContent = encoding.clone();
    // Takes the first occurrence of "only" in the encoding; the content is not encrypted in
    // AuthenticatedData, so it is there in plain bytes.
    int at = new String(encoding, "ISO-8859-1").indexOf("only");
    changedContent[at] ^= 1;
    // Both the changed MAC and the changed content must make verifyMac return false.
    for (byte[] changed : new byte[][] { changedMac, changedContent }) {
      AuthenticatedData parsed = new AuthenticatedData(new ByteArrayInputStream(changed));
      parsed.setupMac(Fixtures.key("recipient1"), Fixtures.cert("recipient1"));
      assertFalse(parsed.verifyMac());
    }
  }
}
