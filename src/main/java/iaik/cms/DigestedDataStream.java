package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the DigestedData type as defined in CMS
 * in a streaming manner. The digest is computed on the fly while the
 * content stream is read.
 */
public class DigestedDataStream implements EOFListener, EncodeListener, ContentStream
{
    /**
     * Version.
     */
    protected int version;

    /**
     * The digest algorithm, e.g. md5 or sha1.
     */
    protected AlgorithmID digestAlgorithm;

    /**
     * The content of this digestedData.
     */
    protected EncapsulatedContentInfoStream encapsulatedContent;

    /**
     * The encapsulated content type.
     */
    protected ObjectID encapsulatedContentType;

    /**
     * The digest to use for integrity protection. If null, compute
     * digest on content.
     */
    byte[] digest;

    /**
     * The computed digest (when decoding) to be checked against the one in digest.
     */
    byte[] computedDigest;

    /**
     * The inputstream which contains the content.
     */
    protected InputStream inputStream;

    /**
     * The hashEngine that computes the hash on the content in case of decoding or first pass encode.
     */
    private InputStreamHashEngine hashEngine;

    /**
     * The mode of this stream to be in.
     */
    protected int mode;

    /**
     * The block size used for writing the stream.
     */
    protected int blockSize;

    /**
     * Inputstream from which decode is read.
     */
    private DerInputStream derInput;


    /**
     * Explicit mode: the content is not included in the encoding.
     */
    public final static int EXPLICIT = 2;


    /**
     * Implicit mode: the content is included in the encoding.
     */
    public final static int IMPLICIT = 1;

    /**
     * The SecurityProvider to use for digest computation.
     */
    protected SecurityProvider securityProvider;

    /**
    * Debug flag.
    */
    private static boolean debug = DebugCMS.getDebugMode() && DigestedDataStream.debug;

    /**
     * Returns an ASN1 object for this DigestedDataStream.
     * If no digest is set yet, an encode listener is registered that
     * sets the digest value when the content has been encoded.
     *
     * @param blockSize the block size to use; if not positive, the block size
     *                  set for this object is used.
     * @return The ASN1 object to this DigestedDataStream.
     * @exception CMSException If the buildup of the ASN1 structure fails.
     */
    protected ASN1Object toASN1Object (int blockSize) throws CMSException
    {
        // Unlike DigestedData, the outer sequence here is always indefinite-length, whatever the
        // block size.
        if (blockSize <= 0)
            blockSize = this.blockSize;
        if (digestAlgorithm == null)
            throw new CMSException("digestAlgorithm not set!");
        // IMPLICIT mode streams the content, wrapped in a hash engine, straight into the encoding,
        // so the hash is complete once the content has been written.
        if (mode == IMPLICIT) {
            if (hashEngine == null) {
                throw new CMSException("Message Digest not initialized for digest computation!");
            }
            if (inputStream == null) {
                throw new CMSException("InputStream not set!");
            }

            encapsulatedContent = new EncapsulatedContentInfoStream(inputStream, encapsulatedContentType);
            encapsulatedContent.setBlockSize(blockSize);
        }
        else { // explicit
            // In EXPLICIT mode an existing encapsulated content, such as one from decoding or from
            // the digest constructor, is reused.
            if (encapsulatedContent == null)
                encapsulatedContent = new EncapsulatedContentInfoStream(encapsulatedContentType);
        }
        // indefinite length encoding
        SEQUENCE seq = new SEQUENCE(true);
        seq.addComponent(new INTEGER(version));
        seq.addComponent(digestAlgorithm.toASN1Object());
        seq.addComponent(encapsulatedContent.toASN1Object());
        if (digest != null) {
            seq.addComponent(new OCTET_STRING(digest));
        }
        else { // register listener to give encoding notices
            // With no digest known yet, an empty OCTET_STRING is written and encodeCalled fills it
            // in once the content before it has been encoded. This relies on the content being
            // placed ahead of the digest in the sequence.
            OCTET_STRING digest = new OCTET_STRING();
            digest.addEncodeListener(this, 1);
            seq.addComponent(digest);
        }
        return seq;
    }

    /**
     * Returns an ASN1 object for this DigestedDataStream using the
     * block size set for this object.
     *
     * @return The ASN1 object to this DigestedDataStream.
     * @exception CMSException If the buildup of the ASN1 structure fails.
     */
    public ASN1Object toASN1Object () throws CMSException
    {
        return toASN1Object(-1);
    }



    /**
     * Pretty prints this DigestedDataStream.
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
    * Returns a string representation of this DigestedDataStream.
    * <p>
    * For verbose output use toString(boolean)
    *
    * @return a string representation of this DigestedDataStream.
    */
    public String toString()
    {
        return toString (false);
    }

