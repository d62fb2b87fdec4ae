// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 Diffie-Hellman ("ESDH") key pair generator: Bouncy Castle's DH generator, its keys given
 * as {@link ESDHPublicKey} / {@link ESDHPrivateKey}.
 */
public class ESDHKeyPairGenerator extends KeyPairGenerator {

  private final KeyPairGenerator dh = new org.bouncycastle.jcajce.provider.asymmetric.dh.KeyPairGeneratorSpi();

  /** Creates the generator. */
  public ESDHKeyPairGenerator() {
    super("ESDH");
  }

  /** Initialises for new domain parameters with a prime of the given size. */
  public void initialize(int keySize, SecureRandom random) {
    dh.initialize(keySize, random);
  }

  /** Initialises with the given domain parameters (a DHParameterSpec, e.g. ESDHParameterSpec). */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("DH domain parameters required");
    }
    dh.initialize(ESDHParameterSpec.of((DHParameterSpec) params), random);
  }

  public KeyPair generateKeyPair() {
    KeyPair kp = dh.generateKeyPair();
    DHPublicKey pub = (DHPublicKey) kp.getPublic();
    ESDHParameterSpec params = ESDHParameterSpec.of(pub.getParams());
    return new KeyPair(new ESDHPublicKey(pub.getY(), params),
        new ESDHPrivateKey(((DHPrivateKey) kp.getPrivate()).getX(), params));
  }
}
