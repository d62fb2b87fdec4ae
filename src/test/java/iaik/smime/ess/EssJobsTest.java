/*
 * Tests the ESS attributes, security labels and the key store database. sign writes a CMS
 * SignedData with given signed attributes, and the tests parse it back to check each attribute as
 * its own class. labelledMessage writes a signed mail with one or two signers, parses it and
 * verifies every signer. SignedContent then calls a SecurityLabelHandler when getContent runs.
 * KeyStoreDatabase is filled from PKCS#12 bytes or a loaded KeyStore, looked up by issuer and
 * serial number, filtered by a TrustVerifier and stored and reloaded.
 */
package iaik.smime.ess;

import static org.junit.Assert.*;

import iaik.Fixtures;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.TrustVerifier;
import iaik.smime.ess.utils.KeyStoreDatabase;
import iaik.smime.ess.utils.KeyStoreDatabaseException;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Jobs E1, E5 and E6: ESS signed attributes, security labels and the key store database. */
public class EssJobsTest {

  /**
   * The password of the fixture PKCS#12 file, also used for the key store written and reloaded in
   * the database test.
   */
  private static final char[] PW = "password".toCharArray();
  /**
   * Policy identifier put on every test label; the handler test checks it comes back unchanged.
   */
  private static final ObjectID POLICY = new ObjectID("1.3.6.1.4.1.99999.1");