    /**
     * Prepare the digest computation on the content by wrapping the content
     * input stream into a hash engine.
     *
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param decode              Flag if called during decode or data input/encode.
     * @exception NoSuchAlgorithmException  No implementation is found
     *                                                      for the specified algorithm.
     */
    void computeDigest (AlgorithmID digestAlgorithm,
                                 boolean decode) throws NoSuchAlgorithmException
    {
        // If no security provider was set on this object, the default provider is used.
        SecurityProvider sec = (securityProvider == null) ?
                               SecurityProvider.getSecurityProvider() : securityProvider;

        // The decode flag is ignored here; the same hash engine serves both encoding and decoding.
        hashEngine = sec.getInputStreamHashEngine(digestAlgorithm, inputStream);
        inputStream = hashEngine.getInputStream();
        /* original inputstream is encapsulated into hash engine.
         * That way it'll compute the hash via hashEngine.getHash()
         * after the original InputStream (connected to some source)
         * has hitted EOF.
         */
    }

    /**
     * Constructs a DigestedDataStream in explicit mode.
     *
     * @param inputStream     The data input stream for the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param securityProvider    The security provider to use. By default, if null
     *                            is specified, the default provider will be used.
     *
     * @exception IOException If no digest algorithm or input stream is supplied,
     *                        or there is no implementation for the digest algorithm.
     */
    public DigestedDataStream (InputStream inputStream,
                         AlgorithmID digestAlgorithm,
                         SecurityProvider securityProvider) throws IOException
    {
        this();
        this.securityProvider = securityProvider;
        if (digestAlgorithm == null)
            throw new IOException("No digestAlgorithm specified!");
        if (inputStream == null)
            throw new IOException("No input stream supplied!");
        this.inputStream = inputStream;

        mode = EXPLICIT;
        this.encapsulatedContentType = ObjectID.cms_data;
        this.digestAlgorithm = digestAlgorithm;
        try {
            // The constructor passes true here, but computeDigest ignores this flag.
            computeDigest(this.digestAlgorithm, true);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new IOException(nsae.getMessage());
        }
    }
    /**
     * Construct a DigestedDataStream for content of type data.
     *
     * @param inputStream     The data input stream for the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode                How the content should be stored, either
                                  EXPLICIT or IMPLICIT.
     * @exception CMSException  If there is no implementation for the digest algorithm.
     */
    public DigestedDataStream (InputStream inputStream,
                         AlgorithmID digestAlgorithm,
                         int mode) throws CMSException
    {
        this(ObjectID.cms_data, inputStream, digestAlgorithm, mode);
    }

    /**
     * Constructs a DigestedDataStream in explicit mode.
     *
     * @param stream     The data input stream for the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @exception IOException If no digest algorithm or input stream is supplied,
     *                        or there is no implementation for the digest algorithm.
     */
    public DigestedDataStream (InputStream stream, AlgorithmID digestAlgorithm
                               ) throws IOException
    {
        this(stream, digestAlgorithm, null);
    }

    /**
     * Construct a DigestedDataStream for the specified data.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param inputStream     The data input stream for the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode A flag indicating how the content should be stored, either
                   EXPLICIT or IMPLICIT.
     * @param securityProvider    The security provider to use for digest computation. By default, if null
     *                            is specified, the default provider will be used.
     * @exception CMSException  If there is no implementation for the digest algorithm.
     *
     */
    public DigestedDataStream (ObjectID contentType,
                                 InputStream inputStream,
                                 AlgorithmID digestAlgorithm,
                                 int mode,
                                 SecurityProvider securityProvider) throws CMSException
    {
        this();
        if (digestAlgorithm == null)
            throw new NullPointerException("No digestAlgorithm specified!");
        if (mode != IMPLICIT && mode != EXPLICIT)
            throw new IllegalArgumentException("Illegal mode specification: "
                                               + mode + "! Expected " + IMPLICIT + " (implicit) or "
                                               + EXPLICIT + " (explicit)");
        if (inputStream == null)
            throw new NullPointerException("No data input stream specified!");
        this.securityProvider = securityProvider;
        this.encapsulatedContentType = contentType;
        this.mode = mode;
        this.inputStream = inputStream;

        this.digestAlgorithm = (AlgorithmID)digestAlgorithm.clone();

        // Any content type other than data sets the version to 2; a null contentType throws a
        // NullPointerException here.
        if (!encapsulatedContentType.equals(ObjectID.cms_data)) {
            version = 2;
        }
        try {
            computeDigest(this.digestAlgorithm, false);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new CMSException(nsae.getMessage());
        }
    }// end method

    /**
     * Construct a DigestedDataStream for the specified data.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param inputStream     The data input stream for the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param mode A flag indicating how the content should be stored, either
                   EXPLICIT or IMPLICIT.
     * @exception CMSException  If there is no implementation for the digest algorithm.
     *
     */
    public DigestedDataStream (ObjectID contentType,
                                 InputStream inputStream,
                                 AlgorithmID digestAlgorithm,
                                 int mode) throws CMSException
    {
        this(contentType, inputStream, digestAlgorithm, mode, null);
    }// end method


