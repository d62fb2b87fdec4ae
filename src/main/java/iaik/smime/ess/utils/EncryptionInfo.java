package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

/**
 * Holds what an MLA needs to expand an enveloped layer for new recipients: originator info,
 * recipient infos, content-encryption algorithm and key length, stored as given.
 */
class EncryptionInfo {

  private OriginatorInfo originatorInfo;
  private RecipientInfo[] recipientInfos;
  private AlgorithmID contentEncryptionAlgorithm;
  private int keyLength;

  /**
   * Creates the encryption info.
   *
   * @param originatorInfo the originator info, may be null
   * @param recipientInfos the recipients of the expanded layer
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @param keyLength the length of the content-encryption key
   */
  EncryptionInfo(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos,
      AlgorithmID contentEncryptionAlgorithm, int keyLength) {
    // Everything is stored as given. The recipientInfos array is shared with the caller and
    // returned as is.
    this.originatorInfo = originatorInfo;
    this.recipientInfos = recipientInfos;
    this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    this.keyLength = keyLength;
  }

  /**
   * Returns the key length.
   */
  int getKeyLength() {
    return keyLength;
  }

  /**
   * Returns a copy of the content-encryption algorithm, so that parameters (IV) set during one
   * expansion do not carry over to the next; null if none is set.
   */
  AlgorithmID getContentEncryptionAlgorithm() {
    // The stored algorithm object itself is never handed out, only clones of it.
    return (contentEncryptionAlgorithm == null) ? null : (AlgorithmID)contentEncryptionAlgorithm.clone();
  }

  /**
   * Returns the originator info.
   */
  OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  /**
   * Returns the recipient infos.
   */
  RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }

}
