// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A PKCS#12 file, read with the JDK's KeyStore("PKCS12"): {@link #verify} checks the MAC,
 * {@link #decrypt} takes out the key and the certificates.
 */
public class PKCS12 {

  private final byte[] encoded;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  /** Reads the PKCS#12 file from the stream (to its end). */
  public PKCS12(InputStream in) throws IOException {
    encoded = in.readAllBytes();
  }

  /**
   * Checks the integrity MAC with the password.
   *
   * @return false if the password does not match the MAC
   */
  public boolean verify(char[] password) throws IOException, GeneralSecurityException {
    try {
      load(password);
      return true;
    } catch (IOException ex) {
      if (ex.getCause() instanceof UnrecoverableKeyException) {
        return false;
      }
      throw ex;
    }
  }

  /** Decrypts the contents with the password, giving the (first) key and all certificates. */
  public void decrypt(char[] password) throws IOException, GeneralSecurityException {
    KeyStore ks = load(password);
    Set<Certificate> certs = new LinkedHashSet<>();
    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
      String alias = e.nextElement();
      if (ks.isKeyEntry(alias)) {
        if (keyBag == null) {
          keyBag = new KeyBag((PrivateKey) ks.getKey(alias, password), alias);
        }
        Certificate[] chain = ks.getCertificateChain(alias);
        if (chain != null) {
          certs.addAll(java.util.Arrays.asList(chain));
        }
      } else if (ks.getCertificate(alias) != null) {
        certs.add(ks.getCertificate(alias));
      }
    }
    certificateBags = new CertificateBag[certs.size()];
    int i = 0;
    for (Certificate c : certs) {
      certificateBags[i++] = new CertificateBag(new X509Certificate(c.getEncoded()));
    }
  }

  /** Returns the key bag (null before decrypt or if there is no key). */
  public KeyBag getKeyBag() {
    return keyBag;
  }

  /** Returns the certificate bags (null before decrypt). */
  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }

  private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(encoded), password);
    return ks;
  }
}
