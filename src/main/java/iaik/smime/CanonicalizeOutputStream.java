package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
    Canonicalize data to an output stream.

    Write CRLF line delimiters.
*/


public class CanonicalizeOutputStream

  extends FilterOutputStream

{
    

  /**
   * Set once a CR has been written with an LF added after it, so an LF that follows in the input
   * is dropped.
   */
  private boolean skipLf = false;


  private int lastByte;
    

  /**
     Writes <code>len</code> bytes from the specified
     byte array starting at off set <code>off</code> to
     this stream.

     @param buf the data.
     @param off the start off set in the data.
     @param len the number of bytes to write.

     @exception IOException if an I/O error occurs.
   */
  public void write(byte[] buf, int off, int len) 
    throws IOException 
  {        
    // pos marks the start of the bytes not yet written out.
    int pos = 0;
    
    for (int i = 0; i < len; i++) {
      
      int ch = buf[off+i];
      if (ch == '\n') {

	// Drops an LF that arrives first in this call when the previous call already ended with a CR
	// written as CRLF.
	if (i==0 && lastByte == '\n' && skipLf) {
	  // was '\r\n'
	  skipLf = false;
	  pos++;
	    
	}
	else {

	  skipLf = false;

	  if (i>0){
	    lastByte = buf[off+i-1];
	  }

	  // A bare LF gets a CR written before it; e.g. "a\nb" is written as "a\r\nb".
	  if (lastByte != '\r') {
	    // append CR
	    out.write(buf, off+pos, i-pos);
	    out.write('\r');
	    pos = i;
	  }
	}
      }
      else if (ch == '\r') {

	int next = 0;

	skipLf = false;

	out.write(buf, off+pos, i-pos);
	out.write('\r');

	// Records that the CR's line ending is complete, so an LF following within this call is not
	// given a second CR.
	lastByte = '\n';

	if(++i < len) {
	  if (buf[off+i] != '\n') {
	    // append LF
	    out.write('\n');
	    // don't increment counter, if n is consumed
	    i--;
	    next = 1;
	  }
	}
	else {
	  // The CR ends this call's data, so CRLF is written at once and skipLf set to drop a leading
	  // LF next call.
	  out.write('\n');
	  skipLf = true;
	}
	    
	pos=i+next;
      }
    }


    // Writes whatever follows the last line ending.
    out.write(buf, off+pos, len-pos);

    if (pos < len) {
      // bytes after the last line ending: an LF that comes next is a line break of its own
      skipLf = false;
    }
    if (!skipLf && len > 0) {
      lastByte = buf[off+len-1];
    }
  }
    



  /**
     Writes the specific byte to this output stream.

     @param c the <code>byte</code>.

     @exception IOException if an I/O error occurs.
   */
  public void write(int c) 
    throws IOException
  {    
    if (c == '\n') {

      if (skipLf) {
	skipLf = false;
      }
      else if (lastByte != '\r') {

	out.write('\r');
	out.write(c);

	lastByte = c;
      }
    }
    else {
      skipLf = false;


      // A CR is always followed by an LF written here; a matching LF that comes next is then
      // skipped.
      out.write(c);

      if (c == '\r') {
	out.write('\n');

	skipLf = true;
	lastByte = '\n';
      }
      else {
	lastByte = c;
      }
    }
  }



  /**
     Creates new stream.
     
     @param out the output stream to write to.
  */
  public CanonicalizeOutputStream(OutputStream out) {
     
    super(out);
  }
}
