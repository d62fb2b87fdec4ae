// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import iaik.asn1.ObjectID;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the RFC 2631 key derivation for an ESDH key agreement: the key wrap algorithm
 * the KEK is made for, the KEK length in bits and the optional partyAInfo (user keying material).
 */
public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private final ObjectID keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  /**
   * Creates the parameters.
   *
   * @param keyWrapAlgorithm the OID of the key wrap algorithm
   * @param keyLength the KEK length in bits; 0 or less for the length the wrap algorithm implies
   */
  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  /** Sets the partyAInfo (may be null). */
  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo == null ? null : partyAInfo.clone();
  }

  ObjectID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  int getKeyLength() {
    return keyLength;
  }

  byte[] getPartyAInfo() {
    return partyAInfo;
  }
}
