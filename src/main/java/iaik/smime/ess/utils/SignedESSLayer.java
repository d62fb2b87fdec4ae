package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

/**
 * This class represents a layer of  a signed portion of an ESS message that has been received.
 * Every layer is assigned ESS specific objects, that have possibly been received along with this layer.
 * 
 *
 */
public class SignedESSLayer extends ESSLayer {

  /**
   * The receipt request that is included in this layer.
   *
   */
  private ReceiptRequest receiptRequest;

  /**
   * The SignerInfos that contain this receipt request.
   *
   */
  private SignerInfo[] signerInfosWithReceiptRequest;

  /**
   * The ESSMLExpansionHistory attribute to this layer.
   *
   */
  private MLExpansionHistory mlExpansionHistory;

  /**
   * The SignerInfos that contain this ESSMLExpansionHistory attribute.
   *
   */
  private SignerInfo[] signerInfosWithMLExpansionHistory;

  /**
   * Identifies whether this layer is the outer-most layer.
   *
   */
  private boolean outerLayer;

  /**
   * The verification results of the signature verification of the SignerInfos of this layer.
   * 
   */
  private SignerInfoVerificationResult[] verificationResults;


  /**
   * Sets the signature verification result for the signature(s) contained in this SignedESSLayer.
   * 
   * @param verificationResults all the SignerInfoVerificationResults.
   */
  void setVerificationResults(SignerInfoVerificationResult[] verificationResults) {
    // The array is stored as given, not copied; later changes by the caller show through this
    // layer.
    this.verificationResults = verificationResults;
  }


  /**
   * Sets the receipt request data.
   *
   * @param signerInfos the signerInfos containing the ESSReceiptRequest attribute
   *        each.
   * @param receiptRequest the ReceiptRequest contained in the attributes of these SignerInfos.
   */
  void setReceiptRequestInfo(SignerInfo[] signerInfos, ReceiptRequest receiptRequest) {
    this.signerInfosWithReceiptRequest = signerInfos;
    this.receiptRequest = receiptRequest;
  }


  /**
   * Sets the ml-Expansion data of this layer.
   *
   * @param signerInfos the signerInfos containing the ESSMLExpansionHistory
   * @param mlExpansionHistory the ESSMLExpansionHistory contained in the attributes of the signerInfos.
   */
  void setMLExpansionInfo(SignerInfo[] signerInfos, MLExpansionHistory mlExpansionHistory) {
    this.signerInfosWithMLExpansionHistory = signerInfos;
    this.mlExpansionHistory = mlExpansionHistory;
  }


  /**
   * Sets the value of this layer indicating whether it is the outer layer.
   *
   * @param outerLayer identifies whether this layer is the outer-most layer.
   */
  public void setIsOuterLayer(boolean outerLayer) {
    this.outerLayer = outerLayer;
  }


  /**
   *
   * @return boolean whether this layer is the outer-most layer.
   */
  public boolean isOuterLayer() {
    return this.outerLayer;
  }


  /**
   * Returns the signerInfos containing a receipt request. If this layer does not
   * contain a signerInfo with a receipt request, an array of length zero is returned.
   *
   * @return the signerInfos containing a receipt request.
   */
  public SignerInfo[] getSignerInfosWithReceiptRequest() {
    if (this.signerInfosWithReceiptRequest == null) {
      // The empty array is cached in the field, so later calls return the same instance.
      this.signerInfosWithReceiptRequest = new SignerInfo[0];
    }
    return this.signerInfosWithReceiptRequest;
  }


  /**
   * Returns the signerInfos containing a MLExpansionHistory. If this layer does not
   * contain a signerInfo with a MLExpansionHistory, an array of length 0 is returned.
   *
   * @return the signerInfos containing a MLExpansionHistory object.
   *         If not signerInfos is included, an ariray of length 0 is returned.
   */
  public SignerInfo[] getSignerInfosWithMLExpansionHistory() {
    if (this.signerInfosWithMLExpansionHistory == null) {
      // The empty array is cached here too, so later calls share it.
      this.signerInfosWithMLExpansionHistory = new SignerInfo[0];
    }
    return this.signerInfosWithMLExpansionHistory;
  }

