package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

/**
 * This class handles the content of the S/MIME types application/pkcs7-mime and
 * application/x-pkcs7-mime. Parsing gives a {@link SignedContent}, {@link EncryptedContent}
 * or {@link CompressedContent}, chosen by the smime-type parameter.
 */
public class pkcs7_mime implements DataContentHandler {

  private ActivationDataFlavor dataFlavor =
    new ActivationDataFlavor(CryptoContent.class, "application/pkcs7-mime", "S/MIME content");

  /**
   * Writes a SignedContent, EncryptedContent or CompressedContent to the given stream.
   *
   * @param obj the content object
   * @param mimeType the MIME type of the content
   * @param os the stream to write to
   * @exception IOException if the object is of no supported class or writing fails
   */
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    try {
      if (obj instanceof SignedContent) {
        ((SignedContent) obj).writeTo(os);
      } else if (obj instanceof EncryptedContent) {
        ((EncryptedContent) obj).writeTo(os);
      } else if (obj instanceof CompressedContent) {
        ((CompressedContent) obj).writeTo(os);
      } else if (obj instanceof iaik.smime.ess.ReceiptContent) {
        ((iaik.smime.ess.ReceiptContent) obj).writeTo(os);
      } else {
        throw new MessagingException("This data content handler only can process instances of "
          + "SignedContent, EncryptedContent or CompressedContent!");
      }
    } catch (MessagingException ex) {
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
    if (!dataFlavor.equals(df)) {
      return null;
    }
    return getContent(dataSource);
  }

  /**
   * Parses the data source by its smime-type: enveloped-data gives an EncryptedContent,
   * compressed-data a CompressedContent, anything else (signed-data, certs-only or no
   * smime-type) a SignedContent.
   *
   * @param dataSource the data source
   * @return the content object
   * @exception IOException if parsing fails
   */
  public Object getContent(DataSource dataSource) throws IOException {
    if (dataSource == null) {
      throw new IOException("Cannot get content from null dataSource!");
    }
    String smimeType;
    try {
      smimeType = new ContentType(dataSource.getContentType()).getParameter("smime-type");
    } catch (MessagingException ex) {
      throw new IOException(ex.toString());
    }
    if ("enveloped-data".equalsIgnoreCase(smimeType)) {
      return new EncryptedContent(dataSource);
    }
    if ("compressed-data".equalsIgnoreCase(smimeType)) {
      return new CompressedContent(dataSource);
    }
    if ("signed-receipt".equalsIgnoreCase(smimeType)) {
      return new iaik.smime.ess.ReceiptContent(dataSource);
    }
    return new SignedContent(dataSource);
  }
}
