package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the CMS AuthenticatedData type for streamed content.
 * <pre>
 *   AuthenticatedData ::= SEQUENCE {
 *     version CMSVersion,
 *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos RecipientInfos,
 *     macAlgorithm MessageAuthenticationCodeAlgorithm,
 *     digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
 *     encapContentInfo EncapsulatedContentInfo,
 *     authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
 *     mac MessageAuthenticationCode,
 *     unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * The sender creates it with a content stream, a MAC algorithm and the MAC key
 * size, adds the recipients and writes it; the MAC key is encrypted for each
 * recipient and the MAC is calculated while the content is written. The
 * recipient parses it, sets up the MAC key with one of the <code>setupMac</code>
 * methods, reads the content from {@link #getInputStream()} and then calls
 * {@link #verifyMac()}.
 */
public class AuthenticatedDataStream implements ContentStream, EOFListener {

  /** The security provider; null means the default one. */
  protected SecurityProvider provider;

  /** The block size for encoding the content. */
  protected int defaultBlockSize;

  /** The type of the encapsulated content. */
  protected ObjectID contentType;

  /** The RecipientInfos. */
  protected Vector recipientInfos;

  /** The MAC algorithm. */
  protected AlgorithmID macAlgorithm;

  /** The MAC key. */
  protected SecretKey macKey;

  /** Whether the MAC key has still to be encrypted for the recipients. */
  protected boolean keyEncryptionPending;

  /** The version of this AuthenticatedData. */
  protected int version;

  /** The OriginatorInfo; may be null. */
  protected OriginatorInfo originatorInfo;

  /** The digest algorithm for the message-digest attribute; may be null. */
  protected AlgorithmID digestAlgorithm;

  /** The mode: 1 (implicit, content included) or 2 (explicit). */
  protected int mode;

  /** The EncapsulatedContentInfo. */
  protected EncapsulatedContentInfoStream encapsulatedContentInfo;

  /** The authenticated attributes; never null. */
  protected CMSAttributes authenticatedAttributes;

  /** The unauthenticated attributes; never null. */
  protected CMSAttributes unauthenticatedAttributes;

  /** The MAC value. */
  protected byte[] mac;

  /** The parameters of the MAC algorithm; may be null. */
  protected AlgorithmParameterSpec macParams;

  /** The size of the MAC key. */
  protected int keySize;

  /** Whether this object has been parsed. */
  protected boolean decoding;

  /** The stream the structure is parsed from. */
  protected DerInputStream input;

  /** The content stream. */
  private InputStream inputStream;

  /** The MAC engine over the content stream. */
  private InputStreamMacEngine macEngine;

  /** The hash engine over the content stream (only with a digest algorithm). */
  private InputStreamHashEngine hashEngine;

  /** The MAC and the hash of the content, taken once from their engines (which reset). */
  private byte[] contentMac, contentHash;

  /**
   * Creates an empty AuthenticatedDataStream, e.g. for parsing.
   */
  protected AuthenticatedDataStream() {
    // These defaults keep both attribute sets non-null and the mode implicit, so later code never
    // tests them for null.
    recipientInfos = new Vector();
    authenticatedAttributes = new CMSAttributes();
    unauthenticatedAttributes = new CMSAttributes();
    defaultBlockSize = 2048;
    mode = 1;
  }

  /**
   * Creates an AuthenticatedDataStream for the given content; a MAC key of the
   * given size is generated.
   *
   * @param contentType the type of the content
   * @param in the content
   * @param macAlgorithm the MAC algorithm, e.g. hMAC_SHA1
   * @param keySize the size of the MAC key; -1 for the default
   * @param macParams the parameters of the MAC algorithm; may be null
   * @param digestAlgorithm the digest algorithm for the message-digest attribute,
   *   needed only with authenticated attributes; may be null
   * @param mode 1 (implicit: the content is included) or 2 (explicit)
   * @param provider the security provider; null for the default one
   * @exception NoSuchAlgorithmException if no MAC key can be generated
   */
  public AuthenticatedDataStream(ObjectID contentType, InputStream in, AlgorithmID macAlgorithm, int keySize,
                                 AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode,
                                 SecurityProvider provider) throws NoSuchAlgorithmException {
    this();
    // Only 1 and 2 are valid; any other mode is rejected before any field is set.
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode);
    }
    this.contentType = contentType;
    this.inputStream = in;
    this.macAlgorithm = macAlgorithm;
    this.keySize = keySize;
    this.macParams = macParams;
    this.digestAlgorithm = digestAlgorithm;
    this.mode = mode;
    this.provider = provider;
    // The key is generated at once; keySize -1 leaves the size to the provider's default.
    macKey = getProvider().generateKey(macAlgorithm, keySize);
    // Encryption for the recipients is deferred to encoding, so recipients added after
    // construction still get the key.
    keyEncryptionPending = true;
  }

  /**
   * Parses an AuthenticatedDataStream from the given stream.
   *
   * @param in the stream to read from
   * @param provider the security provider; null for the default one
   * @exception CMSParsingException if the encoding is not an AuthenticatedData
   * @exception IOException if an I/O error occurs
   */
  public AuthenticatedDataStream(InputStream in, SecurityProvider provider) throws CMSParsingException, IOException {
    this();
    this.provider = provider;
    decode(in);
  }

  /**
   * Parses an AuthenticatedDataStream from the given stream.
   *
   * @param in the stream to read from
   * @exception CMSParsingException if the encoding is not an AuthenticatedData
   * @exception IOException if an I/O error occurs
   */
  public AuthenticatedDataStream(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }

  /**
   * Returns the provider set, or the default one.
   */
  private SecurityProvider getProvider() {
    return provider == null ? SecurityProvider.getSecurityProvider() : provider;
  }

  /**
   * Adds a recipient; the MAC key is encrypted for it when this object is encoded.
   *
   * @param recipientInfo the RecipientInfo of the recipient
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A recipient with no provider of its own takes this object's provider, which may be null for
    // the default.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(provider);
    }
    recipientInfos.addElement(recipientInfo);
  }

  /**
   * Returns the value of the message-digest attribute of the authenticated attributes.
   *
   * @return the authenticated digest, or null if there is no message-digest attribute
   */
  public byte[] getAuthenticatedDigest() {
    Attribute attribute = authenticatedAttributes.getAttribute(ObjectID.messageDigest);
    // Only the first value of the attribute is returned.
    return attribute == null ? null : (byte[]) attribute.getValue()[0].getValue();
  }

  /**
   * Sets the MAC key, e.g. after decrypting it from a RecipientInfo.
   *
   * @param key the MAC key
   */
  public void setupMac(SecretKey key) {
    // Only stores the key; it must be set before getInputStream is called on a parsed object, or
    // that call throws.
    macKey = key;
  }

  /**
   * Decrypts the MAC key from the RecipientInfo for the given certificate and sets it up.
   *
   * @param key the private key of the recipient
   * @param recipient the certificate of the recipient
   * @return the MAC key
   * @exception InvalidKeyException if the key cannot be used
   * @exception NoSuchAlgorithmException if the MAC algorithm is not known
   * @exception CMSException if there is no RecipientInfo for the certificate or the key cannot be decrypted
   */
  public SecretKey setupMac(Key key, X509Certificate recipient)
    throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
      RecipientInfo info = (RecipientInfo) e.nextElement();
      // The first RecipientInfo that matches the certificate is used; later matches are never
      // tried.
      CertificateIdentifier id = info.isRecipientInfoFor(recipient);
      if (id != null) {
        return setupMac(info, key, id);
      }
    }
    throw new CMSException("No recipient for the given recipient identifier included!");
  }

  /**
   * Decrypts the MAC key from the given RecipientInfo and sets it up.
   */
  private SecretKey setupMac(RecipientInfo info, Key key, KeyIdentifier id)
    throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // The MAC algorithm's raw implementation name is used as the algorithm of the decrypted key.
    SecretKey decryptedKey = info.decryptKey(key, id, macAlgorithm.getRawImplementationName());
    setupMac(decryptedKey);
    return decryptedKey;
  }

  /**
   * Returns the content stream. After parsing, the MAC key must have been set
   * up; the MAC is calculated while the stream is read, and
   * {@link #verifyMac()} may be called when it has been read to its end.
   *
   * @return the content stream
   */
  public InputStream getInputStream() {
    // Wraps only once, and only for a parsed object that has content; on the sending side
    // toASN1Object wraps the stream. With no content (explicit mode) this returns null.
    if (decoding && macEngine == null && inputStream != null) {
      if (macKey == null) {
        throw new CMSRuntimeException("Mac key not set up!");
      }
      try {
        wrapContent();
      } catch (CMSException ex) {
        // Rethrown unchecked because this method declares no checked exceptions.
        throw new CMSRuntimeException(ex.getMessage());
      }
    }
    return inputStream;
  }

  /**
   * Wraps the content stream in the MAC engine and, with a digest algorithm, a hash engine.
   */
  private void wrapContent() throws CMSException {
    SecurityProvider prov = getProvider();
    try {
      // The hash engine wraps the MAC engine's stream, so every byte read passes through both in
      // one pass.
      macEngine = prov.getInputStreamMacEngine(macAlgorithm, macKey, macParams, inputStream);
      inputStream = macEngine.getInputStream();
      if (digestAlgorithm != null) {
        hashEngine = prov.getInputStreamHashEngine(digestAlgorithm, inputStream);
        inputStream = hashEngine.getInputStream();
      }
    } catch (Exception ex) {
      throw new CMSException("Cannot set up Mac calculation: " + ex.toString());
    }
  }

  /**
   * Verifies the MAC, after the content has been read from {@link #getInputStream()}.
   *
   * @return true if the MAC is right, false if not
   * @exception CMSMacException if the MAC cannot be verified, or the content-type
   *   or message-digest attribute does not match
   */
  public boolean verifyMac() throws CMSMacException {
    // A null engine means getInputStream was never called after parsing, so no MAC over the
    // content exists.
    if (macEngine == null) {
      throw new CMSMacException("Cannot verify Mac. Content not read!");
    }
    try {
      // Without authenticated attributes, the MAC is over the content itself.
      if (authenticatedAttributes.size() == 0) {
        // Cached because the engine resets on getMac; a second verifyMac would otherwise compare
        // against a MAC of nothing.
        if (contentMac == null) {
          contentMac = macEngine.getMac();
        }
        return CryptoUtils.equalsBlock(mac, contentMac);
      }
      Attribute ctAttr = authenticatedAttributes.getAttribute(CMSContentType.oid);
      // A content-type attribute, when present, must name the encapsulated content type.
      if (ctAttr != null && !((CMSContentType) ctAttr.getAttributeValue()).get().equals(contentType)) {
        throw new CMSMacException("Content type attribute does not match the content type!");
      }
      if (contentHash == null && hashEngine != null) {
        contentHash = hashEngine.getHash();
      }
      // With authenticated attributes the message-digest attribute is required and must match;
      // without a digest algorithm there is no hash, so this always fails.
      if (contentHash == null || !CryptoUtils.equalsBlock(contentHash, getAuthenticatedDigest())) {
        throw new CMSMacException("Message digest attribute does not match the content!");
      }
      // Here the MAC is over the DER encoding of the attribute SET, not over the content. The flag
      // is false for parsed attributes and true when they were built locally, matching addTrailer.
      byte[] encoded = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoding));
      return CryptoUtils.equalsBlock(mac, getProvider().calculateMac(macAlgorithm, macKey, macParams, encoded));
    } catch (CMSMacException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

  /**
   * Returns this AuthenticatedData as an ASN1Object, using the block size of this object.
   *
   * @return the ASN.1 representation
   * @exception CMSException if the encoding fails
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Returns this AuthenticatedData as an ASN1Object. The MAC key is encrypted
   * for the recipients; the MAC (and the message-digest attribute) are
   * calculated while the content is encoded.
   *
   * @param blockSize the block size for the content; not positive for the block size of this object
   * @return the ASN.1 representation
   * @exception CMSException if the encoding fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or negative selects the block size of this object.
    if (blockSize <= 0) {
      blockSize = defaultBlockSize;
    }
    if (contentType == null || macAlgorithm == null || macKey == null) {
      throw new CMSException("Content type, Mac algorithm or Mac key not set!");
    }
    if (recipientInfos.size() == 0) {
      throw new CMSException("No recipients specified.");
    }
    // Runs only on the first encoding, so the key is never encrypted twice for the same
    // recipients.
    if (keyEncryptionPending) {
      for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
        ((RecipientInfo) e.nextElement()).encryptKey(macKey);
      }
      keyEncryptionPending = false;
    }
    // The engines must be in place before encoding starts, because the encoder pulls the content
    // through them.
    wrapContent();
    // Captured in a final local so the listener below reads the wrapped stream.
    final InputStream content = inputStream;
    SEQUENCE authenticatedData = new SEQUENCE(true);
    try {
      authenticatedData.addComponent(new INTEGER(version));
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        authenticatedData.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
      }
      authenticatedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
      authenticatedData.addComponent(macAlgorithm.toASN1Object());
      if (digestAlgorithm != null) {
        authenticatedData.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
      }
      // Only in mode 1 is the content written, in blocks of blockSize; mode 2 encodes just the
      // content type.
      if (mode == 1) {
        encapsulatedContentInfo = new EncapsulatedContentInfoStream(content, contentType);
        encapsulatedContentInfo.setBlockSize(blockSize);
      } else {
        encapsulatedContentInfo = new EncapsulatedContentInfoStream(contentType);
      }
      authenticatedData.addComponent(encapsulatedContentInfo.toASN1Object());
      // the remaining fields are added when the content has been written
      authenticatedData.addEncodeListener(new EncodeListener() {
        public void encodeCalled(ASN1Object obj, int id) throws CodingException {
          addTrailer(obj, content);
        }
      }, 1, authenticatedData.countComponents() - 1);
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return authenticatedData;
  }

  /**
   * Adds authAttrs, mac and unauthAttrs to the given SEQUENCE once the content has been read.
   */
  private void addTrailer(ASN1Object obj, InputStream content) throws CodingException {
    try {
      // In explicit mode the encoder never reads the content, so it is drained here to feed the
      // engines.
      if (mode != 1) {
        // explicit: the content is not written, but must pass through the engines
        byte[] buf = new byte[4096];
        while (content.read(buf) >= 0) {
        }
      }
      if (authenticatedAttributes.size() > 0) {
        // The message-digest attribute needs a hash engine, which exists only with a digest
        // algorithm.
        if (digestAlgorithm == null) {
          throw new CodingException("Digest algorithm not allowed to be null when auth attributes are present!");
        }
        // A message-digest attribute supplied by the caller is kept as is and not recomputed.
        if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
          authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(hashEngine.getHash())));
        }
        SET authAttributes = authenticatedAttributes.toAsn1SET(true);
        obj.addComponent(new CON_SPEC(2, authAttributes, true));
        // With attributes the MAC covers their DER encoding, and the content MAC from the engine
        // is not used.
        mac = getProvider().calculateMac(macAlgorithm, macKey, macParams, DerCoder.encode(authAttributes));
      } else {
        mac = macEngine.getMac();
      }
      obj.addComponent(new OCTET_STRING(mac));
      if (unauthenticatedAttributes.size() > 0) {
        obj.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
      }
    } catch (CodingException ex) {
      // Rethrown as is, so its message is not wrapped a second time.
      throw ex;
    } catch (Exception ex) {
      throw new CodingException("Error encoding AuthenticatedData: " + ex.toString());
    }
  }

  /**
   * Writes the BER encoding of this AuthenticatedData to the given stream.
   *
   * @param out the stream to write to
   * @exception IOException if an I/O error occurs or the encoding fails
   */
  public void writeTo(OutputStream out) throws IOException {
    try {
      // CMSException is turned into an IOException because this method declares only IOException.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Parses an AuthenticatedData (optionally wrapped in a ContentInfo) from the
   * given stream, up to the content; the fields after the content are parsed
   * when the content has been read ({@link #notifyEOF()}).
   *
   * @param in the stream to read from
   * @exception CMSParsingException if the encoding is not an AuthenticatedData
   * @exception IOException if an I/O error occurs
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    // Set first, so getInputStream and verifyMac treat this as a received structure.
    decoding = true;
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream authData = ((DerInputStream) in).readSequence();
    // A leading OBJECT IDENTIFIER means the SEQUENCE is a ContentInfo; its type must be
    // AuthenticatedData and the [0] content is unwrapped.
    if (authData.nextTag() == 6) {
      if (!authData.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AuthenticatedData!");
      }
      input = authData.readContextSpecific().readSequence();
    } else {
      input = authData;
    }
    version = input.readInteger().intValue();
    if (input.nextIsContextSpecific()) {
      // The implicitly tagged field is read as the universal type given, here SEQUENCE (16). Only
      // tag 0 is allowed.
      int tag = input.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
      }
      originatorInfo = new OriginatorInfo(input);
    }
    RecipientInfo[] infos = RecipientInfo.parseRecipientInfos(input, provider);
    recipientInfos = Util.getVector(infos);
    // For key-agreement recipients, the originator's public key is taken from a certificate in
    // OriginatorInfo. Identifiers of type 4 are skipped, and lookup failures leave the recipient
    // unchanged.
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      for (int i = 0; i < infos.length; i++) {
        if (infos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyIdentifier originator = ((KeyAgreeRecipientInfo) infos[i]).getOriginator();
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate cert = originatorInfo.getCertificate((CertificateIdentifier) originator);
              if (cert != null) {
                ((KeyAgreeRecipientInfo) infos[i]).setOriginatorPublicKey(cert.getPublicKey(), null);
              }
            } catch (Exception ex) {
              // originator certificate not available; ignore
            }
          }
        }
      }
    }
    macAlgorithm = new AlgorithmID(input);
    if (input.nextIsContextSpecific()) {
      int tag = input.readContextSpecific(16);
      if (tag != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
      }
      digestAlgorithm = new AlgorithmID(input);
    }
    encapsulatedContentInfo = new EncapsulatedContentInfoStream(input);
    contentType = encapsulatedContentInfo.getContentType();
    // No content to read: the object is treated as explicit and the trailer fields are parsed at
    // once.
    if (!encapsulatedContentInfo.hasContent()) {
      mode = 2;
      notifyEOF();
      return;
    }
    // The trailer fields (attributes and mac) follow the content in the stream, so they are parsed
    // only when this stream reaches its end. Until then mac and the attributes stay unset.
    NotifyEOFInputStream content = new NotifyEOFInputStream(encapsulatedContentInfo.getContentInputStream());
    content.addEOFListener(this);
    inputStream = content;
  }

  /**
   * Called when the content has been read; parses the authenticated attributes,
   * the MAC and the unauthenticated attributes.
   *
   * @exception IOException if a parsing error occurs
   */
  public void notifyEOF() throws IOException {
    try {
      if (input.nextIsContextSpecific()) {
        // Read as SET (17); only tag 2 is allowed here, and tag 3 below.
        int tag = input.readContextSpecific(17);
        if (tag != 2) {
          throw new IOException("Invalid authenticated attributes tag: " + tag + "(Expected 2)");
        }
        authenticatedAttributes = new CMSAttributes(DerCoder.decode(input));
      }
      // The mac is mandatory, and a missing OCTET STRING fails the parse.
      mac = input.readOctetStringByteArray();
      if (input.nextIsContextSpecific()) {
        int tag = input.readContextSpecific(17);
        if (tag != 3) {
          throw new IOException("Invalid unauthenticated attributes tag: " + tag + "(Expected 3)");
        }
        unauthenticatedAttributes = new CMSAttributes(DerCoder.decode(input));
      }
    } catch (CodingException ex) {
      // Converted because notifyEOF may throw only IOException.
      throw new IOException("Error parsing AuthenticatedData: " + ex.getMessage());
    }
  }

  /**
   * Returns the content type of this structure, <code>ObjectID.cms_authData</code>.
   *
   * @return the content type
   */
  public ObjectID getContentType() {
    // Always cms_authData, whatever type the encapsulated content has.
    return ObjectID.cms_authData;
  }

  /**
   * Returns the block size for encoding the content.
   *
   * @return the block size
   */
  public int getBlockSize() {
    return defaultBlockSize;
  }

  /**
   * Sets the block size for encoding the content.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    // Not checked; a value that is not positive is stored as is.
    defaultBlockSize = blockSize;
  }

  /**
   * Returns a String representation of this AuthenticatedData.
   *
   * @param detailed whether to include the RecipientInfos
   * @return a String representation
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");
    buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
    if (detailed) {
      for (int i = 0; i < recipientInfos.size(); i++) {
        buffer.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(recipientInfos.elementAt(i).toString(), true, buffer);
        buffer.append("\n}\n");
      }
    }
    buffer.append("MacAlgorithm: " + macAlgorithm + "\n");
    if (digestAlgorithm != null) {
      buffer.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    }
    buffer.append("ContentType: " + contentType);
    return buffer.toString();
  }

  /**
   * Returns a String representation of this AuthenticatedData.
   *
   * @return a String representation
   */
  public String toString() {
    return toString(false);
  }
}
