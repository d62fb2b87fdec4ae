package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.Utils;
import java.security.NoSuchAlgorithmException;
import iaik.utils.InternalErrorException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Handles S/MIME content type: application/pkcs7-mime;
 * smime-type="compressed-data" content
 */

public class CompressedContent extends SMimeContent {
  
  /*
   * Fields
   */
  private SMimeCompressed compressed;


  /**
   * Type of S/MIME compressed content.
   */
  private static final String SMIME_TYPE = "compressed-data";

  /**
   * Reads its own field during static initialisation, when it is still false, so this is always
   * false.
   */
  private static boolean debug = (DebugCMS.getDebugMode() && CompressedContent.debug);


  /*
   * Methods
   */

  /**
   * Write the content of this object to the specified output stream.
   *
   * @param outputStream The OutputStream.
   * @exception IOException Thrown if writing to the stream fails.
   */

  public void writeTo(OutputStream outputStream)
    throws MessagingException, IOException {
    InputStream dataStream = null;
    // Content parsed from a data source is written out exactly as received, without compressing
    // again.
    if (dataSource != null) {
      if ((dataStream = dataSource.getInputStream()) != null) {
	// we use data source, if there is one

	try {
	  Utils.copyStream(dataStream,
			   outputStream,
			   new byte[8192]);
	}
	finally {
	  if (dataStream != null) {
	    try {
	      dataStream.close();
	    }
	    catch (IOException ex) {
	      // ignore    
	    }
	  }
	}
	return;
      }
    }

    if (dataHandler == null || message == null ) {
      throw new java.lang.NullPointerException("Cannot send message! No content data available!");    
    }
    
    if (compressed == null) {
      throw new java.lang.NullPointerException("Cannot compress message! "+
						 "No compression algorithm set!");
    }

    // A MessagePipe thread writes the message into the pipe while this thread compresses from the
    // other end.
    PipedOutputStream output = new PipedOutputStream();
    PipedInputStream pipedIn = new PipedInputStream(output);
    MessagePipe pipe = new MessagePipe(message, output);
    pipe.start();
    try {
      compressed.setInputStream(pipedIn);
      compressed.writeTo(outputStream);
    }
    catch (Exception ex) {
      throw new javax.mail.MessagingException(ex.toString());
    }
    finally {
      if (pipedIn != null) {
	try {
	  pipedIn.close();
	}
	catch (IOException ex) {
	}
      }
      
      if (pipe != null) {
	Throwable ex;
	// Errors from the pipe thread are reported here, and only those already recorded when the pipe
	// is closed.
	if ((ex = pipe.getException()) != null) {
	  throw new javax.mail.MessagingException(ex.toString());
	}
      }
      
    }
    
  }




  /**
   * Write the SMIME headers to the part.
   *
   * @param part A part.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7z");

      part.setHeader("Content-Transfer-Encoding",
		     "base64");
    }
    catch (javax.mail.MessagingException ex) {
      // this should not occur
      throw new InternalErrorException(ex);
    }
  }



  /**
   * Sets compression algorithm.
   *
   * @param algorithm the compression algorithm.
   */
  public void setCompressionAlgorithm(AlgorithmID algorithm) 
    throws NoSuchAlgorithmException 
  {
    if (compressed == null) {
      compressed = new SMimeCompressed();
    }
    compressed.setAlgorithm(algorithm); 

    // Drops the parsed source so writeTo compresses the current message instead of copying old
    // bytes.
    dataSource = null;
  }

  /**
   * Gets S/MIME type 
   *
   * @return S/MIME type
   */
  public String getSMimeType() 
  {
    return SMIME_TYPE;
  }

  /**
   * Get the content of the message.
   *
   * @return The content as DataHandler.
   */

  public DataHandler getDataHandler()
    throws MessagingException {
    // Decompresses and parses the message only once; later calls return the cached handler.
    if ((dataHandler == null) && (compressed != null)) {
      try {
	BufferedInputStream dataStream = 
	  new BufferedInputStream(compressed.getInputStream());
	if (dataStream != null) {


	  // build internet message
	  message = new MimeMessage(null, dataStream);
	  dataHandler = message.getDataHandler();
	}
      }
      catch (NoSuchAlgorithmException ex) {
	throw new javax.mail.MessagingException
	  ("Cannot setup compression engine for content stream decompression: " + ex.toString());
      }
      catch (IOException ex) {
	throw new javax.mail.MessagingException(ex.toString());
      }
    }
    return dataHandler;
  }


  /**
   * Returns input stream with the content of this object.
   *
   * @return The appropriate input stream.
   * @exception IOException Thrown if decoding this object fails.
   */
  public InputStream getContentInputStream() throws IOException
  {
    if (dataHandler == null) {
      try
	{
	  // Without a parsed message, returns the decompressed stream; throws NullPointerException if
	  // no compressor exists.
	  return compressed.getInputStream();
	}
      catch (NoSuchAlgorithmException ex) {
	throw new IOException("Cannot setup compression engine for content stream decompression: " + ex.toString());
      }
    }

    if (message == null) {
      throw new NullPointerException("No message to read!");
    }

    MessagePipe pipe =  null;
    
    try {
      PipedInputStream pipeInput = null;	
      PipedOutputStream output = new PipedOutputStream();
      pipeInput = new PipedInputStream(output);
      pipe = new MessagePipe(message, output);
      pipe.start();
      return pipeInput;
    }
    finally {
      if (pipe != null) {
	// if there was a problem reading the data
	// throw exception here
      
	Throwable ex;
	// Only reports errors the pipe thread has raised before this method returns; later errors are
	// not seen here.
	if ((ex = pipe.getException()) != null) {
	    throw new IOException("Error reading content: " + ex.toString());
	}
      }
    }
  }



/**
   * Returns algorithm used for compression.
   *
   * @return the algorithm id or <code>null</code>,
   * if no compression algorithm is available
   */
  public AlgorithmID getCompressionAlgorithm() {
    AlgorithmID algID = null; 
    if (compressed != null) {
      algID = compressed.getCompressionAlgorithm();
    }
    return algID;
  }



  /**
   * Creates data source with compressed content.
   *
   * @param dataSource the data source.
   * @exception IOException if parsing of the data source failed.
   */
  public CompressedContent(DataSource dataSource) 
    throws IOException {
    this();
    try {
      compressed = new SMimeCompressed(dataSource.getInputStream());
    }
    catch (Exception ex) {
      throw new java.io.IOException("Error parsing compressed content: "+ex.toString());
    }
    // Stored only after parsing succeeds, so a failed parse leaves no data source behind.
    this.dataSource = dataSource;

    // read content type
    try {
      // An unparsable content type is ignored and the default type set by the no-argument
      // constructor stays.
      contentType = new ContentType(dataSource.getContentType());
    }
    catch (Exception ex) {
      // cannot parse  content type, ignore
    }
  
  }


  /**
    Constructs message content from a plain message.
  */
  public CompressedContent(CryptoContent content)
    throws MessagingException 
  {
    this();
    setContent(content, content.getContentType());
  }



  /**
   * Default constructor.
   */
  public CompressedContent() {
    super();
    // Sets the default S/MIME compressed-data content type with file name "smime.p7z".
    super.contentType = new ContentType("application",
					SMimeParameters.pkcs7ContentType,
					null);
    super.contentType.setParameter("smime-type",
				   SMIME_TYPE);

    super.contentType.setParameter("name",
				   "smime.p7z");
  }

}
