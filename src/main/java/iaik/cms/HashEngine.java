package iaik.cms;

/**
 * Interface of an engine that calculates a hash (message digest) over some content.
 */
public interface HashEngine {

  /**
   * Returns the hash of the content processed so far.
   *
   * @return the hash value
   */
  byte[] getHash();

  /**
   * Updates the hash with the given data.
   *
   * @param data the data to hash
   */
  void update(byte[] data);

}
