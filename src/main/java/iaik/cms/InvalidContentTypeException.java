package iaik.cms;

/**
 * This exception is thrown during verification when the content-type attribute does not
 * match the type of the encapsulated content.
 */
public class InvalidContentTypeException extends CMSSignatureException {

  /**
   * Creates an InvalidContentTypeException.
   */
  public InvalidContentTypeException() {
  }
}
