// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs1;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi;

/**
 * RSASSA-PSS AlgorithmParameters engine: Bouncy Castle's, which also hands the parameters out as
 * {@link RSAPssParameterSpec}.
 */
public class RSAPssParameters extends AlgorithmParametersSpi.PSS {

  protected AlgorithmParameterSpec localEngineGetParameterSpec(Class spec) throws InvalidParameterSpecException {
    if (spec == RSAPssParameterSpec.class) {
      return new RSAPssParameterSpec((PSSParameterSpec) super.localEngineGetParameterSpec(PSSParameterSpec.class));
    }
    return super.localEngineGetParameterSpec(spec);
  }
}
