/*
 * Holds a CMS ContentInfo, an object identifier naming the content type plus the content itself,
 * and converts it to and from DER. Parsing reads the outer SEQUENCE, the type identifier and the
 * [0] element. It then looks the identifier up in a static registry to build the matching Content
 * object and lets that object decode itself. The static initializer fills the registry with eight
 * built-in types, and register adds more. Encoding goes the other way: toASN1Object wraps the
 * content's own ASN.1 form, and writeTo, toByteArray and getEncoded all DER-encode that result.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ContentInfo type that serves as a wrapper for all types in a CMS
 * message.
 *
 * <pre><code>
 * ContentInfo ::= SEQUENCE {  
 * 　 contentType                  ContentType,  
 * 　 content                      [0] EXPLICIT ANY DEFINED BY contentType }  
 * ContentType ::= OBJECT IDENTIFIER
 * </code></pre>
 */
public class ContentInfo {
	/**
	 * Class objects for the registry key and the built-in implementations, loaded through
	 * loadClass the first time each is needed and reused afterwards.
	 */
	static Class contentClass;
	static Class receiptClass;
	static Class compressedDataClass;
	static Class authDataClass;
	static Class encryptedDataClass;
	static Class envelopedDataClass;
	static Class signedDataClass;
	static Class digestedDataClass;
	static Class dataClass;


	/**
	 * 解析后的存贮数据的数组
	 */
	private byte[] tracedData;

	/**
	 * content类型
	 *
	 * @see Content
	 */
	private Content content;

	/**
	 * ObjectID对象
	 */
	private ObjectID contentType;

	/**
	 * Maps content-type identifiers to Content implementation classes. It is initialized at its
	 * declaration, which comes before the static block, so it already exists when that block calls
	 * register.
	 */
	private static LocalFactory registry = new LocalFactory();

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
	 * Encodes into memory; an IOException from the encoder is rethrown as CMSException with the
	 * same message.
	 */
	public byte[] toByteArray() throws CMSException {

		try {
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			DerCoder.encodeTo(this.toASN1Object(), arrayOutputStream);
			return arrayOutputStream.toByteArray();
		} catch (IOException e) {
			throw new CMSException(e.getMessage());
		}
	}

	/**
	 * Needs both a content type and content; each missing part throws CMSException.
	 */
	public ASN1Object toASN1Object() throws CMSException {

		if (this.contentType == null) {
			throw new CMSException("Cannot create ASN.1 object. At least the content type must " +
					"be set!");
		} else {
			boolean indefiniteLength;
			// Content that reports a block size above zero makes both the SEQUENCE and the [0] tag
			// indefinite-length. For example, new Data(bytes, 1024) gives indefinite lengths, and
			// new Data(bytes), whose block size is -1, gives definite ones.
			if (this.content == null) {
				indefiniteLength = false;
			} else {
				indefiniteLength = this.content.getBlockSize() > 0;
			}

			ConstructedType sequence = new SEQUENCE(indefiniteLength);
			sequence.addComponent(this.contentType);
			if (this.content != null) {
				CON_SPEC conSpec = new CON_SPEC(0, this.content.toASN1Object());
				conSpec.setIndefiniteLength(indefiniteLength);
				sequence.addComponent(conSpec);
				return sequence;
			} else {
				throw new CMSException("CMS ContentInfo with empty content not allowed!");
			}
		}
	}

	/**
	 * Takes the content type from the content so the two always match; a null argument throws
	 * NullPointerException.
	 */
	public void setContent(Content content) {
		this.contentType = content.getContentType();
		this.content = content;
	}

	/**
	 * Registers the implementation under the Content interface class as its kind, which is the
	 * same key that create uses for lookups.
	 */
	public static void register(ObjectID contentType, Class contentImplementation) {
		registry.register(contentClass != null ? contentClass : (contentClass = loadClass("iaik.cms.Content")), contentType, contentImplementation);
	}

	public byte[] getEncoded() throws CMSException {
		return this.toByteArray();
	}

	public ObjectID getContentType() {
		return this.contentType;
	}

	/**
	 * Returns null for instances built from a Content object, because only parse records content
	 * bytes; each call returns a fresh stream starting at the first byte.
	 */
	public InputStream getContentInputStream() {
		return this.tracedData == null ? null : new ByteArrayInputStream(this.tracedData);
	}

