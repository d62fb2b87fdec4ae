// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/** A secret key given by its bytes and algorithm name. */
public class SecretKey extends SecretKeySpec {

  /** Creates the key. */
  public SecretKey(byte[] key, String algorithm) {
    super(key, algorithm);
  }
}
