package iaik.cms;

import java.io.InputStream;

/**
 * Interface of a CipherEngine that en- or decrypts data while it is read from a stream.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Returns a stream that en- or decrypts (as initialized) the data read from the given stream.
   *
   * @param in the stream supplying the data to be processed
   * @param bufferSize the size of the internal buffer; zero or less for the default size
   * @return the stream supplying the en- or decrypted data
   */
  InputStream cipher(InputStream in, int bufferSize);

}
