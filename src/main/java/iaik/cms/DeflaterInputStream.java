package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Utility class to deflate an InputStream, i.e. get a compressed
 * InputStream, just as InflaterInputStream takes a compressed InputStream
 * to get an InputStream containing the uncompressed data.
 *
 * @see java.util.zip.Deflater
 * @see java.util.zip.InflaterInputStream
 * @see java.io.FilterInputStream
 *
 */

class DeflaterInputStream extends FilterInputStream
{
    /**
     * A reusable one-byte buffer lets read() delegate to read(byte[], int, int).
     */
    private byte[ ] oneByte = new byte[1];

    private Deflater deflater = null;

    private byte[ ] buffer = null;

    private static final int BUFFER_SIZE = 1024 * 2;


    /**
     * Skips over and discards n bytes of data from the input stream.
     * Fewer bytes are skipped if the end of the stream is reached first.
     * The actual number of bytes skipped is returned. If n is negative, no
     * bytes are skipped.
     *
     * @param n	the number of bytes to be skipped.
     * @return	the actual number of bytes skipped.
     */
    public long skip (long n) throws IOException
    {
        // Skipping reads and discards deflated output, so n counts compressed bytes, not input
        // bytes.
        byte[ ] buf = new byte[BUFFER_SIZE];
        long rd = 0;
        long cur;
        // For example, n = 5000 is read in chunks of 2048, 2048 and 904 bytes unless the stream
        // ends first.
        for (cur = 0; cur < n; cur += rd) {
            long toRead = (n - cur);

            int readSize = BUFFER_SIZE;
            if (toRead < BUFFER_SIZE)
                readSize = (int)toRead;

            rd = read(buf, 0, readSize);

            // At end of stream the count skipped so far is returned; a negative n skips nothing
            // and returns 0.
            if (rd == -1)
                return cur;
        }
        return cur;
    }



    /**
    * Fill the buffer with more input to deflate.
    *
    * @return 				The number of read bytes.
    */
    private int fill( ) throws IOException
    {
        // Input is handed to the deflater only when bytes were read; a return of 0 or -1 leaves
        // its input unchanged.
        int bread = in.read(buffer,0,buffer.length);
        if (bread > 0) {
            deflater.setInput(buffer,0,bread);
        }
        return bread;
    }

    	/**
    	* Reads data from the underlying input stream, deflates
    	* it internally and puts the compressed bytes into the supplied buffer.
    	*
    	* @param b the byte buffer to read into
    	* @param off the offset the first filled byte will get at in the buffer.
    	* @param len the maximum number of bytes to read
    	*
    	* @return the number of read bytes, or -1 if EOF is reached.
    	*/
    	public int read (byte[] b, int off, int len) throws IOException
    	{
    	    int res = 0;
    	    // A len of 0 or less returns 0 without touching the deflater.
    	    if (len > 0) {
        			// fetch input as long as necessary to fill the requested length
        			while (!deflater.finished()) {
        			    if (deflater.needsInput()) {
        			        int bread = fill();
        			        if (bread == -1) {
        			            // Once the source is exhausted and the deflater has already
        			            // finished, the stream has ended.
        			            if (deflater.finished())
               			         return -1;
        			            // finish() makes the deflater flush its remaining buffered data
        			            // and write the end of the stream; without it deflate would keep
        			            // returning 0 forever.
        			            deflater.finish();// must tell stream to flush buffer and finish
        			        }
        			    }
        	    		    if ((res = deflater.deflate(b, off, len)) != 0) {
        	        	        return res;
        	        	    }
        			}// end while
        			// This is reached only after the deflater has finished and no further output
        			// was produced.
        			return -1;
    	    }// end if
    		return 0;
	    }// end method read(byte[], int, int)


    		/**
       		* Reads one deflated byte and returns it as an integer between 0 and 255.
       		*
       		* @return the read byte or -1
       		*/
        	public int read() throws IOException
        	{
        	    int rd = read(oneByte,0,1);
        	    if ( rd != -1) {
        	        // The mask turns a signed byte such as -1 into 255, so that data bytes can
        	        // never be confused with the end-of-stream marker -1.
        	        rd = (oneByte[0] & 0xFF);
        	     }
        	    return rd;
        	}

        	/**
        	* Creates a new InputStream to deflate the data from the given
        	* InputStream.
        	*
        	* @param in the InputStream.
        	* @param deflater the deflater to use
        	* @param size size of the internal buffer.
        	*/
        	public DeflaterInputStream(InputStream in, Deflater deflater, int size)
        	{
        	    super(in);
        	    this.deflater = deflater;
        	    // A size of zero or less falls back to the 2048-byte default.
        	    if (size > 0) {
        	        buffer = new byte[size];
        	    } else {
        	        buffer = new byte[DeflaterInputStream.BUFFER_SIZE];
        	    }
        	}

        	/**
        	* Creates a new InputStream to deflate the data from the given
        	* InputStream.
        	*
        	* @param in the InputStream.
        	* @param deflater the deflater to use
        	*/
        	public DeflaterInputStream(InputStream in, Deflater deflater)
        	{
        	    this(in, deflater, DeflaterInputStream.BUFFER_SIZE);
        	}


        	/**
        	* Creates a new InputStream to deflate the data from the given
        	* InputStream.
        	*
        	* @param in the InputStream.
        	*/
        	public DeflaterInputStream(InputStream in)
        	{
        	    this(in, new Deflater( ));
        	}

} //end class
