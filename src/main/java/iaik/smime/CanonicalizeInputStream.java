package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
    Canonicalize data from an input stream.

    </P> * Make sure all line delimiters are CRLF.
    </P> * Line delimiters of binary encoded parts are kept.
    </P>
*/


public class CanonicalizeInputStream

  extends FilterInputStream

{
    

  /**
     The line delimiter bytes.
  */
  private final static byte[] CRLF = { (byte)'\r', (byte)'\n' };


  /**
     Flag, if the first line is read.
  */
  private boolean firstLine = true;

  /**
     Flag, if end delimiter is already reached.
  */
  private boolean ended;


  /**
     The boundary delimiter string.
  */
  private String partBoundary;

  /**
     The end boundary delimiter string.
  */
  private String endBoundary;
  

  /**
     Flag, if we have to use CRLF as the delimiter.

     False, if we have to use the lines own delimiter.
  */
  private boolean useCrlf = true;


  /**
     Flag, if we are reading binary data.
  */
  private boolean binary = false;


  /**
     The delimiter to be appended for the next line.
  */
  private byte[] delimiter;


  /**
     Array used in read() method for reading only one byte.
  */
  private byte[] singleByte;



  /**
     The buffer to hold canonicalized bytes.
  */
  private byte[] buffer = new byte[1024];


  /**
     Number of bytes in cache ready to be read.
  */
  private int count;


  /**
     Position of first byte to be read.
  */
  private int pos;

  

  /**
     Reads up to <CODE>b.length</CODE> bytes of data 
     from this stream into an array of bytes.

     @param b the buffer into which the data is read.

     @return the number of bytes read. Returns <CODE>-1</CODE>
     if the end of the stream has been reached.

     @exception IOException if an I/O error occurs.
   */
  public int read(byte[] buf, int off, int len) 
    throws IOException 
  {    
    // An empty first line adds no bytes, so the next line is read at once.
    while ((count <= 0)) {
      // we have to reload the buffer

      if (ended) {
	return -1;
      }

      
      // Requires the wrapped stream to be a LineInputStream; the cast fails for any other stream.
      String line = ((LineInputStream)in).readLine();

      // End of input or the end boundary finishes the stream; later reads return -1 at once.
      if ((line == null) || line.equals(endBoundary)) {
	ended = true;
	binary = false;
	useCrlf = true;
	return -1;
      }
      
      if (partBoundary != null && !binary && line.startsWith(partBoundary)) {
	// reset flags as we may start a new part
	useCrlf = true;
      }

      // Lower-cased so header names and values match regardless of case.
      String lowerLine = line.toLowerCase();

      // A boundary parameter on any line replaces the boundary used to detect part starts.
      if (lowerLine.indexOf("boundary=") != -1) {
	partBoundary = extractBoundary(line);
      }
      else {
	if (lowerLine.indexOf("content-transfer-encoding") != -1) {
	  if (lowerLine.indexOf("binary") != -1) {
	    // binary encoding, delimiters must not be altered
	    binary = true;
	  }
	  else {
	    // any other encoding uses CRLF as the delimiter
	    binary = false;
	    useCrlf = true;
	  }
	}
      }
      

      // The delimiter is written before each line except the first, so the line that hits the end
      // boundary gets none.
      if (!firstLine) {
	append(delimiter);
      } 

      
      firstLine = false;

      // Appends the raw bytes of the line, without its delimiter.
      append(((LineInputStream)in).getBuffer());

      if (useCrlf) {
	delimiter = CRLF;
      }
      else {
	// Binary parts keep each line's own delimiter so their bytes stay unchanged.
	delimiter = ((LineInputStream)in).getLineDelimiter();
      }

      // The empty line ends the headers of a binary part; from here on, original delimiters are
      // kept.
      if (binary && (line.length() == 0)) {
	// after an empty line, we may now check the flag to use crlf as the delimiter
	binary = false;
	useCrlf = false;
      }

    }

    
    // read bytes from buffer
    
    int readCount = (count > len)? len : count;


    System.arraycopy(buffer, pos, buf, off, readCount);

    
    count -= readCount;
    pos += readCount;

    return readCount;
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
    // Locks on the one-byte array so concurrent read calls do not overwrite each other's byte.
    synchronized(singleByte) {
      int result = read(singleByte, 0, 1);
      if (result >= 0) {
	// Masks to 0..255 so a 0xFF byte is not mistaken for end of stream.
	return singleByte[0] & 0xFF;
      }
    }
    return -1;
  }



  /**
     Extracts the boundary delimiter string from the Content-Type header.
  */
  private String extractBoundary(String line) 
  {
    // Takes what follows "boundary=" (9 characters, in any case) up to the closing quote, or up
    // to the next ';' if it is not quoted.
    String extractedBoundary = line.substring(line.toLowerCase().indexOf("boundary=") + 9).trim();
   
    if (extractedBoundary.startsWith("\"") && extractedBoundary.indexOf('"', 1) > 0) {
      // ingore quotes
      return "--" + extractedBoundary.substring(1, extractedBoundary.indexOf('"', 1));
    }
    else {
      // Returns the boundary with "--" prepended so it matches the delimiter lines.
      int end = extractedBoundary.indexOf(';');
      return "--" + ((end < 0) ? extractedBoundary : extractedBoundary.substring(0, end).trim());
    }
  }



  /**
      Appends the given data to the buffer.
  */
  private void append(byte[] data) {
    if (count == 0) {
      // some bytes may be consumed 
      pos = 0;
    }

    final int dataLen = data.length;

    // Grows to twice (old length + new data), e.g. 1024 + 100 gives 2248 bytes, so growing is
    // rare.
    if (pos+count+dataLen > buffer.length) {
      // grow buffer
      
      byte[] newBuffer = new byte[(buffer.length+dataLen)*2];
      // Copies only the unread bytes and keeps them at the same offset pos.
      System.arraycopy(buffer, pos, newBuffer, pos, count);
      buffer = newBuffer;
    }

    System.arraycopy(data, 0, buffer, pos+count, dataLen);
    count += dataLen;
  }



  /**
     Creates new stream.
     
     @param in the input stream to be filtered.
     @param boundary the end boundary marker.
  */
  public CanonicalizeInputStream(LineInputStream in, String boundary) 
  {
    super(in);
    endBoundary = "--"+boundary;
    delimiter = CRLF;
    singleByte = new byte[1];
  }
}
