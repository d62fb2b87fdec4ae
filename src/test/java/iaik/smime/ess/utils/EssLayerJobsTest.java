/*
 * Tests ESS layered mail: signed receipts, resolving a message into its layers and mail-list
 * expansion. Messages are built by nesting sign and envelope, written to bytes and parsed back.
 * MLA.resolve turns a message into ESSLayers, decrypting with the keys from a KeyStoreDatabase and
 * checking signatures, labels and receipt requests. An MLA with an identity and encryption info
 * then builds a new outer envelope and signature with createSignedContent. Receipt validation uses
 * the static digest store of SenderAndReceiptContentDigest, which e2SignedReceiptRoundTrip clears,
 * fills, writes and reloads.
 */
package iaik.smime.ess.utils;

import static org.junit.Assert.*;

import iaik.Fixtures;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.CryptoContent;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.smime.ess.SecurityLabelException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import javax.mail.internet.MimeMessage;
import org.junit.Test;

/** Jobs E2 (signed receipts), E3 (resolving layers) and E4 (mail list agent). */
public class EssLayerJobsTest {


  /**
   * Builds one GeneralNames per address, each holding a single rfc822Name.
   */
  private static GeneralNames[] names(String... addresses) {
    GeneralNames[] result = new GeneralNames[addresses.length];
    for (int i = 0; i < addresses.length; i++) {
      result[i] = new GeneralNames(new GeneralName(GeneralName.rfc822Name, addresses[i]));
    }
    return result;
  }

