/*
 * Pairs an X509 certificate with a name string; both are set once by the constructor, and no
 * setters exist.
 */
package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

class NamedCertificate
{
	private X509Certificate certificate;
	private String name;
	
	X509Certificate getCertificate() {
		return certificate;
    }

	String getName() {
		return name;
    }
	
	NamedCertificate(X509Certificate cert, String name)
	{
		certificate = cert;
		this.name = name;
	}
}
