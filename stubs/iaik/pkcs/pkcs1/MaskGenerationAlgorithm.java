// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A mask generation function for RSASSA-PSS, named with its parameters; only MGF1 exists. The
 * masking itself is done by the JCA signature engine the PSS parameters are given to.
 */
public class MaskGenerationAlgorithm {

  private final String algorithm;
  private AlgorithmParameterSpec parameters;

  private MaskGenerationAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Returns the mask generation function of the given name. No JCA engine exists for it, so the
   * provider name is not used.
   *
   * @throws NoSuchAlgorithmException if the name is not MGF1
   */
  public static MaskGenerationAlgorithm getInstance(String algorithm, String provider) throws NoSuchAlgorithmException {
    if (!"MGF1".equalsIgnoreCase(algorithm)) {
      throw new NoSuchAlgorithmException("No mask generation function " + algorithm);
    }
    return new MaskGenerationAlgorithm(algorithm);
  }

  /**
   * Checks and keeps the MGF1 parameters, unread: the JCA engine takes the MGF1 digest from its name.
   *
   * @throws InvalidAlgorithmParameterException for any other parameters
   */
  public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof java.security.spec.MGF1ParameterSpec)) {
      throw new InvalidAlgorithmParameterException(algorithm + " needs MGF1ParameterSpec");
    }
    parameters = params;
  }
}
