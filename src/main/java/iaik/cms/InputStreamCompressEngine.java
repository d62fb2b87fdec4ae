package iaik.cms;

import java.io.InputStream;

/**
 * Interface of an engine that compresses or decompresses data while it is read from a stream.
 */
public interface InputStreamCompressEngine {

  /**
   * Gets the stream supplying the compressed or decompressed data.
   *
   * @return the InputStream
   */
  InputStream getInputStream();

}
