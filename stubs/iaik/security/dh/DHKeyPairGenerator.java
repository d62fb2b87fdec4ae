// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

/** Diffie-Hellman ("DH") key pair generator: Bouncy Castle's engine. */
public class DHKeyPairGenerator extends org.bouncycastle.jcajce.provider.asymmetric.dh.KeyPairGeneratorSpi {

  /** Creates the generator. */
  public DHKeyPairGenerator() {
  }
}
