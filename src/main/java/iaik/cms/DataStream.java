/*
 * Data content handled as a stream: input holds the payload and is never buffered here. The decode
 * method accepts either a bare OCTET STRING or a full ContentInfo wrapping Data, and leaves input
 * on the octet-string contents. When encoding, the block size goes to OCTET_STRING when it is
 * above zero; it defaults to 2048.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataStream implements ContentStream {
	/**
	 * Default for streamed content; Data's protected constructor replaces it with -1.
	 */
	protected int blockSize = 2048;
	protected InputStream input;
	private static boolean debug;

	public void writeTo(OutputStream outputStream) throws IOException {
		try {
			DerCoder.encodeTo(this.toASN1Object(), outputStream);
		} catch (CMSException e) {
			// Rethrows the encoder's CMSException as IOException to fit the OutputStream-style
			// signature.
			throw new IOException(e.getMessage());
		}
	}

	public String toString(boolean detailed) {
		StringBuffer buffer = new StringBuffer();
		if (this.input != null) {
			buffer.append("Content: data supplied from input stream.");
		} else {
			buffer.append("no content!");
		}

		return buffer.toString();
	}

	public String toString() {
		return this.toString(false);
	}

	public ASN1Object toASN1Object() throws CMSException {
		// Reads from input when the encoding is written, so the stream can be consumed only once.
		return this.blockSize > 0 ? new OCTET_STRING(this.input, this.blockSize) : new OCTET_STRING(this.input);
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public InputStream getInputStream() {
		return this.input;
	}

	public ObjectID getContentType() {
		return ObjectID.cms_data;
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * 解析文件内容 为inputStream
	 *
	 * @param inputStream inputStream
	 */
	public void decode(InputStream inputStream) throws CMSParsingException, IOException {
		if (inputStream == null) {
			throw new IOException("Cannot decode a null object!");
		} else {
			DerInputStream derInput;
			int tag;
			if (!(inputStream instanceof DerInputStream)) {
				derInput = new DerInputStream(inputStream);
			} else {
				derInput = (DerInputStream) inputStream;
			}

			// These are ASN.1 universal tag numbers: 16 is SEQUENCE and 4 is OCTET STRING. Any
			// other tag is rejected.
			tag = derInput.nextTag();

			// For the wrapped form, the identifier must equal cms_data, and the reader then steps
			// into [0] before reading the octet string.
			if (tag == 16) {
				derInput = derInput.readSequence();
				ObjectID objID = derInput.readObjectID();
				if (!objID.equals(ObjectID.cms_data)) {
					throw new CMSParsingException("Content type not Data!");
				}
				derInput = derInput.readContextSpecific();

			} else if (tag != 4) {
				throw new IOException("Next tag no OCTET STRING!");
			}

			this.input = derInput.readOctetString();
		}
	}

	public DataStream(InputStream inputStream, int blockSize) {
		this();
		this.input = inputStream;
		// A block size of zero or below keeps the 2048 default.
		if (blockSize > 0) {
			this.blockSize = blockSize;
		}

	}

	public DataStream(InputStream inputStream) throws CMSParsingException, IOException {
		this();
		this.decode(inputStream);
	}

	protected DataStream() {
	}

	static {
		debug = DebugCMS.getDebugMode() && debug;
	}
}
