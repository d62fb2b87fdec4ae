// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import javax.crypto.Cipher;

/** Encrypts or decrypts the stream with an initialised cipher (the JDK's cipher stream). */
public class CipherInputStream extends javax.crypto.CipherInputStream {

  /** Wraps the stream, reading it in blocks of the given size. */
  public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) {
    super(new BufferedInputStream(in, bufferSize), cipher);
  }

  /** Wraps the stream. */
  public CipherInputStream(InputStream in, Cipher cipher) {
    super(in, cipher);
  }
}
