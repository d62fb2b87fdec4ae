package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
* This class is the default canonicalizer used for S/MIME. 
*/ 
public class DefaultCanonicalizer implements Canonicalizer {
  /**
   * Returns the stream unwrapped when the encoding contains "binary", so binary content is written
   * as is; a null encoding or any other value gets a CanonicalizeOutputStream.
   */
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding) {
    if ((encoding != null) && (encoding.indexOf("binary") != -1)) {
      return out;
    }
    return new CanonicalizeOutputStream(out);
  }
  /**
  * Returns a InputStream that canonicalizes its output from the to be wrapped InputStream.
  * @param in The InputStream to wrap.
  * @param contentType The contentType given in the header of the Mime Part that should
  * be canonicalized.
  */ 
  public InputStream canonicalizeInputStream(LineInputStream in, String contentType) {
    // The content type is passed on as given and may be null.
    return new CanonicalizeInputStream(in, contentType);
  }
}