  /** Signs "hello" as the fixture signer with the given signed attributes; returns the DER SignedData. */
  private static byte[] sign(Attribute[] attrs) throws Exception {
    // IMPLICIT embeds the text, so the parsed SignedData can be verified without supplying the
    // content again.
    SignedData sd = new SignedData("hello".getBytes(), SignedData.IMPLICIT);
    sd.setCertificates(Fixtures.chain("signer"));
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(Fixtures.cert("signer")),
        AlgorithmID.sha256, AlgorithmID.sha256WithRSAEncryption, Fixtures.key("signer"));
    // The attributes must be set before the signer info is added and encoded, so they are covered
    // by the signature.
    si.setSignedAttributes(attrs);
    sd.addSignerInfo(si);
    return sd.getEncoded();
  }

  /** E1: ESS attributes signed, parsed back as their own classes; SigningCertificate names the signer. */
  @Test
  public void essAttributesReadBackFromParsedSignedData() throws Exception {
    X509Certificate signer = Fixtures.cert("signer");
    ContentHints hints = new ContentHints(ObjectID.cms_data);
    hints.setContentDescription("quarterly report");
    // The content identifier is built from the signer's public key and used both alone and inside
    // the content reference.
    ContentIdentifier cid = new ContentIdentifier(signer.getPublicKey());
    ContentReference ref = new ContentReference(ObjectID.cms_data, cid, new byte[] { 1, 2, 3 });
    SigningCertificate sc = new SigningCertificate(Fixtures.chain("signer"), true);
    byte[] der = sign(new Attribute[] { new Attribute(hints), new Attribute(cid),
        new Attribute(ref), new Attribute(sc) });

    SignedData parsed = new SignedData(new ByteArrayInputStream(der));
    // verify(0) checks the only signer; a broken attribute encoding would fail here before any
    // getter is reached.
    parsed.verify(0);
    SignerInfo si = parsed.getSignerInfos()[0];
    ContentHints h = (ContentHints) si.getSignedAttributeValue(ContentHints.oid);
    assertEquals(ObjectID.cms_data, h.getContentType());
    assertEquals("quarterly report", h.getContentDescription());
    // The parsed identifier must equal the one that was signed.
    assertEquals(cid, si.getSignedAttributeValue(ContentIdentifier.oid));
    ContentReference r = (ContentReference) si.getSignedAttributeValue(ContentReference.oid);
    assertEquals(cid, r.getSignedContentIdentifier());
    assertArrayEquals(new byte[] { 1, 2, 3 }, r.getOriginatorSignatureValue());
    assertEquals(sc, si.getSigningCertificateAttribute());
    // The signer's certificate matches the SigningCertificate attribute, while the CA certificate
    // does not, even though it is part of the chain passed in.
    assertTrue(si.isSignerCertificate(signer));
    assertFalse(si.isSignerCertificate(Fixtures.cert("ca")));
  }

  /** A SigningCertificate naming another certificate rejects the signer; a reference needs a signature value. */
  @Test
  public void signingCertificateAndContentReferenceRules() throws Exception {
    // The attribute names recipient1's chain but sits in the signer's signature, so the signer
    // certificate must not match it.
    SigningCertificate other = new SigningCertificate(Fixtures.chain("recipient1"), false);
    SignedData parsed = new SignedData(new ByteArrayInputStream(sign(new Attribute[] { new Attribute(other) })));
    assertFalse(parsed.getSignerInfos()[0].isSignerCertificate(Fixtures.cert("signer")));
    try {
      // A content reference without an originator signature value is refused when constructed.
      new ContentReference(ObjectID.cms_data, new ContentIdentifier(new byte[] { 7 }), null);
      fail("reference without originator signature value accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  /** Writes a signed message with the given signed attributes and parses its SignedContent back. */
  private static SignedContent labelledMessage(Attribute[] attrs) throws Exception {
    return labelledMessage(attrs, null);
  }

  /** As above; with second != null recipient1 signs too, with those attributes. */
  private static SignedContent labelledMessage(Attribute[] attrs, Attribute[] second) throws Exception {
    SignedContent sc = new SignedContent(true);
    sc.setText("classified text");
    // Both certificates are included so either signer's certificate can be found when verifying.
    sc.setCertificates(new X509Certificate[] { Fixtures.cert("signer"), Fixtures.cert("recipient1") });
    sc.addSigner(Fixtures.key("signer"), Fixtures.cert("signer"), AlgorithmID.sha256,
        AlgorithmID.sha256WithRSAEncryption, attrs);
    if (second != null) {
      sc.addSigner(Fixtures.key("recipient1"), Fixtures.cert("recipient1"), AlgorithmID.sha256,
          AlgorithmID.sha256WithRSAEncryption, second);
    }
    SignedContent parsed = (SignedContent) Fixtures.readMail(Fixtures.mail(sc)).getContent();
    // Every signer is verified, so a message with two signers fails if either signature is bad.
    for (int i = 0; i < parsed.getSignerInfos().length; i++) {
      parsed.verify(i);
    }
    return parsed;
  }

  /** Lets through labels up to CONFIDENTIAL and records what it saw. */
  private static class Clearance implements SecurityLabelHandler {
    /**
     * Labels in the order the handler received them; the tests check both how many arrived and
     * what they contained.
     */
    final List<ESSSecurityLabel> seen = new ArrayList<>();

    public void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos)
        throws SecurityLabelException {
      seen.add(label);
      // A classification above CONFIDENTIAL, such as SECRET, is refused; the tests use RESTRICTED,
      // UNCLASSIFIED, CONFIDENTIAL and SECRET.
      if (label.getSecurityClassification() > ESSSecurityLabel.CONFIDENTIAL) {
        throw new SecurityLabelException("not cleared");
      }
    }
  }

  private static ESSSecurityLabel label(int classification) {
    // Each label gets the shared policy and the same privacy mark, so only the classification
    // differs between tests.
    ESSSecurityLabel l = new ESSSecurityLabel(POLICY);
    l.setSecurityClassification(classification);
    l.setPrivacyMark("EYES ONLY");
    return l;
  }

  /** E5: labels signed and parsed back; the handler lets a cleared label through and refuses a higher one. */
  @Test
  public void securityLabelHandlerGuardsLabelledContent() throws Exception {
    // The equivalent labels hold a RESTRICTED label beside the CONFIDENTIAL main label.
    EquivalentLabels eq = new EquivalentLabels(new ESSSecurityLabel[] { label(ESSSecurityLabel.RESTRICTED) });
    SignedContent ok = labelledMessage(new Attribute[] {
        new Attribute(label(ESSSecurityLabel.CONFIDENTIAL)), new Attribute(eq) });
    SignerInfo si = ok.getSignerInfos()[0];
    assertEquals(eq, si.getSignedAttributeValue(EquivalentLabels.oid));
    Clearance handler = new Clearance();
    ok.setSecurityLabelHandler(handler);
    // getContent asks the handler before returning the text.
    assertEquals("classified text", ok.getContent());
    // Only the main ESSSecurityLabel reaches the handler, not the equivalent labels, so exactly
    // one call is recorded.
    assertEquals(1, handler.seen.size());
    assertEquals(POLICY, handler.seen.get(0).getSecurityPolicyIdentifier());
    assertEquals("EYES ONLY", handler.seen.get(0).getPrivacyMark());

    SignedContent secret = labelledMessage(new Attribute[] { new Attribute(label(ESSSecurityLabel.SECRET)) });
    secret.setSecurityLabelHandler(new Clearance());
    try {
      // SECRET is above CONFIDENTIAL, so the handler throws and getContent passes the exception
      // on.
      secret.getContent();
      fail("secret content let through");
    } catch (SecurityLabelException expected) {
    }
  }

  /**
   * With a handler set, every signer must carry the same label: content without a label, or whose
   * signers carry different labels, is refused before the handler is asked.
   */
  @Test
  public void missingOrDifferingLabelsRefusedWhenHandlerSet() throws Exception {
    Attribute[] restricted = { new Attribute(label(ESSSecurityLabel.RESTRICTED)) };
    // One message has no label; the other has two signers with RESTRICTED and UNCLASSIFIED labels.
    SignedContent[] refused = { labelledMessage(null),
        labelledMessage(restricted, new Attribute[] { new Attribute(label(ESSSecurityLabel.UNCLASSIFIED)) }) };
    for (SignedContent sc : refused) {
      Clearance handler = new Clearance();
      sc.setSecurityLabelHandler(handler);
      try {
        sc.getContent();
        fail("content let through");
      } catch (SecurityLabelException expected) {
      }
      // Both are refused before the handler sees any label.
      assertTrue(handler.seen.isEmpty());
    }
    // The same label on both signers passes, and RESTRICTED is within the handler's clearance.
    SignedContent same = labelledMessage(restricted, restricted);
    same.setSecurityLabelHandler(new Clearance());
    assertEquals("classified text", same.getContent());
  }

  /** E6: the database from a key store and from PKCS#12, look-ups, a refusing TrustVerifier, store(..). */
  @Test
  public void keyStoreDatabaseLoadsLooksUpAndStores() throws Exception {
    X509Certificate signer = Fixtures.cert("signer");
    IssuerAndSerialNumber id = new IssuerAndSerialNumber(signer);

    KeyStoreDatabase fromP12 = new KeyStoreDatabase();
    // Reads the key and chain from PKCS#12 bytes under the given password and alias.
    fromP12.addKey(new ByteArrayInputStream(Fixtures.bytes("signer.p12")), PW, "signer");
    assertEquals(Fixtures.key("signer"), fromP12.getKey(id));
    assertEquals(signer, fromP12.getCertificateChain(id)[0]);

    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(Fixtures.bytes("signer.p12")), PW);
    KeyStoreDatabase db = new KeyStoreDatabase();
    // The second database is filled from an already loaded KeyStore instead of a stream.
    db.init(ks, PW);
    // Adds a certificate without a key, so it can be looked up but returns no private key.
    db.addCertificate(Fixtures.cert("recipient1"), "r1");
    assertEquals(Fixtures.key("signer"), db.getKey(id));
    assertEquals(signer, db.getCertificate(id));
    assertEquals(Fixtures.cert("recipient1"),
        db.getCertificate(new IssuerAndSerialNumber(Fixtures.cert("recipient1"))));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes every entry into a new PKCS12 key store under the same password.
    db.store(out, PW, "PKCS12", null);
    KeyStoreDatabase again = new KeyStoreDatabase();
    again.init(new ByteArrayInputStream(out.toByteArray()), PW, "PKCS12", null);
    // Two entries: the signer's key entry and recipient1's certificate.
    assertEquals(2, again.getSize());
    assertEquals(Fixtures.key("signer"), again.getKey(id));

    // A verifier that trusts only recipient2 does not accept the signer's chain, so every lookup
    // returns null or an empty chain.
    again.setTrustVerifier(new TrustVerifier(new X509Certificate[] { Fixtures.cert("recipient2") }));
    assertNull(again.getKey(id));
    assertEquals(0, again.getCertificateChain(id).length);
    assertNull(again.getCertificate(id));
    // Trusting the CA that issued the signer makes the certificate visible again.
    again.setTrustVerifier(new TrustVerifier(new X509Certificate[] { Fixtures.cert("ca") }));
    assertEquals(signer, again.getCertificate(id));
  }

  /** Wrong PKCS#12 password, a public key as key entry; key stores of unknown type or wrong password. */
  @Test
  public void keyStoreDatabaseRefusesBadInput() throws Exception {
    KeyStoreDatabase db = new KeyStoreDatabase();
    try {
      db.addKey(new ByteArrayInputStream(Fixtures.bytes("signer.p12")), "wrong".toCharArray(), "s");
      fail("wrong password accepted");
    } catch (KeyStoreDatabaseException expected) {
    }
    try {
      db.addKey(Fixtures.cert("signer").getPublicKey(), Fixtures.chain("signer"), "s");
      fail("public key accepted");
    } catch (KeyStoreDatabaseException expected) {
    }
    try {
      db.init(new ByteArrayInputStream(Fixtures.bytes("signer.p12")), PW, "NoSuchStoreType", null);
      fail("unknown key store type accepted");
    } catch (KeyStoreDatabaseException expected) {
    }
    try {
      // A wrong key store password surfaces as an IOException from loading, not as a
      // KeyStoreDatabaseException.
      db.init(new ByteArrayInputStream(Fixtures.bytes("signer.p12")), "wrong".toCharArray(), "PKCS12", null);
      fail("wrong key store password accepted");
    } catch (IOException expected) {
    }
    // None of the failed calls left an entry behind.
    assertEquals(0, db.getSize());
  }
}
