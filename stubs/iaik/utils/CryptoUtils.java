// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.security.MessageDigest;
import java.util.Arrays;

/** Static helpers on byte blocks. */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** Compares two arrays in constant time; true if both are equal (or both null). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return MessageDigest.isEqual(a, b);
  }

  /** Compares len bytes of a from aOff with len bytes of b from bOff. */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
  }

  /** Writes the xor of len bytes of a (from aOff) and b (from bOff) to out from outOff. */
  public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
    for (int i = 0; i < len; i++) {
      out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
    }
  }

  /** Overwrites the array with zeros. */
  public static void zeroBlock(byte[] block) {
    Arrays.fill(block, (byte) 0);
  }
}
