// Stand-in for the outside toolkit, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/** The SubjectKeyIdentifier certificate extension. */
public class SubjectKeyIdentifier {

  /** Extension OID 2.5.29.14. */
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private final byte[] keyIdentifier;

  /** Creates the extension holding the given key identifier. */
  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  /** Returns the key identifier. */
  public byte[] get() {
    return keyIdentifier;
  }
}
