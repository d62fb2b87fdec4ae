package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;
import java.security.Key;

/**
 * This interface defines how an application internal database could provide key
 * objects.
 *
 */
public interface KeyDatabase extends CertificateDatabase {

  /**
   * Returns the key identified by the given key identifier.
   *
   * @param keyIdentifier
   *          the key identifier to look for.
   * @return the key referenced by the key identifier.
   * @throws KeyDatabaseException
   *           if an error occurs during the search
   */
  public Key getKey(KeyIdentifier keyIdentifier) throws KeyDatabaseException;

}
