package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
   Base64 decoding stream up to next boundary marker.
*/


public class BoundaryBase64InputStream
  extends Base64InputStream
{


  /**
     The boundary marker string.
  */
  private String boundaryMarker;

  private StringBuffer buffer;

  private boolean boundaryRead;


  /**
     Reads up to <CODE>buffer.length</CODE> bytes of data 
     from this stream into an array of bytes.

     @param buffer the buffer into which the data is read.

     @return the number of bytes read. Returns <CODE>-1</CODE>
     if the end of the stream has been reached.

     @exception IOException if an I/O error occurs.
  */
  public int read(byte[] buf, int off, int len) 
    throws IOException 
  {
    return super.read(buf, off, len);
  }



  /**
     Reads the next byte of data from this stream.

     @return  the next byte of data, or <code>-1</code> if the end of the
     stream is reached.

     @exception IOException if an I/O error occurs.
   */
  public int read()
    throws IOException 
  {    
    return super.read();
  }



  /**
     Notification of a new chunk of decoded data.

     Can be overridden for example for digest generation.
  */
  protected void notify(byte[] buf) throws IOException {

    
    // Characters are copied into buffer from the first '-' onward; earlier bytes of the chunk are
    // skipped.
    boolean end = true;    
    buffer.setLength(0);

    for(int i=0; i< buf.length; i++){
      int ch = (buf[i] & 0xFF);
      
      if (end) {

	if (ch == '-') {
	  buffer.append((char)ch);
	  end = false;
	}
      }
      else {
	buffer.append((char)ch);
      }
    }

    // Consumes the rest of the boundary line from the underlying stream, up to a CR, LF or end of
    // stream.
    while(true) {
      int ch = in.read();
      buffer.append((char)ch);
      
      if ((ch == '\n') || (ch == '\r') || ch == -1){
	break;
      }
    }

    // Once set, available reports the underlying stream directly and no longer looks for a
    // boundary.
    boundaryRead = true;
            
  }



  /**
     Returns an estimated number of bytes that can be read
     from the stream.

     @return the estimated number of bytes that can be read from the stream.

     @exception IOException if an I/O error occurs.
   */
  public int available() 
    throws IOException
  {
    if (boundaryRead) {
      return in.available();
    }
    // Reads ahead to look for a boundary, then resets so the decoder still sees the bytes; the
    // mark limit of 80 bytes bounds that read-ahead.
    in.mark(80);

    int x;
    do {
      x = in.read();
    } while((x == '\n') || (x == '\r'));

    // A '-' after line breaks is taken as the start of the boundary line.
    if (x == '-') {
      // boundary reached, skip the rest of the boundary line
      while(true) {
	int ch = in.read();
	if (ch == (int)'\n' || ch == -1){
	  break;
	} 
      }

      int result = in.available();
      
      // Clears the mark, since the boundary bytes stay consumed.
      in.mark(-1);

      boundaryRead = true;
      return result;
    }
            
    in.reset();

    return in.available();
            
  }





  /**
     Constructor.

     @param in the input stream.
     @param boundary the boundary delimiter string.
  */
  public BoundaryBase64InputStream(InputStream in, String boundary) 
    throws IOException 
  {
    // Wraps the input in a BufferedInputStream, which supports the mark and reset used by
    // available.
    super(new BufferedInputStream(in, 100), true);
    // Gives '-' its own code in the decoding table.
    super.decoding[(int)'-'] = -3;
    buffer = new StringBuffer();
    boundaryRead = false;

    boundary = SMimeUtil.trimTrailingWhitespace(boundary);
        
    // Boundary lines in the body are the declared boundary with a leading "--".
    this.boundaryMarker = "--" + boundary;
  }


}
