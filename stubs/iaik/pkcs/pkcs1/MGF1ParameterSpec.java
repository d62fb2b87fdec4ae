// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MGF1 parameters: the hash algorithm, as the JDK's MGF1ParameterSpec with the JCA digest name. */
public class MGF1ParameterSpec extends java.security.spec.MGF1ParameterSpec {

  private MessageDigest hashEngine;

  /**
   * Creates MGF1 parameters for the given hash algorithm.
   *
   * @throws NoSuchAlgorithmException if the hash algorithm has no JCA name
   */
  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
    super(hashAlgorithm.getImplementationName());
  }

  /** Keeps the hash engine, unread: the JCA engine takes the MGF1 digest from its name. */
  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }
}
