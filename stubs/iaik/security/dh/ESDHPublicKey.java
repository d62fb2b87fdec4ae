// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import javax.crypto.interfaces.DHPublicKey;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An X9.42 Diffie-Hellman public key (algorithm "ESDH", OID dhpublicnumber 1.2.840.10046.2.1);
 * the domain parameters may be absent, as in a CMS originator key.
 */
public class ESDHPublicKey implements DHPublicKey {

  private final BigInteger y;
  private final ESDHParameterSpec params;

  ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    this.y = y;
    this.params = params;
  }

  /**
   * Decodes a SubjectPublicKeyInfo with algorithm dhpublicnumber.
   *
   * @throws InvalidKeyException if the encoding is no such key
   */
  public ESDHPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
      params = decodeParams(spki.getAlgorithm());
      y = ASN1Integer.getInstance(spki.parsePublicKey()).getValue();
    } catch (IOException | RuntimeException ex) {
      throw new InvalidKeyException("Invalid ESDH public key: " + ex.getMessage());
    }
  }

  static ESDHParameterSpec decodeParams(AlgorithmIdentifier alg) throws InvalidKeyException {
    if (!X9ObjectIdentifiers.dhpublicnumber.equals(alg.getAlgorithm())) {
      throw new InvalidKeyException("Not an X9.42 DH key: " + alg.getAlgorithm());
    }
    ASN1Encodable p = alg.getParameters();
    if (p == null || p instanceof ASN1Null) {
      return null;
    }
    DomainParameters dp = DomainParameters.getInstance(p);
    return new ESDHParameterSpec(dp.getP(), dp.getQ(), dp.getG());
  }

  static AlgorithmIdentifier encodeParams(ESDHParameterSpec params) {
    if (params == null || params.getQ() == null) {
      return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber);
    }
    return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber,
        new DomainParameters(params.getP(), params.getG(), params.getQ(), null, null));
  }

  /** Returns the public value y. */
  public BigInteger getY() {
    return y;
  }

  /** Returns the domain parameters, or null if absent. */
  public ESDHParameterSpec getParams() {
    return params;
  }

  /** Returns "ESDH". */
  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return "X.509";
  }

  /** Returns the SubjectPublicKeyInfo encoding. */
  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(encodeParams(params), new ASN1Integer(y)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      return null;
    }
  }
}
