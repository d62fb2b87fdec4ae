// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.cipher;

import org.bouncycastle.crypto.PBEParametersGenerator;

/**
 * A password as key for the PKCS#12 password based ciphers; encoded as BMPString (UTF-16BE) with
 * two trailing zero bytes (PKCS#12).
 */
public class PBEKeyBMP extends PBEKey {

  /** Creates the key from the password. */
  public PBEKeyBMP(char[] password) {
    super(password);
  }

  public byte[] getEncoded() {
    return PBEParametersGenerator.PKCS12PasswordToBytes(getPassword());
  }
}
