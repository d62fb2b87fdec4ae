package iaik.smime.ess.utils;

/**
 * This exception represents an error that occurred while searching an external
 * (application depending) database for a key object.
 *
 */

public class KeyDatabaseException extends CertificateDatabaseException {

  /**
   * Creates a new KeyDatabaseException with the given message.
   *
   * @param message
   *          the error message
   */
  public KeyDatabaseException(String message) {
    // A subtype of CertificateDatabaseException, so handlers for that type also catch this one.
    super(message);
  }

  /**
   * Creates a new KeyDatabaseException without message.
   */
  public KeyDatabaseException() {
    super();
  }

}
