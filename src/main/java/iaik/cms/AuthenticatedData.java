package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * The class represents the CMS AuthenticatedData structure. In contrast to
 * AuthenticatedDataStream it offers the possibility to set/get and abtains the
 * content of the message in a byte array. This leads to a requirement of the
 * mention of a memory amount greater than the one required for AuthenticatedDataStream.
 *
 */
public class AuthenticatedData extends AuthenticatedDataStream implements Content {

    /* (non-Javadoc)
     * @see iaik.cms.AuthenticatedDataStream#toASN1Object(int)
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        // The provider passed at construction may be null; the process-wide default provider is
        // then used for hashing and MAC calculation.
        SecurityProvider provider = super.provider;
        if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
        }

        // A block size of zero or less falls back to defaultBlockSize, which this class sets to
        // -1, so the SEQUENCE below is built with definite-length encoding.
        if (blockSize <= 0)
            blockSize = defaultBlockSize;

        ConstructedType authenticatedData;

        if (contentType == null)
            throw new NullPointerException("Encapsulated content type not set.");
        if (recipientInfos == null || recipientInfos.size() == 0)
            throw new NullPointerException("No recipients specified.");
        if (macAlgorithm == null)
            throw new NullPointerException("No Mac algorithm specified.");

        // Recipient key wrapping is done once, on first encoding; clearing the flag keeps later
        // encodings from wrapping the same MAC key again.
        if (macKey != null && keyEncryptionPending) {
            Enumeration recipients = recipientInfos.elements();
            RecipientInfo rInfo;
            while (recipients.hasMoreElements()) {
                rInfo = (RecipientInfo)recipients.nextElement();
                rInfo.encryptKey(macKey);
            }
            keyEncryptionPending = false;
        }

        authenticatedData = new SEQUENCE(blockSize > 0);
        authenticatedData.addComponent(new INTEGER(version));
        if (originatorInfo != null && ! originatorInfo.isEmpty())
            authenticatedData.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
        authenticatedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));

        // With no parameters, the MAC algorithm is encoded with the parameters field omitted, not
        // written as an ASN.1 NULL.
        if (macAlgorithm.getParameter() == null) {
            macAlgorithm.encodeAbsentParametersAsNull(false);
        }
        authenticatedData.addComponent(macAlgorithm.toASN1Object());

        if (digestAlgorithm != null)
            authenticatedData.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));

        // mode 1: implicit (content included)
        if (mode == 1 && content != null) {
            encapsulatedContentInfo = new EncapsulatedContentInfo(content, contentType);
            encapsulatedContentInfo.setBlockSize(blockSize);
        } else
            encapsulatedContentInfo = new EncapsulatedContentInfo(contentType);
        authenticatedData.addComponent(encapsulatedContentInfo.toASN1Object());

        byte[] encodedContent = null;
        SET authAttributes = null;
        // When authenticated attributes are present, the MAC covers their DER encoding rather than
        // the content, so a digest algorithm is required for the message-digest attribute.
        if (authenticatedAttributes.size() > 0) {
            if (digestAlgorithm == null)
                // TODO: add better text
                throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
            // A message-digest attribute added earlier by the caller is kept as it is; only a
            // missing one is computed here, from the current content.
            if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
                try {
                    byte[] digest = provider.getHash(digestAlgorithm, content);
                    authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
                } catch (NoSuchAlgorithmException nsae) {
                    // TODO: add better text
                    throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm " + digestAlgorithm.getAlgorithm().getName() + " not supported!");
                } catch (CodingException ce) {
                    throw new CMSException("Cannot create MessageDigest attribute: " + ce.getMessage());
                }
            }
            try {
                // The attribute set must be fully built before the MAC below is computed over its
                // DER bytes; adding attributes afterwards would leave the MAC stale.
                authAttributes = authenticatedAttributes.toAsn1SET(true);
            } catch (CodingException ce) {
                // TODO: add better text
                throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " + ce.getMessage());
            }
            authenticatedData.addComponent(new CON_SPEC(2, authAttributes, true));
        }

        // A MAC supplied at construction is used as given and never recomputed, so it must already
        // match the content or attributes.
        if (mac == null) {
            try {
                if (authAttributes != null)
                    encodedContent = DerCoder.encode(authAttributes);
                else
                    encodedContent = content;
                mac = provider.calculateMac(macAlgorithm, macKey, macParams, encodedContent);
            } catch (Exception e) {
                throw new CMSException("Mac calculation error: " + e.toString());
            }
        }
        authenticatedData.addComponent(new OCTET_STRING(mac));

        if (unauthenticatedAttributes.size() > 0) {
            try {
                // Unauthenticated attributes are encoded with context tag 3 (RFC 5652 unauthAttrs).
                authenticatedData.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
            } catch (CodingException ce) {
                // TODO: add better text
                throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: " + ce.getMessage());
            }
        }

        return authenticatedData;
    }

    /**
     * Sets the Mac key.
     *
     * @param key the Mac key.
     */
    public void setupMac(SecretKey key)
    {
        macKey = key;
    }

