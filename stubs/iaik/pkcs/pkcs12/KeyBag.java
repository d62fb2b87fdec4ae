// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** The private key of a PKCS#12 file with its friendly name. */
public class KeyBag {

  private final PrivateKey key;
  private final String friendlyName;

  KeyBag(PrivateKey key, String friendlyName) {
    this.key = key;
    this.friendlyName = friendlyName;
  }

  /** Returns the private key. */
  public PrivateKey getPrivateKey() {
    return key;
  }

  /** Returns the friendly name (the key store alias). */
  public String getFriendlyName() {
    return friendlyName;
  }
}
