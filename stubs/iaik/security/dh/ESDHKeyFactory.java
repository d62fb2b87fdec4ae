// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Key factory for X9.42 Diffie-Hellman ("ESDH") keys; public keys may come without domain
 * parameters.
 */
public class ESDHKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
    if (spec instanceof X509EncodedKeySpec) {
      try {
        return new ESDHPublicKey(((X509EncodedKeySpec) spec).getEncoded());
      } catch (InvalidKeyException ex) {
        throw new InvalidKeySpecException(ex.getMessage());
      }
    }
    if (spec instanceof DHPublicKeySpec) {
      DHPublicKeySpec s = (DHPublicKeySpec) spec;
      return new ESDHPublicKey(s.getY(), new ESDHParameterSpec(s.getP(), null, s.getG()));
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
    if (spec instanceof PKCS8EncodedKeySpec) {
      try {
        return new ESDHPrivateKey(((PKCS8EncodedKeySpec) spec).getEncoded());
      } catch (InvalidKeyException ex) {
        throw new InvalidKeySpecException(ex.getMessage());
      }
    }
    if (spec instanceof DHPrivateKeySpec) {
      DHPrivateKeySpec s = (DHPrivateKeySpec) spec;
      return new ESDHPrivateKey(s.getX(), new ESDHParameterSpec(s.getP(), null, s.getG()));
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass) throws InvalidKeySpecException {
    if (specClass.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof DHPublicKey) {
      return specClass.cast(new X509EncodedKeySpec(key.getEncoded()));
    }
    if (specClass.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof DHPrivateKey) {
      return specClass.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
    throw new InvalidKeySpecException("Unsupported key spec " + specClass.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey || key instanceof ESDHPrivateKey) {
      return key;
    }
    if (key instanceof DHPublicKey) {
      DHPublicKey k = (DHPublicKey) key;
      return new ESDHPublicKey(k.getY(), ESDHParameterSpec.of(k.getParams()));
    }
    if (key instanceof DHPrivateKey) {
      DHPrivateKey k = (DHPrivateKey) key;
      return new ESDHPrivateKey(k.getX(), ESDHParameterSpec.of(k.getParams()));
    }
    throw new InvalidKeyException("Not a DH key: " + key);
  }
}