    /**
     * Sets the input for the Mac calculation.
     *
     * @param inputStream the input.
     */
    public void setInputStream(InputStream inputStream) {
        // A null stream leaves the current content unchanged. Otherwise the whole stream is read
        // into memory and becomes the content.
        if (inputStream != null)
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Utils.copyStream(inputStream, os, null);
                content = os.toByteArray();
            } catch (Exception e) {
                throw new CMSRuntimeException("Error reading from stream!", e);
            }
    }

    /**
     * Sets the input for the Mac calculation.
     *
     * @param content the input.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Gets the input for the Mac calculation.
     *
     * @return InputStream The input for the Mac calculation.
     */
    public InputStream getInputStream() {
        InputStream is = null;
        if (content != null)
            if (content != null)
                is = new ByteArrayInputStream(content);
        return is;
    }

    /**
     * Returns the ASN.1 encoded bytes of this AuthenticatedData structure.
     *
     * @return The ASN.1 encoded bytes of this AuthenticatedData structure.
     * @exception CMSException if encoding fails.
     */
    public byte[] getEncoded()
        throws CMSException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), os);
            return os.toByteArray();
        } catch (IOException ce) {
            throw new CMSException(ce.getMessage());
        }
    }

    /**
     * Returns the input.
     *
     * @return The input.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Parses ASN.1 encoded data from the given input stream (and/or buffer) and sets the
     * parsed data within this AuthenticatedData structure.
     *
     * @param in The ASN.1 encoded data.
     * @exception CMSParsingException if the data to be parsed does not represent an
     * ASN.1 encoded AuthenticatedData structure.
     */
    public void decode(InputStream in)
        throws CMSParsingException, IOException {

        // Marks this object as parsed, so verifyMac re-encodes the received attributes as they
        // are, without sorting them.
        decoding = true;

        if (! (in instanceof DerInputStream))
            in = new DerInputStream(in);
        DerInputStream authData = ((DerInputStream)in).readSequence();
        // tag 6: OBJECT IDENTIFIER (content type given)
        if (authData.nextTag() == 6) {
            if (! authData.readObjectID().equals(ObjectID.cms_authData))
                throw new CMSParsingException("Content type not AutheticatedData!");
            input = authData.readContextSpecific().readSequence();
        }
        else
            input = authData;

        version = input.readInteger().intValue();

        int tag;
        if (input.nextIsContextSpecific()) {
            // 16: SEQUENCE
            tag = input.readContextSpecific(16);
            if (tag != 0)
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
            else
                originatorInfo = new OriginatorInfo(input);
        }
        RecipientInfo[] rInfos = RecipientInfo.parseRecipientInfos(input, provider);
        recipientInfos = Util.getVector(rInfos);
        // For key-agreement recipients, this looks up the originator's certificate in
        // originatorInfo and passes its public key on. Key identifiers of type 4 are skipped, and
        // a failed lookup is silently ignored.
        if (originatorInfo != null && ! originatorInfo.isEmpty()) {
            for (int i = 0; i < rInfos.length; i++) {
                if (rInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
                    KeyAgreeRecipientInfo kaRInfo = (KeyAgreeRecipientInfo)rInfos[i];
                    // get originator public key (if given explicitly and if originatorInfo contains corresponding certificate)
                    KeyIdentifier originator = kaRInfo.getOriginator();
                    if (originator != null && originator.getKeyIdType() != 4)
                        try {
                            X509Certificate origCert = originatorInfo.getCertificate((CertificateIdentifier)originator);
                            if (origCert != null) {
                                kaRInfo.setOriginatorPublicKey(origCert.getPublicKey(), null);
                            }
                        } catch (Exception exc) {
                        }
                }
            }
        }

        macAlgorithm = new AlgorithmID(input);

        if (input.nextIsContextSpecific()) {
            tag = input.readContextSpecific(16);
            if (tag != 1)
                throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
            else
                digestAlgorithm = new AlgorithmID(input);
        }

        encapsulatedContentInfo = new EncapsulatedContentInfo(input);
        contentType = encapsulatedContentInfo.getContentType();
        // mode 2: explicit (content not included)
        if (! encapsulatedContentInfo.hasContent())
            mode = 2;
        else
            content = ((EncapsulatedContentInfo)encapsulatedContentInfo).getContent();

        notifyEOF();
    } // parse

    /**
     * Parses ASN.1 encoded data from the given input buffer and sets the
     * parsed data within this AuthenticatedData structure.
     *
     * @param in The ASN.1 encoded data.
     * @exception CMSParsingException if the data to be parsed does not represent an
     * ASN.1 encoded AuthenticatedData structure.
     */
    public void decode(ASN1Object in)
        throws CMSParsingException {
        try {
            // Re-encodes the ASN.1 object to DER and parses it through the stream decoder, so both
            // inputs follow one code path.
            decode(new ByteArrayInputStream(DerCoder.encode(in)));
        } catch (IOException ioe) {
            throw new CMSParsingException(ioe.getMessage());
        }
    }

    /**
     * Reads an ASN.1 encoded AuthenticatedData structure from the given input stream.
     *
     * @param in The input stream to read from.
     * @param provider The SecurityProvider to be used. If null, the given Security provider
     * is used by default.
     * @exception IOException if the parsing of the AuthenticatedData fails for I/O reasons.
     * @exception CMSParsingException if the read data does not represent an ASN.1 encoded
     * AuthenticatedData structure.
     */
    public AuthenticatedData(InputStream in, SecurityProvider provider)
        throws IOException, CMSParsingException {
        this();
        this.provider = provider;
        decode(in);
    }

    /**
     * Reads an ASN.1 encoded AuthenticatedData structure from the given input stream.
     * Uses the default Security provider.<br>
     * <b>Note:</b> calling this constructor is completely equivalent
     * to the call: this(in, null).
     *
     * @param in The input stream to read from.
     * @exception IOException if the parsing of the AuthenticatedData fails for I/O reasons.
     * @exception CMSParsingException if the read data does not represent an ASN.1 encoded
     * AuthenticatedData structure.
     */
    public AuthenticatedData(InputStream in)
        throws IOException, CMSParsingException {
        this(in, null);
    }

    /**
     * Creates a new AuthenticatedData structure from the given Mac setup.
     * The MAC itself is also supplied.
     *
     * @param contentType The object identifier of the encapsulated content.
     * @param content The encapsulated content. May <b>not</b> be null.
     * @param macAlgorithm The Mac algorithm.
     * @param mac The MAC over the (possibly encoded) content (depending on the presence of
     * AuthenticatedAttributes).
     * @param digestAlgorithm The digest algorithm used to calculate the digest
     * over the content for the "message digest"-attribute in case of
     * authenticated attributes.
     * @param mode The (initial) output mode (1: implicit, 2: explicit) of the encapsulated content.
     *
     * @throws NoSuchAlgorithmException If the given hash or Mac algorithm is not supported by the
     * default provider.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, byte[] mac,
                             AlgorithmID digestAlgorithm, int mode)
        throws NoSuchAlgorithmException {

        this();
        if (contentType == null)
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
        if (macAlgorithm == null)
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        if (mode != 1 && mode != 2)
            throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + 1 + " (implicit) "
                                               + "or " + 2 + " (explicit)");
        this.contentType = contentType;
        this.content = content;

        this.macAlgorithm = macAlgorithm;
        // This form takes a finished MAC and has no key, so no recipient key wrapping is pending.
        this.mac = mac;

        this.digestAlgorithm = digestAlgorithm;

        this.keyEncryptionPending = false;
        this.mode = mode;
    }

    /**
     * Creates a new AuthenticatedData structure from the given Mac setup.
     *
     * @param contentType The object identifier of the encapsulated content.
     * @param content The encapsulated content. May <b>not</b> be null.
     * @param macAlgorithm The Mac algorithm.
     * @param keySize The key size to be used for calculating the Mac value.
     * @param macParams The parameters of the Mac algorithm. May be null.
     * @param digestAlgorithm The digest algorithm used to calculate the digest
     * over the content for the "message digest"-attribute in case of
     * authenticated attributes.
     * @param mode The (initial) output mode (1: implicit, 2: explicit) of the encapsulated content.
     * @param provider The SecurityProvider to be used. If null, the given default Security provider
     * is used.
     *
     * @throws NoSuchAlgorithmException If the given hash or Mac algorithm is not supported by the
     * default provider.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
                             AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode,
                             SecurityProvider provider)
        throws NoSuchAlgorithmException {

        this();
        if (contentType == null)
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
        if (mode != 1 && mode != 2)
            throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + 1 + " (implicit) "
                                               + "or " + 2 + " (explicit)");
        if (macAlgorithm == null)
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
        this.contentType = contentType;
        this.content = content;

        this.macAlgorithm = macAlgorithm;
        this.keySize = keySize;
        this.macParams = macParams;

        this.digestAlgorithm = digestAlgorithm;
        this.provider = provider;

        this.mode = mode;

        // A fresh MAC key of keySize is generated right away; it is wrapped for each recipient on
        // the first encoding.
        SecurityProvider prov = this.provider;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider();
        macKey = prov.generateKey(this.macAlgorithm, this.keySize);
        keyEncryptionPending = true;
    }

    /**
     * Creates a new AuthenticatedData structure from the given Mac setup.
     *
     * @param contentType The object identifier of the encapsulated content.
     * @param content The encapsulated content. May not be null.
     * @param macAlgorithm The Mac algorithm.
     * @param keySize The key size to be used for calculating the Mac value.
     * @param macParams The parameters of the Mac algorithm. May be null.
     * @param digestAlgorithm The digest algorithm used to calculate the digest
     * over the content for the "message digest"-attribute in case of
     * authenticated attributes.
     * @param mode The (initial) output mode (1: implicit, 2: explicit) of the encapsulated content.
     *
     * @throws NoSuchAlgorithmException If the given hash or Mac algorithm is not supported by the
     * default provider.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
                             AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode)
        throws NoSuchAlgorithmException {
        this(contentType, content, macAlgorithm, keySize, macParams, digestAlgorithm, mode, null);
    }

    /**
     * Creates a new AuthenticatedData structure from the given Mac setup.
     *
     * @param contentType The object identifier of the encapsulated content.
     * @param content The encapsulated content. May <b>not</b> be null.
     * @param macAlgorithm The Mac algorithm.
     * @param keySize The key size to be used for calculating the Mac value.
     * @param macParams The parameters of the Mac algorithm. May be null.
     * @param mode The (initial) output mode (1: implicit, 2: explicit) of the encapsulated content.
     * @param provider The SecurityProvider to be used. If null, the given default Security provider
     * is used.
     *
     * @throws NoSuchAlgorithmException If the given hash or Mac algorithm is not supported by the
     * default provider.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
                             AlgorithmParameterSpec macParams, int mode, SecurityProvider provider)
        throws NoSuchAlgorithmException {
        this(contentType, content, macAlgorithm, keySize, macParams, null, mode, provider);
    }

    /**
     * Creates a new AuthenticatedData structure from the given Mac setup.
     *
     * @param contentType The object identifier of the encapsulated content.
     * @param content The encapsulated content. May <b>not</b> be null.
     * @param macAlgorithm The Mac algorithm.
     * @param keySize The key size to be used for calculating the Mac value.
     * @param macParams The parameters of the Mac algorithm. May be null.
     * @param mode The (initial) output mode (1: implicit, 2: explicit) of the encapsulated content.
     *
     * @throws NoSuchAlgorithmException If the given hash or Mac algorithm is not supported by the
     * default provider.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
                             AlgorithmParameterSpec macParams, int mode)
        throws NoSuchAlgorithmException {
        this(contentType, content, macAlgorithm, keySize, macParams, null, mode, null);
    }

    protected AuthenticatedData() {
        // A block size of -1 selects definite-length encoding unless a caller passes a positive
        // block size.
        defaultBlockSize = -1;
    }

    /* (non-Javadoc)
     * @see iaik.cms.AuthenticatedDataStream#verifyMac()
     */
    public boolean verifyMac() throws CMSMacException {

        SecurityProvider prov = this.provider;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider();

        if (macAlgorithm == null)
            throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");

        if (macKey == null)
            throw new NullPointerException("Cannot verify Mac. Mac key is null!");

        if (content == null)
            throw new NullPointerException("Cannot verify Mac from null content!");

        try {
            // The MAC parameters are re-derived from the algorithm ID. If that fails, any
            // parameters already held are kept.
            macParams = prov.getAlgorithmParameterSpec(macAlgorithm);
        } catch (Exception ex) {
        }

        byte[] calculatedMac;

        try {
            if (authenticatedAttributes.size() > 0) {
                Attribute ctAttr = authenticatedAttributes.getAttribute(CMSContentType.oid);
                if (ctAttr != null) {
                    CMSContentType signedCT = (CMSContentType)ctAttr.getAttributeValue();
                    // A content-type attribute that disagrees with the encapsulated content type
                    // fails verification before any MAC is computed.
                    if (! signedCT.get().equals(contentType))
                        throw new InvalidContentTypeException();
                }
                if (digestAlgorithm == null)
                    throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
                byte[] digest = prov.getHash(digestAlgorithm, content);
                if (! CryptoUtils.equalsBlock(digest, getAuthenticatedDigest()))
                    throw new InvalidContentHashException();

                // Attributes are sorted for DER only when built locally; parsed attributes keep
                // their received order so the bytes match what the sender MACed.
                byte[] encodedAuthAttributes = DerCoder.encode(authenticatedAttributes.toAsn1SET( !decoding));
                calculatedMac = prov.calculateMac(macAlgorithm, macKey, macParams,
                                                  encodedAuthAttributes);
            } else {
                calculatedMac = prov.calculateMac(macAlgorithm, macKey, macParams,
                                                  content);
            }
            return CryptoUtils.equalsBlock(mac, calculatedMac);
        } catch (CodingException ce) {
            throw new CMSMacException("Error encoding authenticated attributes: " + ce.toString());
        } catch (Exception ex) {
            throw new CMSMacException(ex.toString());
        }
    }

    private byte[] content;

}
