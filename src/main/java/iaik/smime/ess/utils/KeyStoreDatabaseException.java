/*
 * Reports failures when loading, storing, querying or adding entries in the keystore-backed key
 * database.
 */
package iaik.smime.ess.utils;

/**
 * Exception thrown by a KeyStoreDatabase.
 */
public class KeyStoreDatabaseException extends KeyDatabaseException {

  public KeyStoreDatabaseException(String message) {
    super(message);
  }
  
  public KeyStoreDatabaseException() {
  	super();
  }
}
