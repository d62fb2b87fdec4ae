package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.CipherEngine;
import iaik.cms.EncryptedContentInfoStream;

import java.io.InputStream;

/**
 * EncryptedContentInfoStream that gives {@link SMimeEncrypted} access to its
 * cipher engine, so that the cipher parameters (IV) can be kept after setup.
 */
class SMimeEncryptedContentInfo extends EncryptedContentInfoStream {

  /**
   * Creates an EncryptedContentInfoStream for encoding.
   *
   * @param contentType the type of the content
   * @param content the content to encrypt, may be set later
   */
  SMimeEncryptedContentInfo(ObjectID contentType, InputStream content) {
    // The content may be null here and supplied later.
    super(contentType, content);
  }

  /**
   * Returns the cipher engine set up by setupCipher.
   *
   * @return the cipher engine, or null
   */
  CipherEngine getCipherEngine() {
    // Exposes the inherited engine; it is null while no cipher has been set up.
    return cipherEngine;
  }
}
