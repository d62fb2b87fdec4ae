/*
 * Array-backed Data content that keeps the whole payload in memory. Decoding runs the DataStream
 * parser, then drains the octet-string stream into a byte array. Encoding builds an OCTET_STRING
 * from that array, passing the block size only when it is above zero.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Data extends DataStream implements Content {
	private byte[] data;

	/**
	 * A detailed view shows at most the first 15 bytes; for example, a 20-byte payload prints 15
	 * bytes followed by "...".
	 */
	public String toString(boolean detailed) {
		StringBuffer buffer = new StringBuffer();
		if (this.data != null) {
			buffer.append("Content: " + this.data.length + " bytes");
			if (detailed) {
				buffer.append(": " + Util.toString(this.data, 0, Math.min(this.data.length, 15)));
				if (this.data.length > 15) {
					buffer.append("...");
				}
			}
		} else {
			buffer.append("No content!");
		}

		return buffer.toString();
	}

	public ASN1Object toASN1Object() throws CMSException {
		// The protected constructor sets the block size to -1, so only Data(byte[], int) with a
		// positive size passes a block size here.
		return this.blockSize > 0 ? new OCTET_STRING(this.data, this.blockSize) : new OCTET_STRING(this.data);
	}

	public InputStream getInputStream() {
		// Falls back to the inherited stream when no byte array is held.
		return this.data != null ? new ByteArrayInputStream(this.data) : super.input;
	}

	public byte[] getEncoded() throws CMSException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DerCoder.encodeTo(this.toASN1Object(), outputStream);
			return outputStream.toByteArray();
		} catch (IOException e) {
			throw new CMSException(e.getMessage());
		}
	}

	public byte[] getData() {
		return this.data;
	}

	public void decode(InputStream inputStream) throws CMSParsingException, IOException {

		// The parent call leaves input pointing at the octet-string content, and the whole stream
		// is then copied into data.
		super.decode(inputStream);
		if (super.input != null) {
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			Utils.copyStream(super.input, arrayOutputStream, null);
			this.data = arrayOutputStream.toByteArray();
		}

	}

	public void decode(ASN1Object object) throws CMSParsingException {
		if (object == null) {
			throw new CMSParsingException("Cannot decode a null object!");
		} else {
			// DER-encodes the object and decodes the bytes through the stream path.
			byte[] bytes = DerCoder.encode(object);
			if (bytes == null) {
				throw new CMSParsingException("Parsing error!");
			} else {
				try {
					this.decode(new ByteArrayInputStream(bytes));
				} catch (IOException ex) {
					throw new CMSParsingException(ex.getMessage());
				}
			}
		}
	}


	public Data(byte[] data, int blockSize) {
		this();
		this.data = data;
		this.blockSize = blockSize;
	}

	public Data(byte[] data) {
		this();
		this.data = data;
	}

	public Data(InputStream inputStream) throws CMSParsingException, IOException {
		this();
		this.decode(inputStream);
	}

	public Data(ASN1Object object) throws CMSParsingException {
		this();
		this.decode(object);
	}

	protected Data() {
		this.blockSize = -1;
	}
}