  /**
   * Returns the verification result for this SignerInfo, or null,
   * if the for the given signerInfo has not been a checkSignature().
   *
   * @param signerID the signerInfos signer ID for which the verification
   *        result must be returned.
   *
   * @return the verificationStatus corresponding to the signerID of the given signer
   *         info, null otherwise.
   */
  public SignerInfoVerificationResult getSignerInfoVerificationResults(CertificateIdentifier signerID) {
    // Only the signer ID is compared; the SignerInfo itself is not consulted.
    SignerInfoVerificationResult signerInfoVerificationResult = null;
    if (this.verificationResults != null) {
      for (int i=0; i < this.verificationResults.length; i++) {
        signerInfoVerificationResult = this.verificationResults[i];
        if (signerInfoVerificationResult.getSignerID().equals(signerID)) {
          return signerInfoVerificationResult;
        }
      }
    }
    return null;
  }


  /**
   * Returns all the SignerInfoVerificationResults for the signatures contained in this
   * SignedESSLayer.
   *
   * @return all the SignerInfoVerificationResults for the signatures contained in this
   * SignedESSLayer. If not verification is available, an array of length 0 is returned.
   */
  public SignerInfoVerificationResult[] getSignerInfoVerificationResults() {
    if (this.verificationResults == null) {
      // A fresh empty array is returned on each call and is not cached, unlike the SignerInfo
      // getters above.
      return new SignerInfoVerificationResult[0];
    }
    return this.verificationResults;
  }


  /**
   * Returns the ReceiptRequest stored for this layer.
   *
   * @return the ReceiptRequest stored for this layer or null.
   */
  public ReceiptRequest getReceiptRequest() {
    return this.receiptRequest;
  }


  /**
   * Returns the MLExpansionHistory stored for this layer. If the MLExpansionHistory attribute
   * is not included in any of the SignerInfos of this layer, null is returned.
   *
   * @return the MLExpansionHistory stored for this layer or null.
   */
  public MLExpansionHistory getMLExpansionHistory() {
    return this.mlExpansionHistory;
  }


  /**
   * Returns the EquivalentLabels attribute included in the signed content of this layer.
   *
   * @return the EquivalentLabels attribute included in the signed content of this layer.
   *
   * @throws ESSException if the attribute cannot be retrieved.
   * @throws CodingException if the EquivalentLabels attributes contains a malformed ASN.1 object.
   */
  public EquivalentLabels getEquivalentLabels() throws ESSException, CodingException {
    // The cast assumes that the content passed to the constructor is a SignedContent.
    return ESSUtil.getEquivalentLabels((SignedContent)this.content);
  }



  /**
   * Returns the eSSSecurityLabel attribute included in the signed content of this layer.
   *
   * @return the ESSSecurityLabel attribute included in the signed content of this layer.
   *
   * @throws ESSException if the attribute cannot be retrieved.
   * @throws CodingException if the ESSSecurityLabel attribute contains a malformed ASN.1 object.
   */
  public ESSSecurityLabel getESSSecurityLabel() throws ESSException, CodingException {
    // The same SignedContent cast applies here.
    return ESSUtil.getESSSecurityLabel((SignedContent)this.content);
  }


  /**
   * Checks if all the signature(s) have been successfully validated by the underlying
   * signature check procedures.
   *
   * @return true if all the signature(s) have been successfully validated, false otherwise
   *         or if no verification results are available.
   */
  public boolean allSignaturesValid() {
    SignerInfoVerificationResult signerInfoVerificationResult = null;
    if (this.verificationResults != null) {
      // The loop exits at the first result that is not valid; later results are not inspected.
      for (int i=0; i < this.verificationResults.length; i++) {
        signerInfoVerificationResult = this.verificationResults[i];
        // status 1 denotes a valid signature
        if (signerInfoVerificationResult.getVerificationStatus() != SignerInfoVerificationResult.SIGNATURE_VALID) {
          return false;
        }
      }
      // A non-null but empty results array counts as all valid.
      return true;
    }
    // A layer that never received results counts as not valid.
    return false;
  }


  /**
   * The second argument to the superclass constructor is always 0 for signed layers.
   */
  public SignedESSLayer(SignedContent signedContent) {
    super(signedContent, SIGNED_DATA);
  }

}
