package iaik.cms;

import java.io.OutputStream;

/**
 * Interface defining a HashEngine for implementations supporting output streams.
 * In this case, the content to digest can be written to the Outputstream retrieved
 * by <code>getOutputStream</code> instead of using the <code>update</code>  methods.
 */
public interface OutputStreamHashEngine extends HashEngine {
  
  /**
   * Get an output stream that can be used to write the content to digest to.
   * @return the OutputStream.
   */
  OutputStream getOutputStream();

}
