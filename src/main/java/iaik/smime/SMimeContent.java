package iaik.smime;

import iaik.DebugCMS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * This class represents s/mime content.
 */
public abstract class SMimeContent implements CryptoContent {

    MimeMessage message;
    CryptoContent cryptoContent;
    DataHandler dataHandler;
    DataSource dataSource;
    ContentHeaders contentHeaders;
    ContentType contentType;

    private static boolean debug = DebugCMS.getDebugMode() && SMimeContent.debug;

    /**
     * Set the message's text content.
     *
     * @param text the text
     */
    public void setText(String text) throws MessagingException {
	setDataHandler(new DataHandler(text, "text/plain"));
    }

    /**
     * This method is called by a Crypto objects to set additional headers
     * before this object is digitally signed and/or encrypted.
     *
     * @param part the part
     */
    public abstract void setHeaders(Part part);

    /**
     * Set the content from a datahandler.
     *
     * @param dh the data handler
     * @param  parseCryptoContent - true to check for crypto content (default is true)
     * @param  doSaveChanges      - true to save all headers to the new content (default is true)
     * @param  doHeaders          - true to apply the stored content headers
     * @param  headers            - Enumeration of Header objects to set (default is null)
     */
    private void applyDataHandler(DataHandler dh, boolean parseCryptoContent, boolean doSaveChanges, boolean doHeaders, Enumeration headers) throws MessagingException {

	// sets the datahandler now as we need it
	dataHandler = dh;

	if (parseCryptoContent) {
	    // check if message is known crypto content
	    cryptoContent = SMimeParameters.getCryptoContent(dh);
	}

 	// Clearing the cached data source forces it to be rebuilt from the new content.
 	this.dataSource = null;

	boolean hasMessage = false;
	// Only a "message/..." content can carry a complete MimeMessage; anything else is wrapped in a
	// new session-less MimeMessage further down.
	if (dataHandler.getContentType().startsWith("message")) {
	    Object content = null;
	    try {
		content = dataHandler.getContent();
		if (content instanceof MimeMessage) {
		    this.message = (MimeMessage) content;
		    hasMessage = true;
		}
	    } catch (IOException ioex) {
		throw new MessagingException(ioex.getMessage());
	    } finally {
		// manually close stream
		if (content != null && content instanceof InputStream) {
		    try {
			((InputStream) content).close();
		    } catch (IOException ioex) {
			// ignore
		    }
		}
	    }
	}

	// When the content was not itself a message, the data handler is wrapped so that header
	// handling below works on one MimeMessage in every case.
	if (!hasMessage) {
	    message = new MimeMessage((javax.mail.Session) null);
	    message.setDataHandler(dataHandler);
	}

	// apply all additional headers
	if (headers != null) {
	    while (headers.hasMoreElements()) {
		Header header = (Header) headers.nextElement();
		message.setHeader(header.getName(), header.getValue());
	    }
	}

	if ((contentHeaders != null) && doHeaders) {
	    // set new headers
	    SMimeUtil.replaceHeaders(message, contentHeaders.getHeaders(), false);
	}

	// Crypto content gets the last word on headers before saveChanges fixes them in place.
	if (cryptoContent != null) {
	    // this crypto content do enable post processing
	    cryptoContent.setHeaders(message);
	}

	if (doSaveChanges) {
	    message.saveChanges();
	}
	// saveChanges adds Message-ID and Mime-Version; a wrapper message is only a body part, so
	// those headers are dropped again afterwards.
	if (!hasMessage) {
	    // the wrapping message carries no own Message-ID and Mime-Version headers
	    message.removeHeader("Message-ID");
	    message.removeHeader("Mime-Version");
	}
    }

    /**
     * Set the content from a datahandler.
     *
     * @param dh the data handler
     */
    public void setDataHandler(DataHandler dh) throws MessagingException {
	applyDataHandler(dh, true, true, true, null);
    }

