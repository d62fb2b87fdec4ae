package iaik.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
* The internal class for decryption of EnvelopedData. Sub-classes the MimeMessage
* internal class and always returns Content-Type information for a S/MIME signed
* message.
*/
class EncryptedContent$EncryptedMimeMessage extends MimeMessage {

    private final EncryptedContent encryptedContent;

    public String getContentType() throws MessagingException {
      // Any Content-Type other than the two pkcs7-mime values is returned unchanged.
      String contentType = getHeader("Content-Type", null);
      if ((contentType != null) &&
          (!contentType.equals("application/x-pkcs7-mime")) &&
          (!contentType.equals("application/pkcs7-mime"))) {
        return contentType;
      }
      if (contentType != null && contentType.equals("application/pkcs7-mime")) {
        // The standard pkcs7-mime type maps to pkcs7-signature; the x- form, and a missing header,
        // map to x-pkcs7-signature.
        return "application/pkcs7-signature";
      }
      return "application/x-pkcs7-signature";
    }

    public EncryptedContent$EncryptedMimeMessage(EncryptedContent content, Session s, InputStream is)
        throws MessagingException {
      super(s, is); 
      encryptedContent = content;
    }
}
