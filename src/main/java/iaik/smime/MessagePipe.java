package iaik.smime;

import java.io.OutputStream;

import javax.mail.Part;

/**
* This class starts a thread for writing messages/contents to the given OutputStream.
* Used internally for S/MIME messages.
*/
 class MessagePipe extends Thread {
   
  private static final boolean debug = false;

  Part part;
  OutputStream out;
  Exception ex;
  
  public void run() {
    try {
      // Errors are stored for getException rather than thrown, because they cannot cross the
      // thread boundary.
      part.writeTo(out);
    } catch (Exception ex) {
      this.ex = ex;
    } finally {
      // The pipe is always closed, even after a failure, so the reader sees end of stream instead
      // of blocking.
      try {
        out.flush();
        out.close();
      } catch (Exception ex2) {
      }
    }
  }


  public Exception getException() {
    return ex;
  }

  
  public MessagePipe(Part part, OutputStream out) {
    super("MessagePipe");
    this.part = part;
    this.out = out;
  }

}
