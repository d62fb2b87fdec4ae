package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * A ESSLayerException is thrown when a there are any problems
 * processing the message layers. 
 *
 */
public class ESSLayerException extends ESSException {
  
  private int reason;
  
  /**
   * An exception occured during content parsing.
   */
  public static final int CONTENT_PARSING_PROBLEM = 0;
  
  /**
   * The need for content decryption was detected, but no decryption key
   * is available.
   */
  public static final int NO_DECRYPTION_KEY = 1;
  
  /**
   * Could not decrypt the Content Encryption Key.
   */
  public static final int CEK_DECRYPTION_ERROR = 2;
  
  /**
   * Parsing the value of an ESS attribute caused a problem.
   */
  public static final int ATTRIBUTE_PARSING_ERROR = 3;
  
  /**
   * ESS attributes do not match received ESS attributes.
   */
  public static final int ATTRIBUTE_MISMATCH = 4;
  
  /**
   * A mail list loop was detected in the <em>ExpandedmailList</em> attribute.
   */
  public static final int MAIL_LIST_EXPANSION_LOOP = 5;
  
  /**
   * Access denied by a security label.
   */
  public static final int SECURITY_LABEL = 6;
  
  /**
   * The <em>ReceiptRequest</em> attribute is not allowed within outer layers.
   */
  public static final int RECEIPT_REQUEST_IN_OUTER_LAYER = 7;
  
  /**
   * Verifying the signature failed for this layer
   */
  public static final int SIGNATURE_VERIFICATION_ERROR = 8;
  
  private Exception wrappedException;
  
  private ESSLayer layer;
  
  /**
   * Returns the message string for the given reason.
   *
   * @param reason the message string for the given reason
   * @return the message for the given reason
   */
  public static String getReasonMsg(int reason) {
    String reasonStr = "";
    switch (reason) {
      case CONTENT_PARSING_PROBLEM:
        reasonStr = "Error parsing content.";
        break;
      case NO_DECRYPTION_KEY:
        reasonStr = "No decryption key.";
        break;
      case CEK_DECRYPTION_ERROR:
       reasonStr = "Error decrypting content encryption key.";
       break;
      case ATTRIBUTE_PARSING_ERROR:
        reasonStr = "Error parsing attribute.";
        break;
      case ATTRIBUTE_MISMATCH:
        reasonStr = "Attributes not identical as required.";
        break;
      case MAIL_LIST_EXPANSION_LOOP:
        reasonStr = "Mail list expansion loop deteceted!";
        break;  
      case SECURITY_LABEL:
        reasonStr = "Access denied by SecurityLabel attribute.";
        break;  
      case RECEIPT_REQUEST_IN_OUTER_LAYER:
        reasonStr = "ReceipRequest attribute not allowed in outer layer.";
        break;
      case SIGNATURE_VERIFICATION_ERROR:
        reasonStr = "Signature verification error.";
        break;
      // Reasons outside 0 to 8 map to an empty string rather than throwing.
      default:
        break;
    }
    return reasonStr;
  }

  /**
   * Returns the reason why this exception was thrown.
   *
   * @return the reason why this exception was thrown
   */
  public int getReason() {
    return reason;
  }
  
  /**
   * Returns the wrapped exception of this ESSLayerException. 
   *
   * @return the wrapped exception of this ESSLayerException; can be null if
   * ESSException wraps no other Exception.
   */
  public Exception getWrappedException() {
    return wrappedException;
  }
  
  /**
   * Returns the layer causing this exception.
   *
   * @return the layer causing this exception
   */
  public ESSLayer getLayer() {
    return layer;
  }
  
  void setLayer(ESSLayer layer) {
    this.layer = layer;
  }
  
  /**
   * Create an ESSLayerException instance with specified message and thrown 
   * exception.
   *
   *
   * @param reason the reason for this exception
   * @param msg message
   * @param wrappedException exception to be wrapped into the ESSException 
   * instance; can be null.
   * @param layer the layer causing this exception
   */
  public ESSLayerException(int reason, String msg, Exception wrappedException, 
      ESSLayer layer) {
    // Unlike the other constructors, the message here is used verbatim, without the reason text.
    super(msg);
    this.reason = reason;
    this.wrappedException = wrappedException;
    this.layer = layer;
  }

  /**
   * Create an ESSLayerException instance with specified message.
   *
   * @param reason the reason for this exception
   * @param msg message
   * @param layer the layer causing this exception
   */
  public ESSLayerException(int reason, String msg, ESSLayer layer) {
    // The message is prefixed with the reason text, e.g. reason 1 with msg "x" gives "No
    // decryption key. x". An unknown reason gives an empty prefix followed by a space.
    super(ESSLayerException.getReasonMsg(reason) + " " + msg);
    this.reason = reason;
    this.layer = layer;
  }
  
  /**
   * Create an ESSLayerException instance with specified reason and wrapped
   * exception.
   *
   * @param reason the reason for this exception
   * @param wrappedException the wrapped exception
   * @param layer the layer causing this exception
   */
  public ESSLayerException(int reason, Exception wrappedException, 
      ESSLayer layer) {
    // wrappedException must not be null, since its message is read here. A null message appears as
    // the text "null".
    super(ESSLayerException.getReasonMsg(reason)
            + " " + wrappedException.getMessage());
    this.reason = reason;
    this.wrappedException = wrappedException;
    this.layer = layer;
  }
  
  /**
   * Create an ESSLayerException instance with specified reason.
   *
   * @param reason the reason for this exception
   * @param layer the layer causing this exception
   */
 public ESSLayerException(int reason, ESSLayer layer) {
    // The message consists of the reason text only, and the wrapped exception stays null.
    super(ESSLayerException.getReasonMsg(reason));
    this.reason = reason;
    this.layer = layer;
  }

}
