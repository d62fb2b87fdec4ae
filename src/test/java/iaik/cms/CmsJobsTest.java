/*
 * Round-trips the CMS content types through their encodings in two forms: the in-memory one
 * (ContentInfo, built from byte arrays) and the stream one (ContentInfoStream, where content
 * passes through getInputStream). The helpers build a SHA-256 signer with signed attributes and a
 * SignedData or SignedDataStream that carries the signer's chain and the CA's CRL. Each test
 * parses what was written, then checks the content and the verification result. Some tests change
 * one byte, one letter or the key and expect verification to fail. The stream tests read each
 * content to its end before verify or getDigest and, in explicit mode, before writing.
 */
package iaik.cms;

import static org.junit.Assert.*;

import iaik.Fixtures;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

/** Jobs C1-C5, C11 and C12: ContentInfo, SignedData, counter-signatures, DigestedData, EncryptedData,
 * CompressedData and CMSCertList, with the error paths they rest on. */
public class CmsJobsTest {

  /**
   * TEXT is 38 bytes long. c2ChangedContentOrWrongKeyFails changes only its last letter, and
   * c4DigestedData flips one bit of its first byte inside an encoding.
   */
  private static final byte[] TEXT = "Signed, digested, sealed and squeezed.".getBytes();

  /** A further content type: plain data under its own object ID. */
  public static class Note extends Data {
    /**
     * Note reports this ID as its content type in place of the plain data type, so an encoded Note
     * fails to parse until c1RegisterFurtherType registers the class.
     */
    static final ObjectID NOTE = new ObjectID("1.3.6.1.4.1.99999.1.1", "Note");

    public Note() {
    }

    public Note(byte[] data) {
      super(data);
    }

    @Override
    public ObjectID getContentType() {
      return NOTE;
    }
  }

