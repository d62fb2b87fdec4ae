/*
 * Encrypts or decrypts a whole byte array in one doFinal call on the cipher that initCipher set
 * up.
 */
package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class DefaultByteArrayCipherEngine extends DefaultCipherEngine implements ByteArrayCipherEngine {
	public byte[] cipher(byte[] input) throws CMSCryptoException {
		// Calling this before initCipher throws NullPointerException.
		if (this.cipher == null) {
			throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
		} else {
			try {
				return this.cipher.doFinal(input);
			} catch (BadPaddingException e) {
				throw new CMSCryptoException("Padding error during cipher operation: " + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				throw new CMSCryptoException("Illegal block size: " + e.getMessage());
			}
		}
	}

	public DefaultByteArrayCipherEngine() {
	}
}
