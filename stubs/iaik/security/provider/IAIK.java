// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.provider;

import iaik.security.spec.PBEKeyAndParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider "IAIK": every service of Bouncy Castle's provider, plus the X9.42 DH ("ESDH")
 * engines of iaik.security.dh, a PBKDF2 key generator, RSASSA-PSS parameters that also give
 * RSAPssParameterSpec, and aliases for names Bouncy Castle files under another name ("RawRSA",
 * "PBE" parameters, ...).
 */
public final class IAIK extends Provider {

  /** Creates the provider. */
  public IAIK() {
    super("IAIK", "3.1", "JCA provider over Bouncy Castle with X9.42 DH (ESDH) and PBKDF2 key generation");
    putAll(new BouncyCastleProvider());
    String dh = "iaik.security.dh.";
    put("KeyPairGenerator.ESDH", dh + "ESDHKeyPairGenerator");
    put("Alg.Alias.KeyPairGenerator.1.2.840.10046.2.1", "ESDH");
    put("KeyPairGenerator.DH", dh + "DHKeyPairGenerator");
    put("KeyFactory.ESDH", dh + "ESDHKeyFactory");
    put("Alg.Alias.KeyFactory.1.2.840.10046.2.1", "ESDH");
    put("KeyAgreement.ESDH", dh + "ESDHKeyAgreement");
    put("KeyAgreement.1.2.840.113549.1.9.16.3.5", dh + "ESDHKeyAgreement");
    put("KeyAgreement.OID.1.2.840.113549.1.9.16.3.5", dh + "ESDHKeyAgreement");
    put("KeyGenerator.PBKDF2", PBKDF2KeyGenerator.class.getName());
    put("Alg.Alias.KeyGenerator.PBKDF2WithHmacSHA1", "PBKDF2");
    put("AlgorithmParameters.PSS", "iaik.pkcs.pkcs1.RSAPssParameters");
    put("Alg.Alias.Signature.RawRSA", "RSA");
    put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding/Decrypt", "RSA/PKCS1");
    put("Alg.Alias.Cipher.PBEWithSHA1AndRC2_40", "PBEWITHSHAAND40BITRC2-CBC");
    put("Alg.Alias.SecretKeyFactory.PBEWithSHA1AndRC2_40", "PBEWITHSHAAND40BITRC2-CBC");
    for (String name : new String[] { "PBE", "PBEWithMD5AndDES", "PBEWithSHA1AndDESede", "PBEWithSHA1AndRC2_40" }) {
      put("Alg.Alias.AlgorithmParameters." + name, "PKCS12PBE");
    }
  }

  /**
   * Registers a new instance of this provider with java.security.Security.
   *
   * @param first true to insert it as most preferred provider, false to append it
   */
  public static void addAsJDK14Provider(boolean first) {
    IAIK provider = new IAIK();
    if (first) {
      Security.insertProviderAt(provider, 1);
    } else {
      Security.addProvider(provider);
    }
  }

  /**
   * PBKDF2 with HMAC-SHA1 (RFC 8018) as key generator, initialised with a PBEKeyAndParameterSpec;
   * the derivation is Bouncy Castle's.
   */
  public static final class PBKDF2KeyGenerator extends KeyGeneratorSpi {

    private PBEKeyAndParameterSpec spec;

    protected void engineInit(SecureRandom random) {
    }

    protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof PBEKeyAndParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
      }
      spec = (PBEKeyAndParameterSpec) params;
    }

    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("PBKDF2 key generator not initialised");
      }
      PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
      gen.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
      byte[] key = ((KeyParameter) gen.generateDerivedParameters(spec.getDerivedKeyLength() * 8)).getKey();
      return new SecretKeySpec(key, "PBKDF2WithHmacSHA1");
    }
  }
}