   /**
     * Set the content transfer encoding.
     *
     * @param enc the transfer encoding
     */
    public void setContentContentTransferEncoding(String enc) {
	if (contentHeaders == null) {
	    contentHeaders = new ContentHeaders();
	}
	// The transfer encoding is pushed into the message and any cached data source is cleared only
	// when the stored headers report a change.
	if (contentHeaders.setTransferEncoding(enc)) {
	    dataSource = null;

	    if (message != null) {
		try {
		    message.setHeader("Content-Transfer-Encoding", enc);
		    message.saveChanges();
		} catch (MessagingException e) {
		    throw new SMimeRuntimeException("Error setting header: " + e.toString(), e);
		}
	    }
	}
    }

    /**
     * Set the content headers.
     *
     * @param headers the content headers
     */
    public void setContentContentHeaders(Header[] headers) {
	if (contentHeaders == null) {
	    contentHeaders = new ContentHeaders();
	}
	// Same rule as for the transfer encoding: the message is touched only when the stored content
	// headers actually changed.
	if (contentHeaders.setHeaders(headers)) {
	    dataSource = null;

	    InternetHeaders iHeaders = contentHeaders.getHeaders();

	    if ((iHeaders != null) && (message != null)) {
		try {
		    // set new headers
		    SMimeUtil.replaceHeaders(message, iHeaders, true);
		}  catch (MessagingException e) {
		    throw new SMimeRuntimeException("Error setting header: "+e.toString(),e);
		}
	    }
	}
    }

    /**
     * Set the message content.
     *
     * @param content the message content
     */
    public void setContent(Multipart content) throws MessagingException {
	// A signed multipart is remembered as crypto content directly, so applyDataHandler is told not
	// to parse for crypto content again.
	if (content instanceof SignedContent) {
	    cryptoContent = (SignedContent) content;
	} else {
	    cryptoContent = null;
	}
	applyDataHandler(new DataHandler(content, content.getContentType()), false, true, true, null);
    }

    /**
     * Set the message content.
     *
     * @param content the content
     * @param type the content mime type
     */
    public void setContent(Object content, String type) throws MessagingException {
	boolean isReady = false;

	// parts that are neither "message" nor "multipart" are taken over with their headers
	if (content instanceof Part) {
	    try {
		Part part = (Part) content;
		DataHandler dh = part.getDataHandler();
		if (dh != null) {
		    String ct = dh.getContentType();
		    if (!ct.startsWith("message") &&
			!ct.startsWith("multipart")) {
			applyDataHandler(dh, true, true, true, part.getAllHeaders());
			isReady = true;
		    }
		}
	    } catch (Exception ex) {
		// ignore
	    }
	}

	// Messages, multiparts, non-Part objects, and Parts whose handling failed all end up here as
	// plain objects of the given type.
	if (!isReady) {
	    if (content instanceof CryptoContent) {
		cryptoContent = (CryptoContent) content;
	    } else {
		cryptoContent = null;
	    }
	    applyDataHandler(new DataHandler(content, type), false, true, true, null);
	}
    }

    /**
     * Get the S/MIME type.
     *
     * @return the smime type
     */
    public abstract String getSMimeType();

    /**
     * Get the input stream.
     *
     * @return the input stream
     */
    public InputStream getInputStream() throws MessagingException, IOException {
	InputStream is = null;
	// getDataHandler is expected to fill the dataHandler field as a side effect; if it does not,
	// null is returned instead of throwing.
	if (dataHandler == null) {
	    getDataHandler();
	}
	if (dataHandler != null) {
	    is = dataHandler.getInputStream();
	}
	return is;
    }

    /**
     * Get the data handler.
     *
     * @return the data handler
     */
    public abstract DataHandler getDataHandler() throws MessagingException;

    /**
     * Get the content type.
     *
     * @return the content type
     */
    public String getContentType() {
	// Throws NullPointerException while contentType has not been set.
	return contentType.toString();
    }

    /**
     * Get the content.
     *
     * @return the content
     */
    public Object getContent() throws MessagingException, IOException {
	Object content = null;
	// Same lazy filling of dataHandler as in getInputStream; null is returned when no handler is
	// available.
	if (dataHandler == null) {
	    getDataHandler();
	}
	if (dataHandler != null) {
	    content = dataHandler.getContent();
	}
	return content;
    }

    /**
     * Protected constructor.
     */
    protected SMimeContent() {
    }
}
