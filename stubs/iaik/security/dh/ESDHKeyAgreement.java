// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.jcajce.provider.asymmetric.dh.KeyAgreementSpi;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;

/**
 * ESDH key agreement (RFC 2631): Bouncy Castle's DH agreement with the X9.42 key derivation. It
 * takes an {@link ESDHKEKParameterSpec}, for which generateSecret(name) derives a KEK of the
 * spec's length (or of the length the wrap algorithm implies) named as requested; a public key
 * without domain parameters is taken with those of the own private key.
 */
public class ESDHKeyAgreement extends KeyAgreementSpi.DHwithRFC2631KDF {

  private ESDHKEKParameterSpec kekSpec;
  private ESDHParameterSpec ownParams;

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    kekSpec = null;
    ownParams = key instanceof DHPrivateKey ? ESDHParameterSpec.of(((DHPrivateKey) key).getParams()) : null;
    super.engineInit(key, random);
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    kekSpec = null;
    ownParams = key instanceof DHPrivateKey ? ESDHParameterSpec.of(((DHPrivateKey) key).getParams()) : null;
    if (params instanceof ESDHKEKParameterSpec) {
      kekSpec = (ESDHKEKParameterSpec) params;
      params = kekSpec.getPartyAInfo() == null ? null : new UserKeyingMaterialSpec(kekSpec.getPartyAInfo());
    }
    super.engineInit(key, params, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
    if (key instanceof DHPublicKey && ((DHPublicKey) key).getParams() == null && ownParams != null) {
      key = new ESDHPublicKey(((DHPublicKey) key).getY(), ownParams);
    }
    return super.engineDoPhase(key, lastPhase);
  }

  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
    if (kekSpec == null) {
      return super.engineGenerateSecret(algorithm);
    }
    String oid = (String) kekSpec.getKeyWrapAlgorithm().getValue();
    int bits = kekSpec.getKeyLength() > 0 ? kekSpec.getKeyLength() : getKeySize(oid);
    if (bits <= 0) {
      throw new NoSuchAlgorithmException("Unknown KEK length for " + oid);
    }
    byte[] kek = new byte[(bits + 7) / 8];
    kdf.init(new DHKDFParameters(new ASN1ObjectIdentifier(oid), bits, doCalcSecret(), kekSpec.getPartyAInfo()));
    kdf.generateBytes(kek, 0, kek.length);
    return new SecretKeySpec(kek, algorithm);
  }
}
