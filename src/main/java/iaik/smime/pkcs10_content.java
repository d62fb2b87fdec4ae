/*
 * Serves the application/pkcs10 MIME type for JavaBeans Activation: getContent parses a data
 * source into a new PKCS10Content, writeTo streams one back out through PKCS10Content.writeTo, and
 * one String-based flavor is advertised.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
* This class handles the content of the S/MIME PKCS#10 Mime-Type.
*/

public class pkcs10_content implements DataContentHandler
{

  /**
   * Cached String class, filled lazily by the dataFlavor initializer below.
   */
  static Class stringClass;
  private ActivationDataFlavor dataFlavor =
    new ActivationDataFlavor(
      stringClass != null ? stringClass :
        (stringClass = classForName("java.lang.String")),
      "application/pkcs10", "PKCS10 CertificateRequest");

  static Class classForName(String c)
  {
    try
    {
      return Class.forName(c);
    }
    catch (ClassNotFoundException ex)
    {
      // Rethrown unchecked so it can run inside a field initializer.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


public void writeTo(Object obj, String mimeType, OutputStream outputStream) throws
  IOException {
  try {
    // Any other type fails here; the MessagingException is caught below and rethrown as
    // IOException, the only checked exception this method declares.
    if (!(obj instanceof PKCS10Content))
      throw new MessagingException("This data content handler only can process instances of PKCS10Content!");
    ((PKCS10Content) obj).writeTo(outputStream);
  }
  catch (MessagingException ex) {
    throw new IOException(ex.toString());
  }
}

public DataFlavor[] getTransferDataFlavors() {
  return new DataFlavor[] {
      dataFlavor};
}

public Object getTransferData(DataFlavor df, DataSource dataSource) throws
    IOException {
  // Only the one advertised flavor yields content; others get null.
  if (!dataFlavor.equals(df))
    return null;
  return getContent(dataSource);
}

public Object getContent(DataSource dataSource) throws IOException {
  if (dataSource == null)
    throw new IOException("Cannot get content form null dataSource!");
  return new PKCS10Content(dataSource);
}
}