	public Content getContent() {
		return this.content;
	}

	/**
	 * Steps run in order: the SEQUENCE, then the type OID, then the [0] element. The content
	 * object can only be built after the OID is known.
	 */
	protected void parse(DerInputStream derInputStream) throws CMSParsingException, IOException {
		DerInputStream sequenceStream = derInputStream.readSequence();
		this.contentType = sequenceStream.readObjectID();
		DerInputStream contentStream = sequenceStream.readContextSpecific();

		try {
			// An unregistered type raises CMSException here, which is rethrown as
			// CMSParsingException.
			this.content = create(this.contentType);
		} catch (CMSException e) {
			throw new CMSParsingException(e.getMessage());
		}

		// Decodes the content through a TracedInputStream, so the data it records during decoding
		// is kept for getContentInputStream.
		TracedInputStream tracedStream = new TracedInputStream(contentStream);
		this.content.decode(tracedStream);
		this.tracedData = tracedStream.getTracedData();
	}

	/**
	 * Builds the registered Content for the type and decodes the given ASN.1 object into it; any
	 * CMSException becomes CMSParsingException.
	 */
	public static Content create(ObjectID contentType, ASN1Object asn1Object) throws CMSParsingException {

		try {
			Content content = create(contentType);
			content.decode(asn1Object);
			return content;
		} catch (CMSException e) {
			throw new CMSParsingException(e.getMessage());
		}
	}

	/**
	 * Returns a new, not yet decoded instance of the class registered for the type; an
	 * InstantiationException from the registry becomes CMSException.
	 */
	public static Content create(ObjectID contentType) throws CMSException {
		try {
			return (Content) registry.create(contentClass != null ? contentClass : (contentClass = loadClass("iaik.cms.Content")), contentType, false);
		} catch (InstantiationException e) {
			throw new CMSException("No CMS type registered for the given object ID!");
		}
	}


	/**
	 * Reuses a DerInputStream that is passed in rather than wrapping it a second time.
	 */
	public ContentInfo(InputStream inputStream) throws CMSParsingException, IOException {

		if (inputStream instanceof DerInputStream) {
			this.parse((DerInputStream) inputStream);
		} else {
			this.parse(new DerInputStream(inputStream));
		}
	}

	public ContentInfo(Content content) {
		this.contentType = content.getContentType();
		this.content = content;
	}

	/**
	 * Re-encodes the object to DER bytes so that it can go through the same stream parser.
	 */
	public ContentInfo(ASN1Object asn1Object) throws CMSParsingException {

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(DerCoder.encode(asn1Object));
		try {
			this.parse(new DerInputStream(byteArrayInputStream));
		} catch (IOException e) {
			throw new CMSParsingException("Error parsing ContentInfo: " + e.getMessage());
		}
	}


	private ContentInfo() {
	}

	static {
		// Runs once when the class is initialized and binds each standard CMS content type, plus
		// the receipt type, to its array-based implementation.
		register(ObjectID.cms_data, dataClass != null ? dataClass : (dataClass = loadClass("iaik.cms.Data")));
		register(ObjectID.cms_digestedData, digestedDataClass != null ? digestedDataClass : (digestedDataClass = loadClass("iaik.cms.DigestedData")));
		register(ObjectID.cms_signedData, signedDataClass != null ? signedDataClass : (signedDataClass = loadClass("iaik.cms.SignedData")));
		register(ObjectID.cms_envelopedData, envelopedDataClass != null ? envelopedDataClass : (envelopedDataClass = loadClass("iaik.cms.EnvelopedData")));
		register(ObjectID.cms_encryptedData, encryptedDataClass != null ? encryptedDataClass : (encryptedDataClass = loadClass("iaik.cms.EncryptedData")));
		register(ObjectID.cms_authData, authDataClass != null ? authDataClass : (authDataClass = loadClass("iaik.cms.AuthenticatedData")));
		register(CompressedDataStream.contentType, compressedDataClass != null ? compressedDataClass : (compressedDataClass = loadClass("iaik.cms.CompressedData")));
		register(ObjectID.receipt, receiptClass != null ? receiptClass : (receiptClass = loadClass("iaik.smime.ess.Receipt")));
	}

	/*加载class [classLoader ]*/
	static Class loadClass(String className) {
		// Turns a missing class into NoClassDefFoundError. When this happens during the static
		// block, class initialization fails.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