  /**
   * Signed attributes carrying a content type and a receipt request with the identifier "msg-1",
   * which asks for receipts to go to the signer's address; from decides who may send one.
   */
  private static Attribute[] request(ReceiptsFrom from) throws Exception {
    return new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)), new Attribute(new ReceiptRequest(
      new ContentIdentifier("msg-1".getBytes(StandardCharsets.US_ASCII)), from, names("signer@example.org"))) };
  }

  /** Signs the content (a text if it is a String) as signer, encapsulated (or multipart/signed). */
  private static SignedContent sign(Object content, boolean encapsulated, Attribute[] attributes) throws Exception {
    SignedContent sc = new SignedContent(encapsulated);
    if (content instanceof String) {
      sc.setText((String)content);
    } else {
      sc.setContent(content, ((EncryptedContent)content).getContentType());
    }
    sc.setCertificates(Fixtures.chain("signer"));
    sc.addSigner(Fixtures.key("signer"), Fixtures.cert("signer"), AlgorithmID.sha256, AlgorithmID.rsaEncryption,
      attributes);
    return sc;
  }

  /**
   * Content that is not a String must be a SignedContent, which becomes the inner entity; AES-128
   * encrypts it for one RSA recipient.
   */
  private static EncryptedContent envelope(Object content, String recipient) throws Exception {
    EncryptedContent ec;
    if (content instanceof String) {
      ec = new EncryptedContent();
      ec.setText((String)content);
    } else {
      ec = new EncryptedContent((SignedContent)content);
    }
    ec.addRecipient(Fixtures.cert(recipient), AlgorithmID.rsaEncryption);
    ec.setEncryptionAlgorithm(CMSAlgorithmID.aes128_CBC, 128);
    return ec;
  }

  /** Puts the content into a message, encodes it and parses it back. */
  private static MimeMessage mail(Object content) throws Exception {
    // Writes the content into a message and parses the bytes back, so the tests always work on
    // parsed objects.
    return Fixtures.readMail(Fixtures.mail((CryptoContent) content));
  }

  private static MimeMessage reparse(MimeMessage msg) throws Exception {
    // Writes the message out and parses it again, so the objects read back are created from bytes
    // rather than reused in memory.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return Fixtures.readMail(out.toByteArray());
  }

  private static MimeMessage tripleWrapped(Attribute[] innerAttributes, Attribute[] outerAttributes) throws Exception {
    // An inner encapsulated signature, an envelope for recipient1 and an outer encapsulated
    // signature; resolving it gives four layers including the plain content.
    return mail(sign(envelope(sign("Hello list", true, innerAttributes), "recipient1"), true, outerAttributes));
  }

  private static KeyStoreDatabase keys(String... names) throws Exception {
    KeyStoreDatabase db = new KeyStoreDatabase();
    for (String name : names) {
      // Each key is stored with its chain under the fixture name as alias.
      db.addKey(Fixtures.key(name), Fixtures.chain(name), name);
    }
    return db;
  }

  private static EntityIdentifier id(String name) throws Exception {
    // Identifies a party by the issuer and serial number of its fixture certificate.
    return new EntityIdentifier(new IssuerAndSerialNumber(Fixtures.cert(name)));
  }

  /** An MLA named after the certificate NAME, holding its key, expanding for newRecipient. */
  private static MLA mla(String name, String newRecipient, MLReceiptPolicy policy) throws Exception {
    // The MLA is identified by its own certificate, and uses its own key to open incoming
    // envelopes.
    MLA mla = new MLA(id(name));
    mla.setKeyDatabase(keys(name));
    mla.setMLReceiptPolicy(policy);
    // The new envelope goes only to newRecipient through RSA key transport, encrypted with
    // AES-128.
    mla.setEncryptionInfo(null, new RecipientInfo[] {
      new KeyTransRecipientInfo(Fixtures.cert(newRecipient), AlgorithmID.rsaEncryption) },
      CMSAlgorithmID.aes128_CBC, 128);
    return mla;
  }

  /** The MLA named NAME expands the message and signs the new outer layer. */
  private static MimeMessage expand(MLA mla, String name, MimeMessage msg) throws Exception {
    // resolve must run first; createSignedContent builds the new envelope and outer signature from
    // the layers it returns.
    ESSLayers layers = mla.resolve(msg);
    return mail(mla.createSignedContent(Fixtures.key(name), null, Fixtures.cert(name), Fixtures.chain(name),
      AlgorithmID.sha256, AlgorithmID.rsaEncryption, null, false, true, layers));
  }

  private static String text(ESSLayers layers) throws Exception {
    // The last layer is the plain content, with type -1.
    ESSLayer content = layers.getLayerAtIndex(layers.getNumberOfLayers() - 1);
    assertEquals(-1, content.getType());
    return (String)content.getContent();
  }

  @Test
  public void e2SignedReceiptRoundTrip() throws Exception {
    SignedContent sc = sign("Please confirm", true, request(new ReceiptsFrom(ReceiptsFrom.ALL_RECEIPTS)));
    MimeMessage msg = mail(sc);
    // The digest store is static, so it is cleared before storing the entry for this signer info.
    SenderAndReceiptContentDigest.clearDigestStore();
    SenderAndReceiptContentDigest.storeEntry(new SenderAndReceiptContentDigest(sc.getSignerInfos()[0]));
    ByteArrayOutputStream store = new ByteArrayOutputStream();
    // The store is written, cleared and reloaded, so the entry used below is the one that survived
    // serialization.
    SenderAndReceiptContentDigest.writeDigestStore(store);
    SenderAndReceiptContentDigest.clearDigestStore();
    SenderAndReceiptContentDigest.initDigestStore(new ByteArrayInputStream(store.toByteArray()));

    // Creating the receipt for recipient1 needs the receipt request in the parsed message.
    SignedReceipt sr = new SignedReceipt(msg, "recipient1@example.org");
    MimeMessage receiptMsg = reparse(sr.createReceiptMessage(Fixtures.key("recipient1"), Fixtures.chain("recipient1"),
      Fixtures.cert("recipient1"), AlgorithmID.sha256, AlgorithmID.rsaEncryption, null, false, Fixtures.SESSION, "Receipt"));
    // The receipt is addressed to the receiptsTo name of the request, the original signer.
    assertEquals("signer@example.org", receiptMsg.getRecipients(MimeMessage.RecipientType.TO)[0].toString());

    ReceiptContent rc = (ReceiptContent)receiptMsg.getContent();
    assertEquals(Fixtures.cert("recipient1"), rc.verify(0));
    // Validation finds the stored digest entry that matches the receipt; once it is removed, the
    // same receipt fails with ESSException.
    SenderAndReceiptContentDigest entry = SenderAndReceiptContentDigest.validateReceiptContent(rc);
    assertNotNull(entry);
    SenderAndReceiptContentDigest.removeEntry(entry);
    try {
      SenderAndReceiptContentDigest.validateReceiptContent(rc);
      fail("validated without stored digests");
    } catch (ESSException expected) {
    }
  }

  @Test
  public void e2SignedReceiptRefusals() throws Exception {
    // The receiptsFrom list names only recipient2, so recipient1 is refused with
    // NOT_IN_RECEIPTS_FROM_LIST.
    assertRefused(SignedReceiptException.NOT_IN_RECEIPTS_FROM_LIST,
      mail(sign("x", true, request(new ReceiptsFrom(names("recipient2@example.org"))))));
    assertRefused(SignedReceiptException.NO_RECEIPT_REQUEST, mail(sign("x", true, null)));
    // a recipient named only by its directory name (no mail address) that is in receiptsFrom
    GeneralNames dn = new GeneralNames(new GeneralName(GeneralName.directoryName,
      Fixtures.cert("recipient1").getSubjectDN()));
    MimeMessage fromDn = mail(sign("x", true, request(new ReceiptsFrom(new GeneralNames[] { dn }))));
    // A recipient named by its subject directory name, which the receiptsFrom list holds, is
    // allowed, and the receipt goes to the receiptsTo address.
    assertArrayEquals(new String[] { "signer@example.org" }, new SignedReceipt(fromDn, dn).getReceiptsToAddresses());
    // name lists are equal only with the same names
    iaik.asn1.SEQUENCE both = new iaik.asn1.SEQUENCE();
    both.addComponent(new GeneralName(GeneralName.rfc822Name, "recipient1@example.org").toASN1Object());
    both.addComponent(new GeneralName(GeneralName.rfc822Name, "recipient2@example.org").toASN1Object());
    // A one-name list and a two-name list sharing that first name must not compare equal.
    assertFalse(ESSUtil.compareGeneralNames(names("recipient1@example.org")[0], new GeneralNames(both)));
  }

  private static void assertRefused(int reason, MimeMessage msg) throws Exception {
    try {
      new SignedReceipt(msg, "recipient1@example.org");
      fail("receipt allowed");
    } catch (SignedReceiptException ex) {
      assertEquals(reason, ex.getReason());
    }
  }

  @Test
  public void e3ResolveSignedEnvelopedTripleWrapped() throws Exception {
    // An MLA without its own identity only resolves, decrypting with recipient1's key.
    MLA mla = new MLA();
    mla.setKeyDatabase(keys("recipient1"));

    ESSLayers signed = mla.resolve(mail(sign("Hello signed", false, null)));
    // multipart/signed gives a signed layer and the content; a single signature counts as the
    // inner signed layer, so there is no outer one (-1).
    assertEquals(2, signed.getNumberOfLayers());
    assertEquals(0, signed.getIndexOfInnerSignedLayer());
    assertEquals(-1, signed.getIndexOfOuterSignedLayer());
    assertTrue(((SignedESSLayer)signed.getLayerAtIndex(0)).allSignaturesValid());
    assertEquals("Hello signed", text(signed));

    ESSLayers enveloped = mla.resolve(mail(envelope("Hello enveloped", "recipient1")));
    assertEquals(0, enveloped.getIndexOfEnvelopedLayer());
    assertTrue(((EnvelopedESSLayer)enveloped.getLayerAtIndex(0)).isDecrypted());
    assertEquals("Hello enveloped", text(enveloped));

    // Triple wrapping gives index 0 for the outer signature, 1 for the envelope, 2 for the inner
    // signature and 3 for the content.
    ESSLayers triple = mla.resolve(tripleWrapped(request(new ReceiptsFrom(ReceiptsFrom.ALL_RECEIPTS)), null));
    assertEquals(4, triple.getNumberOfLayers());
    assertEquals(0, triple.getIndexOfOuterSignedLayer());
    assertEquals(1, triple.getIndexOfEnvelopedLayer());
    assertEquals(2, triple.getIndexOfInnerSignedLayer());
    SignedESSLayer outer = (SignedESSLayer)triple.getLayerAtIndex(0);
    SignedESSLayer inner = (SignedESSLayer)triple.getLayerAtIndex(2);
    assertTrue(outer.isOuterLayer() && outer.allSignaturesValid() && inner.allSignaturesValid());
    // The receipt request was put in the inner signed layer, where it is read back.
    assertNotNull(inner.getReceiptRequest());
    assertEquals("Hello list", text(triple));
  }

  @Test
  public void e3ResolveErrors() throws Exception {
    MimeMessage triple = tripleWrapped(null, null);
    MLA noKey = new MLA();
    noKey.setKeyDatabase(keys("recipient2"));
    // recipient2's key cannot open an envelope made for recipient1, giving NO_DECRYPTION_KEY.
    assertReason(ESSLayerException.NO_DECRYPTION_KEY, noKey, triple);

    MLA mla = new MLA();
    mla.setKeyDatabase(keys("recipient1"));
    // A receipt request in the outer signed layer is refused with its own reason.
    assertReason(ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER, mla,
      tripleWrapped(null, request(new ReceiptsFrom(ReceiptsFrom.ALL_RECEIPTS))));

    // multipart/signed carries the text in clear: change it after signing
    MimeMessage tampered = tamper(mail(sign("Hello signed", false, null)), "Hello signed", "Jello signed");
    // By default a bad signature stops resolving; after setStopOnInvalidSignature(false) the same
    // message resolves, with the layer marked invalid.
    assertReason(ESSLayerException.SIGNATURE_VERIFICATION_ERROR, mla, tampered);
    mla.setStopOnInvalidSignature(false);
    ESSLayers layers = mla.resolve(tampered);
    assertFalse(((SignedESSLayer)layers.getLayerAtIndex(0)).allSignaturesValid());

    // the MLA's label handler refuses a SECRET label
    int[] calls = { 0 };
    mla.setSecurityLabelHandler((label, signerInfos) -> {
      calls[0]++;
      throw new SecurityLabelException("not cleared for " + label.getSecurityClassification());
    });
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.1"));
    label.setSecurityClassification(ESSSecurityLabel.SECRET);
    Attribute[] secret = { new Attribute(label) };
    // Both signed layers carry the SECRET label, yet the handler is called once, because resolving
    // stops at the first refusal.
    assertReason(ESSLayerException.SECURITY_LABEL, mla, tripleWrapped(secret, secret));
    assertEquals(1, calls[0]);
  }

  private static MimeMessage tamper(MimeMessage msg, String from, String to) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    // ISO-8859-1 maps bytes one to one, so only the replaced text changes in the bytes read back.
    return Fixtures.readMail(out.toString("ISO-8859-1").replace(from, to).getBytes("ISO-8859-1"));
  }

  private static void assertReason(int reason, MLA mla, MimeMessage msg) {
    try {
      mla.resolve(msg);
      fail("resolved");
    } catch (ESSLayerException ex) {
      // The exception message is used as the assertion text, so a wrong reason shows what actually
      // failed.
      assertEquals(ex.getMessage(), reason, ex.getReason());
    }
  }

  @Test
  public void e4ExpandForList() throws Exception {
    MimeMessage msg = tripleWrapped(null, null);
    // The list identified by recipient1's certificate opens the message and re-envelopes it for
    // recipient2.
    MimeMessage expanded = expand(mla("recipient1", "recipient2", null), "recipient1", msg);

    MLA member = new MLA();
    member.setKeyDatabase(keys("recipient2"));
    // The expanded message still resolves to four layers: the MLA's outer signature replaces the
    // old one around a new envelope.
    ESSLayers layers = member.resolve(expanded);
    assertEquals(4, layers.getNumberOfLayers());
    assertEquals(1, layers.getIndexOfEnvelopedLayer());
    // The expansion history holds one entry, naming recipient1's list.
    MLData[] history = ((SignedESSLayer)layers.getLayerAtIndex(0)).getMLExpansionHistory().getMLData();
    assertEquals(1, history.length);
    assertEquals(id("recipient1"), history[0].getMailListIdentifier());
    // The outer layer is now signed by recipient1 as the list agent.
    assertEquals(Fixtures.cert("recipient1"),
      ((SignedContent)layers.getLayerAtIndex(0).getContent()).verify());
    assertEquals("Hello list", text(layers));

    // the same list gets the message again
    MLA loop = new MLA(id("recipient1"));
    loop.setKeyDatabase(keys("recipient2"));
    assertReason(ESSLayerException.MAIL_LIST_EXPANSION_LOOP, loop, expanded);
  }

  @Test
  public void e4ReceiptPoliciesMerged() throws Exception {
    // The first list sends receipts to one address instead of the originator; the second adds two
    // addresses, one of them the same.
    MLReceiptPolicy first = new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF);
    first.setRecipientList(names("a@example.org"));
    MLReceiptPolicy second = new MLReceiptPolicy(MLReceiptPolicy.IN_ADDITION_TO);
    second.setRecipientList(names("b@example.org", "a@example.org"));
    MimeMessage msg = tripleWrapped(request(new ReceiptsFrom(ReceiptsFrom.ALL_RECEIPTS)), null);
    msg = expand(mla("recipient1", "recipient2", first), "recipient1", msg);
    msg = expand(mla("recipient2", "recipient1", second), "recipient2", msg);

    MLA member = new MLA();
    member.setKeyDatabase(keys("recipient1"));
    ESSLayers layers = member.resolve(msg);
    MLData last = ((SignedESSLayer)layers.getLayerAtIndex(0)).getMLExpansionHistory().getLastMLData();
    // After merging, INSTEAD_OF stays and the list holds the first address then the second, with
    // the repeated one kept once.
    assertEquals(MLReceiptPolicy.INSTEAD_OF, last.getMLReceiptPolicy().getValue());
    assertArrayEquals(names("a@example.org", "b@example.org"), last.getMLReceiptPolicy().getRecipientList());
    // a receipt then goes to the merged list instead of the originator
    SignedReceipt sr = new SignedReceipt(layers, "recipient1@example.org");
    // Receipts go to the merged list instead of the originator.
    assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, sr.getReceiptsToAddresses());
  }

  @Test
  public void e4OuterSignaturesMustBeValid() throws Exception {
    MLA mla = mla("recipient1", "recipient2", null);
    // Resolving goes on past the invalid outer signature, so the expansion step is what must
    // refuse.
    mla.setStopOnInvalidSignature(false);
    // an outer multipart/signed layer whose signed part header was changed
    MimeMessage msg = tamper(mail(sign(envelope(sign("Hello list", true, null), "recipient1"), false, null)),
      "filename=smime.p7m", "filename=smime.P7M");
    ESSLayers layers = mla.resolve(msg);
    assertFalse(((SignedESSLayer)layers.getLayerAtIndex(0)).allSignaturesValid());
    try {
      // The MLA will not add its signature over layers whose outer signature did not verify.
      mla.createSignedContent(Fixtures.key("recipient1"), null, Fixtures.cert("recipient1"), null,
        AlgorithmID.sha256, AlgorithmID.rsaEncryption, null, false, true, layers);
      fail("signed over an invalid signature");
    } catch (SignatureException expected) {
    }
  }
}
