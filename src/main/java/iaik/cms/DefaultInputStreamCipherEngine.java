/*
 * Wraps an input stream in a CipherInputStream so data is encrypted or decrypted as it is read.
 */
package iaik.cms;

import iaik.utils.CipherInputStream;

import java.io.InputStream;

class DefaultInputStreamCipherEngine extends DefaultCipherEngine implements InputStreamCipherEngine {

	public InputStream cipher(InputStream inputStream, int bufferSize) {
		// Requires initCipher first; otherwise it throws NullPointerException.
		if (this.cipher == null) {
			throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
		} else {
			CipherInputStream cipherInputStream;
			// A buffer size of zero or below uses the stream's default buffer.
			if (bufferSize > 0) {
				cipherInputStream = new CipherInputStream(inputStream, this.cipher, bufferSize);
			} else {
				cipherInputStream = new CipherInputStream(inputStream, this.cipher);
			}

			return cipherInputStream;
		}
	}

	public DefaultInputStreamCipherEngine() {
	}
}
