// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Vector;

/** Static helpers. */
public final class Util {

  private Util() {
  }

  /** Encodes the data as MIME base64 (lines of 76 characters separated by CRLF). */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  /**
   * Orders the certificates as a chain by issuer and subject names.
   *
   * @param certs the certificates of one chain, in any order
   * @param rootFirst true for root first, false for leaf first
   * @return the ordered chain, or null if the certificates do not form exactly one chain
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
    int n = certs.length;
    X509Certificate leaf = null;
    for (int i = 0; i < n; i++) {
      boolean issuesOther = false;
      for (int j = 0; j < n && !issuesOther; j++) {
        issuesOther = j != i && certs[j].getIssuerX500Principal().equals(certs[i].getSubjectX500Principal());
      }
      if (!issuesOther) {
        if (leaf != null) {
          return null;
        }
        leaf = certs[i];
      }
    }
    if (leaf == null) {
      return null;
    }
    X509Certificate[] chain = new X509Certificate[n];
    boolean[] used = new boolean[n];
    chain[0] = leaf;
    used[Arrays.asList(certs).indexOf(leaf)] = true;
    for (int k = 1; k < n; k++) {
      int next = -1;
      for (int j = 0; j < n && next < 0; j++) {
        if (!used[j] && certs[j].getSubjectX500Principal().equals(chain[k - 1].getIssuerX500Principal())) {
          next = j;
        }
      }
      if (next < 0) {
        return null;
      }
      used[next] = true;
      chain[k] = certs[next];
    }
    if (rootFirst) {
      for (int i = 0; i < n / 2; i++) {
        X509Certificate t = chain[i];
        chain[i] = chain[n - 1 - i];
        chain[n - 1 - i] = t;
      }
    }
    return chain;
  }

  /** Returns a hash code over the array contents. */
  public static int calculateHashCode(byte[] data) {
    return Arrays.hashCode(data);
  }

  /** Returns the output length in bytes of the digest algorithm (0 if the engine does not tell). */
  public static int getDigestLength(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm.getImplementationName()).getDigestLength();
  }

  /** Returns a Vector holding the array's elements. */
  public static Vector getVector(Object[] array) {
    return new Vector(Arrays.asList(array));
  }

  /** Returns a copy of the array with the new length (cut or padded with null). */
  public static Object[] resizeArray(Object[] array, int newLength) {
    return Arrays.copyOf(array, newLength);
  }

  /** Returns the Vector's elements as an Object array. */
  public static Object[] toArray(Vector v) {
    return v.toArray();
  }

  /** Returns the Vector's elements as an array of the given component type. */
  public static Object[] toArray(Vector v, Class componentType) {
    Object[] a = (Object[]) Array.newInstance(componentType, v.size());
    v.copyInto(a);
    return a;
  }

  /** Returns the bytes as hexadecimal digits. */
  public static String toString(byte[] data) {
    return data == null ? "null" : toString(data, 0, data.length);
  }

  /** Returns len bytes from off as hexadecimal digits. */
  public static String toString(byte[] data, int off, int len) {
    return HexFormat.of().formatHex(data, off, off + len);
  }
}