    /**
     * Construct a DigestedDataStream from the given parameter.
     *
     * @param contentType         The content type of the encapsulated content.
     * @param digestAlgorithm     The digest algorithm to use for calculation of the
     *                            digest value.
     * @param digest       The digest of the content of a digestedData structure.
     */
    public DigestedDataStream (ObjectID contentType,
                         AlgorithmID digestAlgorithm,
                         byte[] digest)
    {
        this();
        mode = EXPLICIT;
        this.encapsulatedContentType = contentType;
        this.encapsulatedContent = new EncapsulatedContentInfoStream(contentType);
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;

        if (!encapsulatedContentType.equals(ObjectID.cms_data)) {
            version = 2;
        }
    }

    /**
     * Decode the DigestedDataStream from the given InputStream.
     *
     * @param inputStream The DER-encoded object.
     * @exception CMSParsingException If the given InputStream does
     *                                not have the correct format.
     * @exception IOException if decoding fails due to encoding problems.
     */
    public void decode (InputStream inputStream) throws CMSParsingException, IOException
    {
        InputStream decodeStream =
                                 (inputStream instanceof DerInputStream) ? inputStream :
                                 new DerInputStream(inputStream);

        DerInputStream outerStream = ((DerInputStream)decodeStream).readSequence();

        if (outerStream.nextTag() == 6) { // have ObjectID, i.e. real ContentInfo
            ObjectID contentType = outerStream.readObjectID();
            if (!contentType.equals(ObjectID.cms_digestedData)) {
                throw new CMSParsingException("Content type not DigestedData!");
            }
            // derInput is kept so that the digest, which follows the content, can be read after
            // the content stream has been consumed.
            derInput = outerStream.readContextSpecific().readSequence();
        } else {
            derInput = outerStream;
        }

        version = derInput.readInteger().intValue();
        digestAlgorithm = new AlgorithmID(derInput);
        encapsulatedContent = new EncapsulatedContentInfoStream(derInput);
        encapsulatedContentType = encapsulatedContent.getContentType();


        if (!encapsulatedContent.hasContent()) {
            mode = EXPLICIT;
            // With no content present, nothing else needs to be read first, so the trailing digest
            // is read immediately.
            this.notifyEOF();
            return;
        }

        // compute digest
        this.inputStream = encapsulatedContent.getContentInputStream();
        try {
            // The hash engine wraps the content stream first; the EOF notifier then sits outside
            // it, so the digest is read only after all content has passed through the hash.
            computeDigest(digestAlgorithm, true);
            // inputstream is encapsulated into notifyeofinput...
            this.inputStream = new NotifyEOFInputStream(this.inputStream);
            ((NotifyEOFInputStream)this.inputStream).addEOFListener(this);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IOException("No implementation for hash algorithm: " + nsae.getMessage());
        }
    }

    /**
     * Decode the DigestedDataStream from the given InputStream.
     *
     * @param inputStream     The encoded DigestedData.
     * @param securityProvider    The security provider to use for digest computation. By default, if null
     *                            is specified, the default provider will be used.
     * @exception CMSParsingException If the given InputStream does
     *                                not have the correct format.
     * @exception IOException if InputStream read fails.
     */
    public DigestedDataStream (InputStream inputStream,
                         SecurityProvider securityProvider) throws CMSParsingException, IOException
    {
        this();
        this.securityProvider = securityProvider;
        decode(inputStream);
    }

    /**
     * Read a DigestedData from the given InputStream. The
     * content is accessible using the getInputStream() method.
     *
     * @param  stream The encoded DigestedData.
     * @exception CMSParsingException If the given InputStream does
     *                                not have the correct format.
     * @exception IOException if InputStream read fails.
     */
    public DigestedDataStream (InputStream stream) throws CMSParsingException, IOException
    {
        this(stream, (SecurityProvider)null);
    }




    /**
    * Notify this stream that EOF of the content is reached. Reads the
    * digest value from the encoding.
    */
    public void notifyEOF () throws IOException
    {
        // This is valid only once the content has been read completely, since the digest octet
        // string comes after it in the encoding.
        this.digest = derInput.readOctetStringByteArray();
    }


