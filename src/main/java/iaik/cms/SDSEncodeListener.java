package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * Listener of a {@link SignedDataStream} (set with
 * {@link SignedDataStream#setSDSEncodeListener}) that is called while the SignedData is
 * encoded, before and after the signatures of its SignerInfos are computed. The digest
 * algorithms it names are added to the SignedDataStream; the output stream it names receives a
 * copy of the content as it is read.
 */
public abstract class SDSEncodeListener {

  /**
   * Called before the signatures are computed.
   *
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails
   */
  protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

  /**
   * Called after the signatures are computed.
   *
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails
   */
  protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;

  /**
   * Returns the digest algorithms the SignedDataStream shall compute in addition to those of its
   * SignerInfos (e.g. for SignerInfos added in {@link #beforeComputeSignature}); null here, a
   * subclass overrides it to name some.
   *
   * @return the digest algorithms, or null
   */
  public AlgorithmID[] getDigestAlgorithms() {
    // Null means no digest algorithms are added beyond those of the SignerInfos.
    return null;
  }

  /**
   * Returns the stream that receives a copy of the content read from the SignedDataStream; null
   * here, a subclass overrides it to name one.
   *
   * @return the output stream, or null
   */
  public OutputStream getOutputStream() {
    // Null means no copy of the content is written anywhere.
    return null;
  }
}
