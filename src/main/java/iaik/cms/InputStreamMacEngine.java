package iaik.cms;

import java.io.InputStream;

/**
 * Interface of an engine that calculates a MAC over the content while it is read from a stream.
 */
public interface InputStreamMacEngine {

  /**
   * Returns the MAC over the content read so far.
   *
   * @return the MAC value
   */
  byte[] getMac();

  /**
   * Gets an input stream that feeds the content into the MAC while it is read.
   *
   * @return the InputStream
   */
  InputStream getInputStream();

}