    /**
     * Write this DigestedDataStream DER encoded to the given stream.
     *
     * @param out The stream to write to.
     * @param blockSize The wanted block size for encoding.
     *
     * @exception IOException If the writing to the given OutputStream fails,
     *                        or the ASN1 structure cannot be built.
     */
    public void writeTo (OutputStream out, int blockSize) throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        } catch (CMSException cmse) {
            throw new IOException(cmse.toString());
        }
    }


    /**
     * Write this DigestedDataStream DER encoded to the given stream.
     *
     * @param stream The stream to write to.
     * @exception IOException If the writing to the given OutputStream fails,
     *                        or the ASN1 structure cannot be built.
     */
    public void writeTo (OutputStream stream) throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(), stream);
        } catch (CMSException cmse) {
            throw new IOException(cmse.toString());
        }//end try
    }





    /**
     * Check the integrity of the content. Be sure that this is called
     * after the content itself has been completely read.
     *
     * @return true if the integrity was not damaged,
     *         false otherwise.
     * @exception CMSException if no digest value is available.
     */
    public boolean verify ()
      throws CMSException
    {
        if (digest == null)
            throw new CMSException("digest value not parsed from encoding!");
        // A digest computed earlier is reused, and the hash engine is asked for its result only
        // once.
        if (computedDigest != null)
            return (iaik.utils.CryptoUtils.equalsBlock(computedDigest, digest));
        if (hashEngine == null)
            throw new CMSException("MessageDigest not initialized for digest computation!");
        // If the content has not been read to the end, this hash covers only part of the data and
        // the comparison will fail.
        computedDigest = hashEngine.getHash();
        return (iaik.utils.CryptoUtils.equalsBlock(computedDigest, digest));
    }

    /** Set the securityProvider to use.
     * @param secProv The security provider to use for digest computation. By default, if null
     *                            is specified, the default provider will be used.
     * */
    public void setSecurityProvider (SecurityProvider secProv)
    {
        securityProvider = secProv;
    }

    /** Set the digest value.
        * @param digest binary digest value.*/
    public void setDigest (byte[] digest)
    {
        this.digest = digest;
    }

    /**
     * Set the preferred block size to wrap around the content.
     *
     * @param  blockSize     The preferred block size.
     */
    public void setBlockSize (int blockSize)
    {
        this.blockSize = blockSize;
    }


    /**
     * Returns the version number.
     *
     * @return version number.
     */
    public int getVersion ()
    {
        return version;
    }

    /**
    * Get the securityprovider used for this data object.
    *
    * @return The security provider used.
    */
    public SecurityProvider getSecurityProvider()
    {
        return securityProvider;
    }

    /**
     * Get the mode. Either EXPLICIT or IMPLICIT.
     *
     */
    public int getMode ()
    {
        return mode;
    }


    /**
     * Get the input stream which provides the content.
     *
     * @return An input stream which provides the content.
     */
    public InputStream getInputStream ()
    {
        return inputStream;
    }

    /**
     * Get the encapsulated content type.
     *
     * @return  the ObjectID for the content type.
     */
    public ObjectID getEncapsulatedContentType ()
    {
        return encapsulatedContentType;
    }

    /**
     * Get the digest algorithm, e.g. md5 or sha1.
     *
     * @return the digest algorithm used as an AlgorithmID.
     */
    public AlgorithmID getDigestAlgorithm ()
    {
        return digestAlgorithm;
    }


    /**
     * Get the digest to check content integrity.
     *
     * @return  the digest to check content integrity, or null if not set.
     */
    public byte[] getDigest ()
    {
        return digest;
    }


    /**
     * The content type is defined to be cms id.
     *
     * @return  the ObjectID for the content type.
     */
    public ObjectID getContentType ()
    {
        return ObjectID.cms_digestedData;
    }

    /**
     * Get the block size this is set to.
     */
    public int getBlockSize ()
    {
        return blockSize;
    }

    /**
     * Is notified from the inner ASN1Object the DigestedData is created from
     * so we can set the digest value.
     * We expect that the object is an OCTET_STRING.
     *
     * @param ae The ASN1Object that is done now.
     */
    public void encodeCalled (ASN1Object ae, int buffType) throws CodingException
    {
        try {
            // A digest that was set beforehand, for example through setDigest, is written as it
            // stands and the hash engine is not consulted.
            if (digest != null) {
                ae.setValue(digest);
                return;
            }
            if (hashEngine == null) { // not computed yet?
                throw new CodingException("Message Digest not initialized!");
            }
            // The hash is taken here because the content has already passed through the hash
            // engine by the time this OCTET_STRING is encoded.
            digest = hashEngine.getHash();
            ae.setValue(digest);
        }
        catch (Exception e) {
            // Every failure, including a missing hash engine, is rethrown as a CodingException
            // carrying only the message text.
            throw new CodingException("Unable to calculate digest: " + e.getMessage());
        }
    }




    /**
     * Default constructor.
     */
    protected DigestedDataStream ()
    {
        // Stream objects default to IMPLICIT mode and a 2048-byte block size, while DigestedData
        // overrides the block size to -1.
        mode = IMPLICIT; // default
        blockSize = 2*1024;
    }


}// end DigestedDataStream
