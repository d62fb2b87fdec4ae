package iaik.cms;

import java.io.InputStream;

/**
 * Interface defining a HashEngine for implementations supporting input streams.
 * The content is hashed while it is read from the stream returned by
 * <code>getInputStream</code>.
 */
public interface InputStreamHashEngine extends HashEngine {

  /**
   * Gets an input stream that hashes the content while it is read.
   *
   * @return the InputStream
   */
  InputStream getInputStream();

}
