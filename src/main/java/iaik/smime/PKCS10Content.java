package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
* This class represents PKCS#10 encoded CertificateRequests as S/MIME content.
*/
public class PKCS10Content {

  private ContentType contentType;
  private CertificateRequest certRequest;
  private static boolean debug = DebugCMS.getDebugMode() && false;

  /**
  * Writes this PKCS#10 CertificateRequest to the given OutputStream.
  * @param out The OutputStream to write to.
  * @exception IOException on output error.
  */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    // Throws NullPointerException if no CertificateRequest has been set.
    certRequest.writeTo(out);
  }

  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p10");
      // The binary request is sent base64-encoded as an attachment named smime.p10.
      part.setHeader("Content-Transfer-Encoding","base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }


  /**
  * Set the CertificateRequest of this object.
  * @param certRequest The CertificateRequest.
  */
  public void setCertRequest(CertificateRequest certRequest) {
    this.certRequest = certRequest;
  }

  /**
  * Returns the contentType of this object.
  * @return The contentType of this object.
  */
  public String getContentType() {
    return contentType.toString();
  }

  /**
  * Returns the CertificateRequest.
  * @return The CertificateRequest.
  */
  public CertificateRequest getCertRequest() {
    return certRequest;
  }

  /**
  * Creates a S/MIME PKCS#10-Content object from the given DataSource.
  * @param ds The DataSouce.
  * @exception IOException If initializing from the DataSource fails.
  */
  public PKCS10Content(DataSource ds) throws IOException {
    this();
    try (InputStream in = ds.getInputStream()) {
      // A parse failure is turned into an IOException with only the message of the original
      // exception.
      certRequest = new CertificateRequest(in);
    } catch (PKCSParsingException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
  * Creates a new S/MIME PKCS#10-Content object without a content to set.
  * setCertRequest() must be called before writing the content.
  */
  public PKCS10Content() {
    contentType = new ContentType("application",
                                  SMimeParameters.pkcs10ContentType,  null);
    // The name parameter matches the smime.p10 file name set in setHeaders.
    contentType.setParameter("name", "smime.p10");
  }

}
