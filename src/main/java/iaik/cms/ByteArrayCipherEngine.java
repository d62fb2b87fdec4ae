package iaik.cms;

/**
 * Interface of a CipherEngine that en- or decrypts a whole byte array at once.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * En- or decrypts (as initialized) the given data.
   *
   * @param data the data to be processed
   * @return the en- or decrypted data
   * @throws CMSCryptoException if the cipher operation fails
   */
  byte[] cipher(byte[] data) throws CMSCryptoException;

}
