package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the DigestedData type as defined in CMS.
 */
public class DigestedData extends DigestedDataStream implements Content
{

    /**
     * The content bytes.
     */
    private byte[] content;

    /**
     * Pretty prints this DigestedData.
     */
    public String toString (boolean isVerbose)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Version: ").append(version).append("\n");
        buffer.append("DigestAlgorithm: ");
        if (digestAlgorithm != null)
            buffer.append(digestAlgorithm.getName());
        buffer.append("\n");
        buffer.append("EncapsulatedContentInfo: {\n");
        if (encapsulatedContent != null)
            Utils.printIndented(encapsulatedContent.toString(isVerbose), true, buffer);
        buffer.append("\n}\n");
        buffer.append("Digest: ");
        if (digest != null)
            buffer.append(Util.toString(digest));

        return buffer.toString();
    }

    /**
     * Returns an ASN1 object for this DigestedData.
     *
     * @param blockSize the block size to use; if not positive, the block size
     *                  set for this object is used.
     * @return The ASN1 object to this DigestedData.
     * @exception CMSException If the buildup of the ASN1 structure fails.
     */
    protected ASN1Object toASN1Object (int blockSize) throws CMSException
    {
        if (digestAlgorithm == null)
            throw new CMSException("No digest algorithm set!");
        if (encapsulatedContent == null)
            throw new CMSException("No content info set!");

        // A block size of zero or less means the block size stored in this object is used; the
        // constructor sets that to -1, which gives definite-length encoding.
        if (blockSize <= 0) {
            blockSize = this.blockSize;
        }

        // The encapsulated content must be given the block size before its ASN.1 object is built.
        encapsulatedContent.setBlockSize(blockSize);

        // indefinite length only if a positive block size is used
        SEQUENCE seq = new SEQUENCE(blockSize > 0);
        seq.addComponent(new INTEGER(version));
        seq.addComponent(digestAlgorithm.toASN1Object());
        seq.addComponent(encapsulatedContent.toASN1Object());
        // Unlike the stream version, the digest is always written directly; it is never filled in
        // later by an encode listener.
        seq.addComponent(new OCTET_STRING(digest));
        return seq;
    }

    /**
     * Compute the digest on the content.
     *
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param decode              If called during decode operation, the resulting
     *                            digest is stored in the computedDigest member.
     *                            Otherwise it is stored in the digest member.
     * @exception NoSuchAlgorithmException  No implementation is found
     *                                      for the specified algorithm, or
     *                                      there is no content to digest.
     */
    protected void computeDigest (AlgorithmID digestAlgorithm, boolean decode)
                                                 throws NoSuchAlgorithmException
    {
        // If no security provider was set on this object, the default provider is used.
        SecurityProvider sec = (securityProvider == null) ?
                               SecurityProvider.getSecurityProvider() : securityProvider;
        // we can only handle byte[] here, since the digest is only performed on the same content again, so is in memory!
        if (content == null) {
            // A null content is reported as NoSuchAlgorithmException, so constructors that pass in
            // null content fail here.
            throw new NoSuchAlgorithmException("No content to digest!");
        }
        // When decoding, the result goes into computedDigest so that it can be compared later with
        // the digest read from the encoding.
        if (decode)
            computedDigest = sec.getHash(digestAlgorithm, content);
        else
            digest = sec.getHash(digestAlgorithm, content);
    }

    /**
     * Get an input stream providing the content bytes.
     *
     * @return an input stream on the content, or null if there is no content.
     */
    public InputStream getInputStream ()
    {
        if (content == null)
            return null;
        return new ByteArrayInputStream(content);
    }

    /**
     * Returns the DER encoding of this DigestedData.
     *
     * @return the DER encoding.
     * @exception CMSException If the encoding fails.
     */
    public byte[] getEncoded () throws CMSException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This encodes using toASN1Object(), which falls through to toASN1Object(-1) and so
            // uses this object's block size.
            DerCoder.encodeTo(toASN1Object(), out);
            return out.toByteArray();
        } catch (IOException ioe) {
            throw new CMSException(ioe.getMessage());
        }
    }

    /**
     * Get the content bytes.
     *
     * @return the content, or null if not set.
     */
    public byte[] getContent ()
    {
        return content;
    }


    public DigestedData (byte[] contentBytes, AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        this(contentBytes, digestAlgorithm, (SecurityProvider) null);
    }




    /**
     * Decode the DigestedData from the given InputStream. If the encapsulated
     * content is present, it is read and its digest is computed.
     * <p>
     * If decoding fails, the <code>InputStream</code> will be undefined,
     * e.g. it can be partially decoded.
     *
     * @exception IOException      if any IO error occurs.
     * @exception CMSParsingException If some error occurs during parsing.
     */
    public void decode (InputStream inputStream) throws CMSParsingException, IOException
    {
        InputStream decodeStream =
                                 (inputStream instanceof DerInputStream) ? inputStream :
                                 new DerInputStream(inputStream);

        DerInputStream outerStream = ((DerInputStream)decodeStream).readSequence();
        DerInputStream derInStream;

        // Tag 6 is the ASN.1 OBJECT IDENTIFIER. When it is present, the input is wrapped in a
        // ContentInfo whose type must be digestedData; otherwise the bare DigestedData sequence is
        // read directly.
        if (outerStream.nextTag() == 6) { // have ObjectID, i.e. real ContentInfo
            ObjectID contentType = outerStream.readObjectID();
            if (!contentType.equals(ObjectID.cms_digestedData)) {
                throw new CMSParsingException("Content type not DigestedData!");
            }
            derInStream = outerStream.readContextSpecific().readSequence();
        } else {
            derInStream = outerStream;
        }



        version = derInStream.readInteger().intValue();
        digestAlgorithm = new AlgorithmID(derInStream);
        encapsulatedContent = new EncapsulatedContentInfo(derInStream);
        encapsulatedContentType = encapsulatedContent.getContentType();

        // Without encapsulated content the data is detached, so no digest is computed and
        // computedDigest stays null.
        if (!encapsulatedContent.hasContent()) {
            mode = EXPLICIT;
        } else {
            // compute digest
            this.content = ((EncapsulatedContentInfo)encapsulatedContent).getContent();
            try {
                // The whole content is held in memory, so the digest is computed right away,
                // before the stored digest is read.
                computeDigest(digestAlgorithm, true);
            }
            catch (NoSuchAlgorithmException nsae) {
                throw new CMSParsingException(nsae.getMessage());
            }
        }
        // at last it's the digest
        digest = derInStream.readOctetStringByteArray();
    }

    /**
     * Decode the DigestedData from the given ASN1Object.
     * The object is DER encoded and then decoded from a stream.
     *
     * @param asn1 The matching ASN1Object.
     * @exception CMSParsingException If the given ASN1Object does
     *                                not have the correct format.
     */
    public void decode (ASN1Object asn1) throws CMSParsingException
    {
        try {
            // The ASN1Object is encoded and then parsed again, so both decode paths share the
            // stream parser.
            decode(new ByteArrayInputStream(DerCoder.encode(asn1)));
        } catch (IOException ioe) {
            throw new CMSParsingException(ioe.getMessage());
        }
    }

    /**
     * Construct a DigestedData and compute the digest of the specified data.
     *
     * @param contentBytes        The content to digest.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param securityProvider    The security provider to use. By default, if null
     *                            is specified, the default provider will be used.
     * @exception NoSuchAlgorithmException  No implementation is found
     *                                      for the specified algorithm, or
     *                                      there is no content.
     */
    public DigestedData (byte[] contentBytes,
                         AlgorithmID digestAlgorithm,
                         SecurityProvider securityProvider) throws NoSuchAlgorithmException {
        // Explicit mode with content type data: only the content type is encoded.
        this();
        this.securityProvider = securityProvider;
        this.content = contentBytes; // if null, it'll be catched
        mode = EXPLICIT;
        this.digestAlgorithm = digestAlgorithm;
        this.encapsulatedContentType = ObjectID.cms_data;
        this.encapsulatedContent = new EncapsulatedContentInfo(encapsulatedContentType);
        computeDigest(digestAlgorithm, false);
    }

    /**
     * Construct a DigestedData and compute the digest of the specified data.
     * This is the abbreviation for providing cms_data as type.
     *
     * @param contentBytes        The content to digest.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode A flag indicating how the content should be stored, either
                   EXPLICIT or IMPLICIT.
     * @exception CMSException              If no implementation is found for the
     *                                      digest algorithm or there was no content set.
     */
    public DigestedData (byte[] contentBytes,
                                 AlgorithmID digestAlgorithm,
                                 int mode) throws CMSException {
        this(ObjectID.cms_data, contentBytes, digestAlgorithm, mode);
    }


    /**
     * Read a DigestedData from the given InputStream.
     *
     * @param  inputStream The InputStream to read the
     *                     DigestedData from.
     * @param securityProvider    The security provider to use. By default, if null
     *                            is specified, the default provider will be used.
     * @exception CMSParsingException If the given InputStream does
     *                                not have the correct format.
     * @exception IOException if InputStream read fails.
     */
    public DigestedData (InputStream inputStream,
                         SecurityProvider securityProvider) throws CMSParsingException, IOException
    {
        this();
        this.securityProvider = securityProvider;
        decode(inputStream);
    }

    /**
     * Read a DigestedData from the given InputStream.
     *
     * @param  inputStream The InputStream to read the
     *                     DigestedData from.
     * @exception CMSParsingException If the given InputStream does
     *                                not have the correct format.
     * @exception IOException if InputStream read fails.
     */
    public DigestedData (InputStream inputStream) throws CMSParsingException, IOException
    {
            this(inputStream,(SecurityProvider)null);
    }

    /**
     * Construct a DigestedData and compute the digest of the specified data.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param contentBytes        The content to digest.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode A flag indicating how the content should be stored, either
                   EXPLICIT or IMPLICIT.
     * @param securityProvider    The security provider to use. By default, if null
     *                            is specified, the default provider will be used.
     * @exception CMSException              If no implementation is found for the
     *                                      digest algorithm or there was no content set.
     */
    public DigestedData (ObjectID contentType,
                                 byte[] contentBytes,
                                 AlgorithmID digestAlgorithm,
                                 int mode,
                                 SecurityProvider securityProvider) throws CMSException {
        this();
        // The algorithm is checked first because it is cloned below; without this check the clone
        // would throw a NullPointerException with no message.
        if (digestAlgorithm == null)
            throw new NullPointerException("No digestAlgorithm specified!");
        if (mode != IMPLICIT && mode != EXPLICIT)
            throw new IllegalArgumentException("Illegal mode specification: "
                                               + mode + "! Expected " + IMPLICIT + " (implicit) or "
                                               + EXPLICIT + " (explicit)");
        this.securityProvider = securityProvider;
        this.encapsulatedContentType = contentType;
        this.mode = mode;
        this.content = contentBytes; // null check done in computeDigest
        this.digestAlgorithm = (AlgorithmID)digestAlgorithm.clone();

        // Any content type other than data sets the version to 2, while data keeps the default of
        // 0. A null contentType throws a NullPointerException here.
        if (!encapsulatedContentType.equals(ObjectID.cms_data)) {
            version = 2;
        }

        // In IMPLICIT mode the content bytes are embedded in the encoding, and in EXPLICIT mode
        // only the content type is recorded.
        if (mode == IMPLICIT) {
            encapsulatedContent = new EncapsulatedContentInfo(contentBytes, encapsulatedContentType);
        } else { // explicit
            encapsulatedContent = new EncapsulatedContentInfo(encapsulatedContentType);
        }
        try {
            // Here decode is false, so the result is stored as the digest that gets encoded.
            computeDigest(this.digestAlgorithm, false);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new CMSException(nsae.getMessage());
        }
    }// end method

    /**
     * Construct a DigestedData and compute the digest of the specified data.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param contentBytes        The content to digest.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode A flag indicating how the content should be stored, either
                   EXPLICIT or IMPLICIT.
     * @exception CMSException              If no implementation is found for the
     *                                      digest algorithm or there was no content set.
     */
    public DigestedData (ObjectID contentType,
                                 byte[] contentBytes,
                                 AlgorithmID digestAlgorithm,
                                 int mode) throws CMSException {
        this(contentType, contentBytes, digestAlgorithm, mode, null);
    }// end method


    /**
     * Construct a DigestedData from the given parameter.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param digest       The digest of the content of a digestedData structure.
     */
    public DigestedData (ObjectID contentType,
                         AlgorithmID digestAlgorithm,
                         byte[] digest)
    {
        this();
        mode = EXPLICIT;
        this.encapsulatedContentType = contentType;
        // No content is kept, so computeDigest cannot be called on this object; verify therefore
        // depends on computedDigest being set in some other way.
        this.encapsulatedContent = new EncapsulatedContentInfo(contentType);
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;

        if (!encapsulatedContentType.equals(ObjectID.cms_data)) {
            version = 2;
        }
    }

    /**
     * Read a DigestedData from the given ASN1Object.
     *
     * @param asn1 The matching ASN1Object.
     * @param securityProvider    The security provider to use. By default, if null
     *                            is specified, the default provider will be used.
     *
     * @exception CMSParsingException If the given ASN1Object does
     *                                not have the correct format.
     */
    public DigestedData (ASN1Object asn1,
                         SecurityProvider securityProvider) throws CMSParsingException
    {
        this();
        this.securityProvider = securityProvider;
        decode(asn1);
    }

    /**
     * Read a DigestedData from the given ASN1Object.
     *
     * @param asn1 The matching ASN1Object.
     *
     * @exception CMSParsingException If the given ASN1Object does
     *                                not have the correct format.
     */
    public DigestedData (ASN1Object asn1) throws CMSParsingException
    {
        this(asn1, null);
    }

    /**
     * Default constructor.
     */
    protected DigestedData ()
    {
        // A block size of -1 makes toASN1Object use definite-length encoding unless the caller
        // passes a positive block size.
        blockSize = -1; // default encoding for digested data
    }

}// end DigestedData
