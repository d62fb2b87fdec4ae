/*
 * Streaming counterpart of ContentInfo, built around ContentStream objects. Parsing reads only the
 * outer SEQUENCE, the type OID and the [0] element, and keeps that element as an unread stream.
 * The content is decoded later, when getContent or toASN1Object first needs it. Callers can
 * instead take the raw stream with getContentInputStream. That marks the content as read, so a
 * later toASN1Object does not decode it and fails if no content was set. Type-to-implementation
 * lookup uses a static registry filled in the static block.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentInfoStream {
	/**
	 * Class objects that are loaded on first use and reused afterwards.
	 */
	static Class contentStreamClass;
	static Class receiptClass;
	static Class compressedDataStreamClass;
	static Class authDataStreamClass;
	static Class encryptedDataStreamClass;
	static Class envelopedDataStreamClass;
	static Class signedDataStreamClass;
	static Class digestedDataStreamClass;
	static Class dataStreamClass;
	/**
	 * Becomes true once the content has been decoded or the raw stream handed out; after that
	 * toASN1Object never reads input again.
	 */
	private boolean contentRead;
	/**
	 * The undecoded [0] stream from parse; null for instances built from a ContentStream.
	 */
	private DerInputStream input;
	private ContentStream content;
	private ObjectID contentType;
	/**
	 * Assigned at the start of the static block, before any registration in that block runs.
	 */
	private static LocalFactory registry;

	public void writeTo(OutputStream outputStream) throws CMSException, IOException {
		DerCoder.encodeTo(this.toASN1Object(), outputStream);
	}

	public String toString(boolean isVerbose) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("ContentType: " + this.contentType.getName() + " {\n");
		if (this.content == null) {
			stringBuffer.append("No content!\n");
		} else {
			stringBuffer.append(this.content.toString(isVerbose) + "\n}");
		}
		return stringBuffer.toString();
	}


	public String toString() {
		return this.toString(false);
	}

	/**
	 * Decodes pending content first, then wraps it. The content type is required, and missing
	 * content throws CMSException.
	 */
	public ASN1Object toASN1Object() throws CMSException {

		if (this.contentType == null) {
			throw new CMSException("Cannot create ASN.1 object. At least the content type must " +
					"be set!");
		} else {
			// Always indefinite-length, whatever the content's block size, so content can be
			// encoded while it is still being streamed.
			ConstructedType sequence = new SEQUENCE(true);
			sequence.addComponent(this.contentType);
			if (!this.contentRead) {
				try {
					this.decodeContent();
				} catch (IOException e) {
					throw new CMSException(e.getMessage());
				}
			}
			if (this.content != null) {
				CON_SPEC conSpec = new CON_SPEC(0, this.content.toASN1Object());
				conSpec.setIndefiniteLength(true);
				sequence.addComponent(conSpec);
				return sequence;
			} else {
				throw new CMSException("CMS ContentInfo with empty content not allowed!");
			}
		}
	}

	/**
	 * Takes the content type from the stream so the two cannot disagree.
	 */
	public void setContent(ContentStream contentStream) {
		this.contentType = contentStream.getContentType();
		this.content = contentStream;
	}

	public static void register(ObjectID contentType, Class contentImplementation) {
		registry.register(contentStreamClass != null ? contentStreamClass : (contentStreamClass = loadClass("iaik.cms.ContentStream")), contentType, contentImplementation);
	}

	public ObjectID getContentType() {
		return this.contentType;
	}

	/**
	 * Hands out the shared [0] stream itself rather than a copy. Reading from it consumes data
	 * that getContent would otherwise decode, so use one or the other.
	 */
	public InputStream getContentInputStream() {
		this.contentRead = true;
		return this.input;
	}

	/**
	 * Decodes on the first call and returns the cached object after that; returns null when there
	 * is neither content nor input.
	 */
	public ContentStream getContent() throws CMSParsingException, IOException {
		if (this.content != null) {
			return this.content;
		} else {
			this.decodeContent();
			return this.content;
		}
	}

	/**
	 * Does nothing without input. Otherwise it builds the registered ContentStream for the type
	 * and lets it read from input.
	 */
	private void decodeContent() throws CMSParsingException, IOException {
		if (this.input != null) {
			try {
				this.content = create(this.contentType);
			} catch (CMSException e) {
				throw new CMSParsingException(e.getMessage());
			}
			this.content.decode(this.input);
			this.contentRead = true;
		}
	}

	/**
	 * Stops after the [0] tag, so no content bytes have been read when construction returns.
	 */
	protected void parse(DerInputStream derInputStream) throws CMSParsingException, IOException {
		DerInputStream inputStream = derInputStream.readSequence();
		this.contentType = inputStream.readObjectID();
		this.input = inputStream.readContextSpecific();
	}


	/**
	 * Builds the registered ContentStream and decodes the given stream into it; CMSException
	 * becomes CMSParsingException.
	 */
	public static ContentStream create(ObjectID contentType, InputStream inputStream) throws CMSParsingException, IOException {
		try {
			ContentStream contentStream = create(contentType);
			contentStream.decode(inputStream);
			return contentStream;
		} catch (CMSException e) {
			throw new CMSParsingException(e.getMessage());
		}
	}


	/**
	 * Returns a fresh, undecoded instance; an InstantiationException from the registry becomes
	 * CMSException.
	 */
	public static ContentStream create(ObjectID contentType) throws CMSException {
		try {
			return (ContentStream) registry.create(contentStreamClass != null ? contentStreamClass : (contentStreamClass = loadClass("iaik.cms.ContentStream")), contentType, false);
		} catch (InstantiationException inEx) {
			throw new CMSException("No CMS type registered for the given object ID!");
		}
	}

	/**
	 * Reuses a DerInputStream that is passed in; any other stream gets wrapped.
	 */
	public ContentInfoStream(InputStream inputStream) throws CMSParsingException, IOException {
		this();
		if (inputStream instanceof DerInputStream) {
			this.parse((DerInputStream) inputStream);
		} else {
			this.parse(new DerInputStream(inputStream));
		}

	}

	public ContentInfoStream(ContentStream contentStream) {
		this();
		this.contentType = contentStream.getContentType();
		this.content = contentStream;
	}

	private ContentInfoStream() {
		this.contentRead = false;
	}

	static {
		// The registry must exist before the register calls below, so it is created first.
		registry = new LocalFactory();
		register(ObjectID.cms_data, dataStreamClass != null ? dataStreamClass : (dataStreamClass = loadClass("iaik.cms.DataStream")));
		register(ObjectID.cms_digestedData, digestedDataStreamClass != null ? digestedDataStreamClass : (digestedDataStreamClass = loadClass("iaik.cms.DigestedDataStream")));
		register(ObjectID.cms_signedData, signedDataStreamClass != null ? signedDataStreamClass : (signedDataStreamClass = loadClass("iaik.cms.SignedDataStream")));
		register(ObjectID.cms_envelopedData, envelopedDataStreamClass != null ? envelopedDataStreamClass : (envelopedDataStreamClass = loadClass("iaik.cms.EnvelopedDataStream")));
		register(ObjectID.cms_encryptedData, encryptedDataStreamClass != null ? encryptedDataStreamClass : (encryptedDataStreamClass = loadClass("iaik.cms.EncryptedDataStream")));
		register(ObjectID.cms_authData, authDataStreamClass != null ? authDataStreamClass : (authDataStreamClass = loadClass("iaik.cms.AuthenticatedDataStream")));
		register(CompressedDataStream.contentType, compressedDataStreamClass != null ? compressedDataStreamClass : (compressedDataStreamClass = loadClass("iaik.cms.CompressedDataStream")));
		register(ObjectID.receipt, receiptClass != null ? receiptClass : (receiptClass = loadClass("iaik.smime.ess.Receipt")));
	}

	/*加载class [classLoader ]*/
	static Class loadClass(String className) {
		// A missing implementation class becomes NoClassDefFoundError and fails class
		// initialization.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