  /**
   * Wraps the content in a ContentInfoStream and returns the bytes that writeTo produced.
   */
  private static byte[] write(ContentStream content) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(content).writeTo(out);
    return out.toByteArray();
  }

  /**
   * Parses the stream form; each caller casts the result to the class it expects.
   */
  private static ContentStream readStream(byte[] encoding) throws Exception {
    return new ContentInfoStream(new ByteArrayInputStream(encoding)).getContent();
  }

  /**
   * In-memory counterpart of readStream, used for the byte-array content classes.
   */
  private static Content read(byte[] encoding) throws Exception {
    return new ContentInfo(new ByteArrayInputStream(encoding)).getContent();
  }

  private static InputStream in(byte[] bytes) {
    return new ByteArrayInputStream(bytes);
  }

  /**
   * The signed attributes declare cms_data as the content type and add a signing time, so the
   * signature covers these attributes together with the content digest.
   */
  private static SignerInfo signer() throws Exception {
    SignerInfo info = new SignerInfo(new IssuerAndSerialNumber(Fixtures.cert("signer")),
        (AlgorithmID) AlgorithmID.sha256.clone(), Fixtures.key("signer"));
    info.setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)),
        new Attribute(new SigningTime()) });
    return info;
  }

  /**
   * IMPLICIT carries TEXT inside the encoding. EXPLICIT leaves it out, so c2SignedData has to hand
   * TEXT back through setContent before verifying.
   */
  private static SignedData signedData(int mode) throws Exception {
    SignedData sd = new SignedData(TEXT, mode);
    sd.setCertificates(Fixtures.chain("signer"));
    sd.setCRLs(new X509CRL[] { Fixtures.crl() });
    sd.addSignerInfo(signer());
    return sd;
  }

  private static byte[] signedStream(int mode) throws Exception {
    SignedDataStream sds = new SignedDataStream(in(TEXT), mode);
    sds.setCertificates(Fixtures.chain("signer"));
    sds.setCRLs(new X509CRL[] { Fixtures.crl() });
    sds.addSignerInfo(signer());
    // In explicit mode the content is not written out, so it is read through the stream here
    // before writeTo.
    if (mode == SignedDataStream.EXPLICIT) {
      sds.getInputStream().readAllBytes();
    }
    return write(sds);
  }

  @Test
  public void c1ContentInfoData() throws Exception {
    // The content class is chosen from the encoded content type alone; the cast to Data holds only
    // because a Data was written.
    Data data = (Data) read(new ContentInfo(new Data(TEXT)).toByteArray());
    assertArrayEquals(TEXT, data.getData());

    DataStream stream = (DataStream) readStream(write(new DataStream(in(TEXT), 8)));
    assertArrayEquals(TEXT, stream.getInputStream().readAllBytes());

    // A SignedData comes back from the same ContentInfo parse, picked by its content type.
    assertTrue(read(new ContentInfo(signedData(SignedData.IMPLICIT)).toByteArray()) instanceof SignedData);
    // The verbose toString ends with the byte count and the hex of the 5 bytes of "short".
    assertTrue(new EncapsulatedContentInfo("short".getBytes(), ObjectID.cms_data).toString(true).endsWith("5 bytes: 73686f7274"));
  }

  @Test
  public void c1RegisterFurtherType() throws Exception {
    byte[] encoding = new ContentInfo(new Note(TEXT)).toByteArray();
    // Before registration, the Note object ID is unknown to both forms: parsing throws
    // CMSParsingException and ContentInfoStream.create throws CMSException.
    assertThrows(CMSParsingException.class, () -> read(encoding));
    assertThrows(CMSException.class, () -> ContentInfoStream.create(Note.NOTE));

    ContentInfo.register(Note.NOTE, Note.class);
    Content note = read(encoding);
    assertTrue(note instanceof Note);
    assertArrayEquals(TEXT, ((Note) note).getData());
  }

  @Test
  public void c2SignedData() throws Exception {
    X509Certificate cert = Fixtures.cert("signer");
    for (int mode : new int[] { SignedData.IMPLICIT, SignedData.EXPLICIT }) {
      SignedData sd = (SignedData) read(new ContentInfo(signedData(mode)).toByteArray());
      // The EXPLICIT encoding has no content, so setContent supplies TEXT; otherwise the digest
      // would have nothing to cover.
      if (mode == SignedData.EXPLICIT) {
        sd.setContent(TEXT);
      }
      // Both overloads are checked: verify(0) selects the signer by index and returns its
      // certificate, while verify(cert) takes the certificate directly.
      assertEquals(cert, sd.verify(0));
      assertNotNull(sd.verify(cert));
      assertArrayEquals(TEXT, sd.getContent());
      // Two certificates are expected because Fixtures.chain gives the signer followed by the CA.
      assertEquals(2, sd.getCertificates().length);
      assertEquals(Fixtures.crl(), sd.getCRLs()[0]);
    }
    // signed attributes changed after a first encoding are signed anew
    SignedData changed = signedData(SignedData.IMPLICIT);
    // The first getEncoded signs the two-attribute set. After the swap to a single attribute, the
    // second encoding still verifies, which shows the signature was recomputed over the new set.
    changed.getEncoded();
    changed.getSignerInfos()[0].setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)) });
    assertEquals(cert, new SignedData(in(changed.getEncoded())).verify(0));
  }

  @Test
  public void c2SignedDataStream() throws Exception {
    X509Certificate cert = Fixtures.cert("signer");
    for (int mode : new int[] { SignedDataStream.IMPLICIT, SignedDataStream.EXPLICIT }) {
      SignedDataStream sds = (SignedDataStream) readStream(signedStream(mode));
      if (mode == SignedDataStream.EXPLICIT) {
        // The detached content is handed in as a stream and read in the next line, before verify.
        sds.setInputStream(in(TEXT));
      }
      assertArrayEquals(TEXT, sds.getInputStream().readAllBytes());
      assertEquals(cert, sds.verify(0));
      assertNotNull(sds.verify(cert));
      assertEquals(1, sds.getCRLs().length);
    }
    // a digest given for an algorithm already in use replaces its entry
    SignedDataStream given = new SignedDataStream(in(TEXT), SignedDataStream.EXPLICIT);
    given.addSignerInfo(signer());
    // signer() already uses SHA-256, so the digest given here replaces that entry and the count
    // stays 1 rather than 2.
    given.setMessageDigest((AlgorithmID) AlgorithmID.sha256.clone(),
        java.security.MessageDigest.getInstance("SHA-256").digest(TEXT));
    assertEquals(1, given.getDigestAlgorithms().length);
  }

  @Test
  public void c2ChangedContentOrWrongKeyFails() throws Exception {
    // Same length as TEXT; only the final letter differs in case.
    byte[] changed = "Signed, digested, sealed and squeezeD.".getBytes();
    SignedData sd = new SignedData(in(signedData(SignedData.EXPLICIT).getEncoded()));
    sd.setContent(changed);
    assertThrows(CMSSignatureException.class, () -> sd.verify(0));

    SignedDataStream sds = new SignedDataStream(in(signedStream(SignedDataStream.EXPLICIT)));
    sds.setInputStream(in(changed));
    // The changed content is read to its end so that its digest is taken before verify, which then
    // throws.
    sds.getInputStream().readAllBytes();
    assertThrows(CMSSignatureException.class, () -> sds.verify(0));

    SignedData good = new SignedData(in(signedData(SignedData.IMPLICIT).getEncoded()));
    // recipient1's public key does not match the signature, and verify signals this by throwing
    // CMSSignatureException rather than returning a result.
    assertThrows(CMSSignatureException.class,
        () -> good.verify(Fixtures.cert("recipient1").getPublicKey(), 0));
  }

  @Test
  public void c3CounterSignature() throws Exception {
    SignedData sd = signedData(SignedData.IMPLICIT);
    SignerInfo info = sd.getSignerInfos()[0];
    CounterSignature cs = new CounterSignature(new IssuerAndSerialNumber(Fixtures.cert("ca")),
        (AlgorithmID) AlgorithmID.sha256.clone(), Fixtures.key("ca"));
    // The CA signs the signer's signature. The result goes among the unsigned attributes, which
    // the original signature does not cover, so parsed.verify(0) still passes.
    cs.counterSign(info);
    info.addUnSignedAttribute(new Attribute(cs));

    SignedData parsed = new SignedData(in(sd.getEncoded()));
    parsed.verify(0);
    SignerInfo parsedInfo = parsed.getSignerInfos()[0];
    CounterSignature parsedCs = (CounterSignature) parsedInfo.getUnsignedAttributeValue(CounterSignature.oid);
    // CounterSignature.verify returns a boolean instead of throwing: true for the CA key, false
    // for the signer key.
    assertTrue(parsedCs.verify(Fixtures.cert("ca").getPublicKey(), parsedInfo));
    assertFalse(parsedCs.verify(Fixtures.cert("signer").getPublicKey(), parsedInfo));
  }

  @Test
  public void c4DigestedData() throws Exception {
    DigestedData dd = (DigestedData) read(
        new ContentInfo(new DigestedData(TEXT, (AlgorithmID) AlgorithmID.sha256.clone(), DigestedData.IMPLICIT)).toByteArray());
    assertTrue(dd.verify());
    assertArrayEquals(TEXT, dd.getContent());

    byte[] encoding = write(new DigestedDataStream(in(TEXT), (AlgorithmID) AlgorithmID.sha256.clone(), DigestedDataStream.IMPLICIT));
    DigestedDataStream dds = (DigestedDataStream) readStream(encoding);
    assertArrayEquals(TEXT, dds.getInputStream().readAllBytes());
    assertTrue(dds.verify());

    // The first content byte is flipped in its lowest bit ('S' becomes 'R'), so the recomputed
    // digest no longer matches the stored one. If TEXT were absent, indexOf's -1 would raise an
    // index exception here.
    encoding[indexOf(encoding, TEXT)] ^= 1;
    dds = (DigestedDataStream) readStream(encoding);
    dds.getInputStream().readAllBytes();
    assertFalse(dds.verify());

    // explicit mode through the constructors that take a provider
    byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(TEXT);
    // Casting null picks the constructor overload that takes a provider, which per the comment
    // above gives the explicit form; the parsed digest must equal SHA-256 of TEXT.
    DigestedData explicit = new DigestedData(TEXT, (AlgorithmID) AlgorithmID.sha256.clone(), (SecurityProvider) null);
    assertArrayEquals(digest, new DigestedData(in(explicit.getEncoded())).getDigest());
    DigestedDataStream explicitStream = new DigestedDataStream(in(TEXT), (AlgorithmID) AlgorithmID.sha256.clone(), (SecurityProvider) null);
    // Read before writing, so that the digest exists when the encoding is written.
    explicitStream.getInputStream().readAllBytes();
    assertArrayEquals(digest, ((DigestedDataStream) readStream(write(explicitStream))).getDigest());
  }

  /**
   * Returns the first start index, or -1. The bound keeps each comparison inside the haystack: a
   * 38-byte needle in a 100-byte haystack tries i from 0 to 62.
   */
  private static int indexOf(byte[] haystack, byte[] needle) {
    for (int i = 0; i + needle.length <= haystack.length; i++) {
      if (java.util.Arrays.equals(haystack, i, i + needle.length, needle, 0, needle.length)) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void c5EncryptedData() throws Exception {
    char[] password = "open sesame".toCharArray();
    EncryptedData ed = new EncryptedData(TEXT);
    // The in-memory form is given an explicit iteration count of 1000.
    ed.setupCipher((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone(), password, 1000);
    byte[] encoding = new ContentInfo(ed).toByteArray();
    EncryptedData parsed = (EncryptedData) read(encoding);
    parsed.setupCipher(password);
    assertArrayEquals(TEXT, parsed.getContent());

    // Runs the stream form once for each of the two block sizes passed to its constructor;
    // setupCipher is given no iteration count here.
    for (int blockSize : new int[] { 16, 0 }) {
      EncryptedDataStream eds = new EncryptedDataStream(in(TEXT), blockSize);
      eds.setupCipher((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone(), password);
      EncryptedDataStream parsedStream = (EncryptedDataStream) readStream(write(eds));
      parsedStream.setupCipher(password);
      assertArrayEquals(TEXT, parsedStream.getInputStream().readAllBytes());
      // the password is not hashed just once
      java.math.BigInteger iterations = (java.math.BigInteger) parsedStream.getEncryptedContentInfo()
          .getContentEncryptionAlgorithm().getParameter().getComponentAt(1).getValue();
      assertTrue(iterations.intValue() >= 1000);
    }
  }

  @Test
  public void c5WrongPasswordFails() throws Exception {
    EncryptedData ed = new EncryptedData(TEXT);
    ed.setupCipher((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone(), "right".toCharArray(), 1000);
    EncryptedData parsed = new EncryptedData(in(ed.getEncoded()));
    // got stays null if InvalidKeyException is thrown, and Arrays.equals(TEXT, null) is false, so
    // the final assert holds for both outcomes.
    byte[] got = null;
    try {
      parsed.setupCipher("wrong".toCharArray());
      got = parsed.getContent();
    } catch (java.security.InvalidKeyException expected) {
      // the wrong key shows as bad padding, or else as content other than the text
    }
    assertFalse(java.util.Arrays.equals(TEXT, got));
  }

  @Test
  public void c11CompressedData() throws Exception {
    AlgorithmID zlib = CMSAlgorithmID.zlib_compress;
    CompressedData cd = (CompressedData) read(
        new ContentInfo(new CompressedData(TEXT, (AlgorithmID) zlib.clone(), CompressedData.IMPLICIT)).toByteArray());
    assertArrayEquals(TEXT, cd.getContent());

    CompressedDataStream cds = (CompressedDataStream) readStream(
        write(new CompressedDataStream(in(TEXT), (AlgorithmID) zlib.clone(), CompressedDataStream.IMPLICIT)));
    assertArrayEquals(TEXT, cds.getInputStream().readAllBytes());

    // the provider given to the constructor compresses
    int[] calls = { 0 };
    // Counts compress calls and delegates each one to the default implementation.
    SecurityProvider counting = new SecurityProvider() {
      @Override
      public byte[] compress(AlgorithmID algorithm, byte[] data, int mode)
          throws java.security.NoSuchAlgorithmException, java.io.IOException {
        calls[0]++;
        return super.compress(algorithm, data, mode);
      }
    };
    new CompressedData(ObjectID.cms_data, TEXT, (AlgorithmID) zlib.clone(), CompressedData.IMPLICIT, counting);
    // Exactly one call shows that the constructor compresses through the provider it was given.
    assertEquals(1, calls[0]);
  }

  @Test
  public void c12CertList() throws Exception {
    CMSCertList list = new CMSCertList();
    list.setCertificateList(Fixtures.chain("signer"));
    list.setCRLList(new X509CRL[] { Fixtures.crl() });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    list.writeTo(out);

    CMSCertList parsed = new CMSCertList(in(out.toByteArray()));
    // Array equality also checks order: signer first, then CA.
    assertArrayEquals(Fixtures.chain("signer"), parsed.getX509Certificates());
    assertArrayEquals(new X509CRL[] { Fixtures.crl() }, parsed.getCRLList());
  }
}
