package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * This class handles the content of the S/MIME types application/pkcs7-signature and
 * application/x-pkcs7-signature, the signature part of a multipart/signed message.
 * It writes the {@link SMimeSigned} object of the signature part; parsing gives the
 * (transfer decoded) signature bytes as InputStream, since a detached signature is
 * verified through the {@link SignedContent} of the whole multipart/signed.
 */
public class pkcs7_signature implements DataContentHandler {

  private ActivationDataFlavor dataFlavor =
    new ActivationDataFlavor(InputStream.class, "application/pkcs7-signature", "S/MIME signature");

  /**
   * Writes an SMimeSigned object to the given stream.
   *
   * @param obj the signature object
   * @param mimeType the MIME type of the content
   * @param os the stream to write to
   * @exception IOException if the object is no SMimeSigned or writing fails
   */
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (!(obj instanceof SMimeSigned)) {
      throw new IOException("This data content handler only can process instances of SMimeSigned!");
    }
    ((SMimeSigned) obj).writeTo(os);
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
   * @exception IOException if reading fails
   */
  public Object getTransferData(DataFlavor df, DataSource dataSource) throws IOException {
    if (!dataFlavor.equals(df)) {
      return null;
    }
    return getContent(dataSource);
  }

  /**
   * Returns the signature bytes.
   *
   * @param dataSource the data source
   * @return an InputStream over the signature
   * @exception IOException if reading fails
   */
  public Object getContent(DataSource dataSource) throws IOException {
    if (dataSource == null) {
      throw new IOException("Cannot get content from null dataSource!");
    }
    return dataSource.getInputStream();
  }
}
