package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import java.security.NoSuchAlgorithmException;
import iaik.smime.EncryptedContent;

import javax.mail.MessagingException;

/**
 * ESS layer representing an enveloped (encrypted) content.
 *
 */
public class EnvelopedESSLayer extends ESSLayer {

  /**
   * Indicates whether this ESSLayer has been decrypted.
   */
  private boolean decrypted;

  /**
   * Marks whether this Layer was decrypted.
   * @param decrypted marks whether this ESSLayer has been decrypted
   */
  void setDecrypted(boolean decrypted) {
    // Package-private, so only classes in this package can change the flag. It defaults to false.
    this.decrypted = decrypted;
  }

  /**
   * Tells whether this Layer was decrypted.
   * @return marks whether this ESSLayer has been decrypted
   */
  public boolean isDecrypted() {
    return decrypted;
  }

  /**
   * Expands this EnvelopedESSLayer. Expanding envelopedData objects includes
   * encrypting the mail to further recipients listed in recipients.
   *
   * @param originatorInfo the originator info to be set in the expanded
   * layer
   * @param recipients the list of recipients of the expanded layer
   * @param encryptionAlgorithm the encryption algorithm to use for the
   * expanded layer
   * @param keySize the size of the key to be used with the encryption
   * algorithm
   * @return the expanded envelopedData object
   * @throws NoSuchAlgorithmException if the encryption algorithm is not
   * supported
   * @throws MessagingException if the content to be expanded cannot be
   * accessed
   */
   public EncryptedContent expand(OriginatorInfo originatorInfo,
          RecipientInfo[] recipients, AlgorithmID encryptionAlgorithm,
          int keySize) throws NoSuchAlgorithmException, MessagingException {

	  // The argument checks run before any content is built, so bad input never leaves a partly
	  // configured object. An empty list is reported as NullPointerException, like a null one.
	  if ((recipients == null) || (recipients.length == 0)) {
		  throw new NullPointerException("Cannot expand enveloped layer. "
			  	  + "Recipient list is empty.");
	  }
	  if (encryptionAlgorithm == null) {
		  throw new NullPointerException("Cannot expand enveloped layer. "
			  + "No content encryption algorithm specified.");
	  }
	  EncryptedContent expandedContent = new EncryptedContent();
	  expandedContent.setOriginatorInfo(originatorInfo);
	  try {
        // The new layer reuses the data handler of the content held by this layer. Any failure is
        // rethrown as MessagingException carrying only the message text.
        expandedContent.setDataHandler(((EncryptedContent) content).getDataHandler());
      }
      catch (Exception e) {
    	throw new MessagingException("Error accessing content to be expanded: " + e.getMessage());
      }
      // Only the recipients passed in are set on the new content. Recipients of this layer are not
      // carried over.
      expandedContent.setRecipients(recipients);
	  expandedContent.setEncryptionAlgorithm(encryptionAlgorithm, keySize);

	    return expandedContent;
  }

  /**
   * Creates a new EnvelopedESSLayer.
   */
  public EnvelopedESSLayer(EncryptedContent encryptedContent) {
    super(encryptedContent, ENVELOPED_DATA);
  }
}
