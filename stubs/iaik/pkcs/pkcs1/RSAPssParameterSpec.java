// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * RSASSA-PSS parameters (RFC 8017): the JDK's PSSParameterSpec built from algorithm identifiers,
 * so JCA AlgorithmParameters and Signature engines take it as it is.
 */
public class RSAPssParameterSpec extends PSSParameterSpec {

  private MessageDigest hashEngine;
  private MaskGenerationAlgorithm mgfEngine;

  /** Creates the default parameters: SHA-1, MGF1 with SHA-1, salt length 20, trailer field 1. */
  public RSAPssParameterSpec() {
    super("SHA-1", "MGF1", java.security.spec.MGF1ParameterSpec.SHA1, 20, TRAILER_FIELD_BC);
  }

  /**
   * Creates parameters from the hash algorithm, the mask generation algorithm (MGF1 with the
   * MGF hash algorithm as parameter) and the salt length.
   *
   * @throws NoSuchAlgorithmException if an algorithm has no JCA name
   */
  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength)
      throws NoSuchAlgorithmException {
    super(hashAlgorithm.getImplementationName(), maskGenAlgorithm.getImplementationName(),
        mgfParameters(maskGenAlgorithm), saltLength, TRAILER_FIELD_BC);
  }

  RSAPssParameterSpec(PSSParameterSpec spec) {
    super(spec.getDigestAlgorithm(), spec.getMGFAlgorithm(), spec.getMGFParameters(), spec.getSaltLength(),
        spec.getTrailerField());
  }

  private static AlgorithmParameterSpec mgfParameters(AlgorithmID maskGenAlgorithm) throws NoSuchAlgorithmException {
    ASN1Object hash = maskGenAlgorithm.getParameter();
    if (hash == null) {
      return java.security.spec.MGF1ParameterSpec.SHA1;
    }
    try {
      return new MGF1ParameterSpec(new AlgorithmID(hash));
    } catch (CodingException ex) {
      throw new NoSuchAlgorithmException("Invalid MGF parameters: " + ex.getMessage());
    }
  }

  /** Keeps the hash engine, unread: the JCA engine takes the digest from its name. */
  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  /** Keeps the mask generation engine, unread: the JCA engine takes MGF1 and its digest from the names. */
  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    this.mgfEngine = mgfEngine;
  }
}
