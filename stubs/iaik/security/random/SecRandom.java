// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.random;

import java.security.SecureRandom;

/** Source of the default secure random generator. */
public final class SecRandom {

  private SecRandom() {
  }

  /** Returns a new instance of the platform's default SecureRandom. */
  public static SecureRandom getDefault() {
    return new SecureRandom();
  }
}
