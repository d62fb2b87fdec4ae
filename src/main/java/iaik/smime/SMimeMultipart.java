package iaik.smime;

import iaik.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart customized for SMIME objects.
 *
 */
public class SMimeMultipart extends MimeMultipart {

  /**
   * Flag indicating whether to check for SMime body parts.
   */
  private boolean checkForSMimeParts;
  
  /**
   * We forward this to super-class.
   */
  protected void updateHeaders() throws MessagingException {
    super.updateHeaders();
  }

  /**
   * Set if body parts of this MimeMultipart has to be checked for being
   * SMimeBodyParts. If this is set to true, the parts have to be
   * SMimeBodyParts, otherwise adding them fails.
   *
   * @param checkSMime specifies if body parts are to be checked for
   *                   being SMimeBodyParts.
   */
  public void checkForSMimeParts(boolean checkSMime) {
    // Affects only parts added after this call; parts already in the multipart are not rechecked.
    this.checkForSMimeParts = checkSMime;
  }

  /**
   * Add a Body Part to the multipart. The BodyPart is added at the index
   * specified.
   *
   * @param part The part to be added
   * @param index Index specifying the position where to add the part.
   *              The parts are sorted beginning by zero.
   *
   * @throws MessagingException if adding a part failed.
   */
  public synchronized void addBodyPart(BodyPart part, int index) throws MessagingException {
    // Both addBodyPart overloads apply the same check, so turning it on cannot be avoided by
    // choosing the other overload.
    if( (this.checkForSMimeParts) && (!(part instanceof SMimeBodyPart)) )
      throw new MessagingException( "Please use SMimeBodyPart instead of MimeBodyPart!" );
    super.addBodyPart(part, index);
  }


  /**
   * Add a BodyPart to this Multipart. The part is added at the end.
   *
   * @param part the body part to add.
   *
   * @throws MessagingException if adding a part failed.
   */
  public synchronized void addBodyPart(BodyPart part) throws MessagingException {
    if( (this.checkForSMimeParts) && (!(part instanceof SMimeBodyPart)) )
      throw new MessagingException( "Please use SMimeBodyPart instead of MimeBodyPart!" );
    super.addBodyPart(part);
  }


  /**
   * Constructs a SMimeMultiPart object and initializes it with the
   * provided data source.
   *
   * @param ds The DataSource containing the multipart content.
   * 
   * @exception MessagingException if creating of a SMimeMultiPart
   *                               object failed.
   */
  public SMimeMultipart(DataSource ds) throws MessagingException {
    super(ds);
    // The global setting is copied once here, so later calls to
    // SMimeParameters.setCheckForSMimeParts do not change this instance; use
    // checkForSMimeParts(boolean) for that.
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }


  /**
   * Creates a SMimeMultiPart object with the provided sub type.
   *
   * @param subtype The sub type.
   */
  public SMimeMultipart(String subtype) {
    super(subtype);
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }


  /**
   * Creates a SMimeMultiPart object without any sub type, i.e. the subtype
   * has to be set somewhere else.
   */
  public SMimeMultipart() {
    super();
    this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }
  
  
  /**
   * The debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SMimeMultipart.debug;


}
