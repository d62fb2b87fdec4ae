// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

/** Input of PBKDF2 (RFC 8018): password bytes, salt, iteration count and derived key length in bytes. */
public class PBEKeyAndParameterSpec implements KeySpec, AlgorithmParameterSpec {

  private final byte[] password;
  private final byte[] salt;
  private final int iterationCount;
  private final int derivedKeyLength;

  /** Creates the spec; the password is given encoded (e.g. UTF-8). */
  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    this.password = password.clone();
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
    this.derivedKeyLength = derivedKeyLength;
  }

  /** Returns the encoded password. */
  public byte[] getPassword() {
    return password.clone();
  }

  /** Returns the salt. */
  public byte[] getSalt() {
    return salt.clone();
  }

  /** Returns the iteration count. */
  public int getIterationCount() {
    return iterationCount;
  }

  /** Returns the length of the derived key in bytes. */
  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
