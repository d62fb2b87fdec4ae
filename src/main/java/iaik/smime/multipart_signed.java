package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * This class handles the content of the type multipart/signed: parsing gives a
 * {@link SignedContent}; writing writes the multipart (a SignedContent or any MimeMultipart).
 */
public class multipart_signed implements DataContentHandler {

  /**
   * This is the single flavor. getTransferData compares against it with equals.
   */
  private ActivationDataFlavor dataFlavor =
    new ActivationDataFlavor(SignedContent.class, "multipart/signed", "S/MIME signed multipart");

  /**
   * Writes a multipart to the given stream.
   *
   * @param obj the multipart
   * @param mimeType the MIME type of the content
   * @param os the stream to write to
   * @exception IOException if the object is no MimeMultipart or writing fails
   */
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    try {
      // Throwing here sends a wrong type through the same IOException conversion as a writing
      // failure.
      if (!(obj instanceof MimeMultipart)) {
        throw new MessagingException("This data content handler only can process instances of MimeMultipart!");
      }
      ((MimeMultipart) obj).writeTo(os);
    } catch (MessagingException ex) {
      // Only the text of the MessagingException is kept; the exception itself is not attached.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns the data flavor of this handler.
   *
   * @return the flavors
   */
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { dataFlavor };
  }

  /**
   * Returns the content for the flavor of this handler.
   *
   * @param df the flavor
   * @param dataSource the data source
   * @return the content, or null for any other flavor
   * @exception IOException if parsing fails
   */
  public Object getTransferData(DataFlavor df, DataSource dataSource) throws IOException {
    // Any other flavor gives null rather than an exception.
    if (!dataFlavor.equals(df)) {
      return null;
    }
    return getContent(dataSource);
  }

  /**
   * Parses the data source as SignedContent.
   *
   * @param dataSource the data source
   * @return the SignedContent
   * @exception IOException if parsing fails
   */
  public Object getContent(DataSource dataSource) throws IOException {
    if (dataSource == null) {
      throw new IOException("Cannot get content from null dataSource!");
    }
    // Each call builds a new SignedContent from the data source. Parsing happens in its
    // constructor.
    return new SignedContent(dataSource);
  }
}
