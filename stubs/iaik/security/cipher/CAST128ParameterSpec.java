// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

/** CAST-128 parameters: key length and initialisation vector. */
public class CAST128ParameterSpec extends IvParameterSpec {

  private final int keyLength;

  /** Creates the parameters. */
  public CAST128ParameterSpec(int keyLength, byte[] iv) {
    super(iv);
    this.keyLength = keyLength;
  }

  /** Returns the key length. */
  public int getKeyLength() {
    return keyLength;
  }
}
