/*
 * Hashes data as it is read by wrapping the source in a DigestInputStream that shares one
 * MessageDigest.
 */
package iaik.cms;

import java.security.DigestInputStream;
import java.security.MessageDigest;

import java.io.InputStream;

class DefaultInputStreamHashEngine implements InputStreamHashEngine {
	private DigestInputStream digestStream;
	private MessageDigest digest;
	private InputStream input;

	public InputStream getInputStream() {
		// Creates the wrapper once and reuses it on later calls.
		if (this.digestStream == null) {
			this.digestStream = new DigestInputStream(this.input, this.digest);
		}

		return this.digestStream;
	}

	public byte[] getHash() {
		// digest() also resets the MessageDigest, so a second call hashes only data supplied after
		// the first.
		return this.digest.digest();
	}

	public void update(byte[] data) {
		// Adds bytes to the same digest that the stream feeds.
		this.digest.update(data);
	}

	public DefaultInputStreamHashEngine(InputStream input, MessageDigest digest) {
		this.input = input;
		this.digest = digest;
	}
}
