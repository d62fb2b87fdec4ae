// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/** PKCS#1 DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }. */
public class DigestInfo {
  private final AlgorithmID digestAlgorithm;
  private final byte[] digest;

  /** The DigestInfo of the given digest; absent algorithm parameters are written as NULL. */
  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = (AlgorithmID) digestAlgorithm.clone();
    this.digestAlgorithm.encodeAbsentParametersAsNull(true);
    this.digest = digest;
  }

  /** Returns the DER encoding. */
  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }
}
