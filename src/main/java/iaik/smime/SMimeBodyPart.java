package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
* A MimeBodyPart that canonicalizes its content when written and can compute the
* message digests of its content for S/MIME signing.
*/
public class SMimeBodyPart extends MimeBodyPart {
  private boolean written;
  private boolean checkForSMimeParts;
  private Canonicalizer canonicalizer;
  private boolean canonicalize = true;
  private JMailSMimeSigned signed;
  
  
  private static boolean debug = DebugCMS.getDebugMode() && false;

  /**
  * Writes the body part to the given OutputStream.
  * @param out The OutputStream to write to.
  * @exception MessagingException On error reading from internal 
  * datasources.
  * @exception IOException On I/O error.
  */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    // Set before writing, so a part is marked written even if writing fails.
    written = true;
    if (!canonicalize) {
      super.writeTo(out);
      return;
    } else {
      if (canonicalizer == null) {
        // Falls back to the globally configured canonicalizer only when none was set on this part.
        canonicalizer = SMimeParameters.getCanonicalizer();
      }
      
      String contentType =  getContentType();
      
      try {
        // Without a signed object the part is only canonicalized and not hashed.
        if (signed == null) {
          String encoding = getEncoding();
          out = canonicalizer.canonicalizeOutputStream(new BufferedOutputStream(out), contentType, encoding);
          super.writeTo(out);
          return;
        }
        
        // chain one hash engine per digest algorithm so the content is hashed while written
        AlgorithmID[] ids = signed.getDigestAlgorithms();
        OutputStreamHashEngine[] hashEngines = new OutputStreamHashEngine[ids.length];
        SecurityProvider provider = SecurityProvider.getSecurityProvider();
        
        // Each hash engine wraps the previous stream, so every digest algorithm sees the same
        // bytes in one pass; for two algorithms the data goes through both engines before reaching
        // out.
        for (int i = 0; i < ids.length; i++) {
          hashEngines[i] = provider.getOutputStreamHashEngine(ids[i], new BufferedOutputStream(out));
          out = hashEngines[i].getOutputStream();
        }
        
        // Multipart content is hashed unchanged because its own parts handle canonicalization.
        if ((contentType != null) && (contentType.startsWith("multipart"))) {
          super.writeTo(out);
        } else {
          String encoding = getEncoding();
          out = canonicalizer.canonicalizeOutputStream(out, contentType, encoding);
          super.writeTo(out);
        }
        // Old signatures are cleared before the freshly computed digests are stored, so stale
        // signatures are not kept for the new content.
        for (int i = 0; i < hashEngines.length; i++) {
          signed.clearSignatures(false, true);
          signed.setMessageDigest(ids[i], hashEngines[i].getHash());
        }
      } catch (NoSuchAlgorithmException ex) {
        // A digest algorithm taken from the signed object that cannot be provided is treated as an
        // internal error.
        throw new InternalErrorException(ex);
      }
    }
  }


  /**
  * Set a new DataHandler for this MimeBodyPart.
  * @param dataHandler The DataHandler of the contents.
  * @exception MessagingException If the content cannot be accessed or a plain
  * MimeMultipart is used where an SMimeMultipart is required.
  */
  public void setDataHandler(DataHandler dataHandler) throws MessagingException {
    // When checking is on, a plain MimeMultipart is rejected for multipart content because its
    // parts would not be canonicalized.
    if (checkForSMimeParts) {
      String s = getContentType();
      if ((s != null) && (s.startsWith("multipart"))) {
         Object content = null;
         try {
           content = dataHandler.getContent();
         } catch (java.io.IOException ex) {
           throw new MessagingException("Error accessing content of DataHandler: " + ex.toString());
         }
         if ((content instanceof MimeMultipart) &&
              (!(content instanceof SignedContent)) &&
              (!(content instanceof SMimeMultipart))) {
           throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
         }
      }
    }
    
    super.setDataHandler(dataHandler);
    
  }
  
  void setCanonicalizer(Canonicalizer canonicalizer) {
    this.canonicalizer = canonicalizer;
  }
  
  boolean isWritten() {
    return written;
  }

  public void checkForSMimeParts(boolean checkForSMimeParts) {
    this.checkForSMimeParts = checkForSMimeParts;
  }
  
  public SMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
    super(headers, content);
    written = false;
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }

  /**
  * This constructor is internal. It creates a body part for the given DataHandler
  * whose message digests are set into the given signed object when written.
  * @param dh The DataHandler of the content.
  * @param signed The signed object receiving the message digests.
  */
  SMimeBodyPart(DataHandler dh, JMailSMimeSigned signed) {
    this.written = false;
    this.signed = signed;
    // The DataHandler is set directly on the field, so the SMimeMultipart check in setDataHandler
    // is skipped.
    super.dh = dh;
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }

  /**
  * This constructor only initializes default settings.
  */
  public SMimeBodyPart() {
    this.written = false;
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }

}
