// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import javax.crypto.interfaces.DHPrivateKey;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/** An X9.42 Diffie-Hellman private key (algorithm "ESDH", OID dhpublicnumber 1.2.840.10046.2.1). */
public class ESDHPrivateKey implements DHPrivateKey {

  private final BigInteger x;
  private final ESDHParameterSpec params;

  ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    this.x = x;
    this.params = params;
  }

  /** Decodes a PKCS#8 PrivateKeyInfo with algorithm dhpublicnumber. */
  ESDHPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
      params = ESDHPublicKey.decodeParams(info.getPrivateKeyAlgorithm());
      x = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
    } catch (IOException | RuntimeException ex) {
      throw new InvalidKeyException("Invalid ESDH private key: " + ex.getMessage());
    }
  }

  /** Returns the private value x. */
  public BigInteger getX() {
    return x;
  }

  /** Returns the domain parameters. */
  public ESDHParameterSpec getParams() {
    return params;
  }

  /** Returns "ESDH". */
  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  /** Returns the PKCS#8 encoding. */
  public byte[] getEncoded() {
    try {
      return new PrivateKeyInfo(ESDHPublicKey.encodeParams(params), new ASN1Integer(x)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      return null;
    }
  }
}
