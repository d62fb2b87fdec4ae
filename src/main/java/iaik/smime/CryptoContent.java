package iaik.smime;

import javax.mail.Part;

/**
* All contents used for S/MIME messages must implement this interface.
*/ 
public interface CryptoContent {
  /**
  * Set Additional headers like Content-Disposition, Content-Type and Content-Transfer
  * Encoding that should be set when sending or signing the part.
  */
  public void setHeaders(Part part);

  /**
  * Returns the SMime type like "signed-data" or "certs-only".
  */ 
  public String getSMimeType();

  /**
  * Returns the contentType like "application/pkcs-mime" or "application/pkcs-signed".
  */ 
  public String getContentType();

}
