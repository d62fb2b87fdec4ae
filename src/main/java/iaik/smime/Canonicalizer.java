package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* This interface can be implemented to canonicalize a Part for signing or verifying.
*/ 
public interface Canonicalizer {
  /**
  * Returns a OutputStream that canonicalizes its input to the wrapped OutputStream.
  * @param out The OutputStream to be wrapped.
  * @param contentType The contentType given in the header of the Mime Part that should
  * be canonicalized. May be null if not set.
  * @param encoding The current content-transfer-encoding. May be null if not set.
  * Beware that this may not be a supported encoding, in this case the implementation of
  * this interface has to return appropriate streams for decoding.
  * @exception IOException on error.
  */ 
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding)
      throws IOException;

  /**
  * Returns a InputStream that canonicalizes its output from the to be wrapped InputStream.
  * @param in The InputStream to wrap.
  * @param contentType The contentType given in the header of the Mime Part that should
  * be canonicalized.
  * @exception IOException on error.
  */ 
  public InputStream canonicalizeInputStream(LineInputStream in, String contentType)
        throws IOException;

}
