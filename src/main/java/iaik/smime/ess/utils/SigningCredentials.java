/*
 * Keeps a private key, a certificate chain and an alias together, all fixed at construction, and
 * can repackage the key and chain as a KeyAndCertificate.
 */
package iaik.smime.ess.utils;

import java.security.PrivateKey;
import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

/**
 * A stored data structure for signing credentials.
 */
class SigningCredentials
{

	private PrivateKey privateKey;
	private X509Certificate[] certificates;
	private String alias;

	PrivateKey getPrivateKey() {
		return privateKey;
	}

	KeyAndCertificate getKeyAndCertificate() {
		// Builds a new KeyAndCertificate on each call from the stored key and array.
		return new KeyAndCertificate(privateKey, certificates);
	}

	X509Certificate[] getCertificates() {
		return certificates;
	}

    String getAlias() {
    	return alias;
    }
	
	SigningCredentials(PrivateKey key, X509Certificate[] chain, String alias)
	{
		privateKey = key;
		certificates = chain;
    	this.alias = alias;
	}
}
