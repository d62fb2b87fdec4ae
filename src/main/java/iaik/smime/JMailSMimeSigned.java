package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* This class extends the SMimeSigned class and can be used to sign Part(-s) or MimeMessages
* directly.
*/ 
public class JMailSMimeSigned extends SMimeSigned {

  private SMimeBodyPart bodyPart;

  public void writeTo(OutputStream out, int bufferSize) throws IOException {
    // Stores the buffer size before the superclass uses it.
    this.blockSize = bufferSize;
    try {
      // The body part is written only once, so a second call does not write its content again and
      // does not hash it a second time.
      if ((bodyPart != null) && (!bodyPart.isWritten())) {
        bodyPart.writeTo(out);
      }
      super.writeTo(out, bufferSize);
    } catch (Exception ex) {
      // Any failure, including MessagingException, is wrapped as an IOException.
      throw new IOException(ex.toString());
    }
  }
  
  public void writeTo(OutputStream out) throws IOException {
    // Uses 2048 bytes as the default buffer size.
    writeTo(out, 2048);
  }
  
  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTo(out);
      return out.toByteArray();
    } catch (Exception ex) {
      // Only the message of the exception is kept.
      throw new CMSException(ex.getMessage());
    }
  }
  
  void setBodyPart(SMimeBodyPart bodyPart) {
    this.bodyPart = bodyPart;
  }


  /** 
  * Creates a SMimeSigned from a given InputStream for detached content.
  * @param in The InputStream to read from.
  * @param msgDigestAlgorithms The AlgorithmIDs of digest algorithm used for e.g. signing or hashing.
  */
  public JMailSMimeSigned(InputStream in, AlgorithmID[] msgDigestAlgorithms) throws IOException {
    super(in, msgDigestAlgorithms);
  }

  public JMailSMimeSigned(InputStream in, int dummy) {
    super(in, dummy);
  }

  public JMailSMimeSigned(InputStream in) throws IOException {
    super(in);
  }

}
