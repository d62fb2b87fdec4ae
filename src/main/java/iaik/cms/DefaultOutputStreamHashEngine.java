/*
 * Hashes data as it is written by wrapping the target in a DigestOutputStream over one shared
 * MessageDigest.
 */
package iaik.cms;

import java.security.DigestOutputStream;
import java.security.MessageDigest;

import java.io.OutputStream;

class DefaultOutputStreamHashEngine implements OutputStreamHashEngine {
	private DigestOutputStream digestStream;
	private MessageDigest digest;
	private OutputStream output;

	public OutputStream getOutputStream() {
		// Creates the wrapper once and reuses it.
		if (this.digestStream == null) {
			this.digestStream = new DigestOutputStream(this.output, this.digest);
		}

		return this.digestStream;
	}

	public byte[] getHash() {
		// Also resets the digest, as MessageDigest.digest() does.
		return this.digest.digest();
	}

	public void update(byte[] data) {
		// Mixes extra bytes into the same digest that the written data feeds.
		this.digest.update(data);
	}

	public DefaultOutputStreamHashEngine(OutputStream output, MessageDigest digest) {
		this.output = output;
		this.digest = digest;
	}
}
