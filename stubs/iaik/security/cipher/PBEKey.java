// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.cipher;

import org.bouncycastle.crypto.PBEParametersGenerator;

/**
 * A password as key for the PKCS#5 password based ciphers; encoded as one byte per character
 * (PKCS#5).
 */
public class PBEKey implements javax.crypto.interfaces.PBEKey {

  private final char[] password;

  /** Creates the key from the password. */
  public PBEKey(char[] password) {
    this.password = password.clone();
  }

  public char[] getPassword() {
    return password.clone();
  }

  public byte[] getSalt() {
    return null;
  }

  public int getIterationCount() {
    return 0;
  }

  public String getAlgorithm() {
    return "PBE";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return PBEParametersGenerator.PKCS5PasswordToBytes(password);
  }
}
