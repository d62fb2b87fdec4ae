/*
 * Shared base for the cipher engines. It holds an optional SecurityProvider and the Cipher that
 * initCipher obtains from it. Subclasses call initCipher first and then use the cipher field to
 * process data.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;

abstract class DefaultCipherEngine implements CipherEngine {
	protected SecurityProvider securityProvider;
	protected Cipher cipher;

	/**
	 * Without a provider set here, initCipher uses the global one from
	 * SecurityProvider.getSecurityProvider().
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
	}

	/**
	 * Parameters are given as an AlgorithmParameterSpec; the provider returns the ready cipher,
	 * and calling this again replaces the previous one.
	 */
	public void initCipher(AlgorithmID algorithmId, int cipherMode, Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

		SecurityProvider secProvider = this.securityProvider;
		if (secProvider == null) {
			secProvider = SecurityProvider.getSecurityProvider();
		}

		this.cipher = secProvider.getCipher(algorithmId, cipherMode, key, algorithmParameterSpec);
	}

	/**
	 * Same as the other overload, except the parameters are given as AlgorithmParameters.
	 */
	public void initCipher(AlgorithmID algorithmID, int cipherMode, Key key, AlgorithmParameters algorithmParameters) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

		SecurityProvider secProvider = this.securityProvider;
		if (secProvider == null) {
			secProvider = SecurityProvider.getSecurityProvider();
		}

		this.cipher = secProvider.getCipher(algorithmID, cipherMode, key, algorithmParameters);
	}

	/**
	 * Returns null before initCipher. Afterwards it returns whatever the cipher reports, which can
	 * include parameters the cipher generated itself, such as an IV.
	 */
	public AlgorithmParameters getParameters() {
		AlgorithmParameters algorithmParameters = null;
		if (this.cipher != null) {
			algorithmParameters = this.cipher.getParameters();
		}

		return algorithmParameters;
	}

	public Cipher getCipher() {
		return this.cipher;
	}

	protected DefaultCipherEngine() {
	}
}
