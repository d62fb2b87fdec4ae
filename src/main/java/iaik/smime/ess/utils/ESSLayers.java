package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.PrintWriter;
import java.security.Key;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Part;

/**
 * The layers of a received S/MIME message as resolved by {@link MLA#resolve(Part) MLA.resolve},
 * outermost first: a {@link SignedESSLayer} for each signed, an {@link EnvelopedESSLayer} for
 * each enveloped layer, and last a plain {@link ESSLayer} (type -1) for the content inside.
 * The data handler of each layer is that of the part holding the layer's content.
 * <p>
 * Resolving decrypts each enveloped layer with a key of the {@link KeyDatabase}, verifies each
 * SignerInfo of each signed layer (taking a missing signer certificate from the
 * {@link CertificateDatabase}) and collects the ReceiptRequest and MLExpansionHistory
 * attributes of each signed layer. It fails with an {@link ESSLayerException} whose reason tells
 * why: no key or a key that does not decrypt, an invalid signature (if processing stops on
 * invalid signatures), unparsable or unequal attributes, a ReceiptRequest in the outer signed
 * layer, or a mail list loop (the identifier of the resolving mail list is already in an
 * MLExpansionHistory).
 * <p>
 * The inner signed layer is the innermost one. The outer signed layer is the outermost signed
 * layer if it wraps further layers (another signed or an enveloped layer); a message with a
 * single signature has no outer signed layer.
 */
public class ESSLayers {

  /**
   * Index 0 is the outermost layer. The list is rebuilt on each resolve.
   */
  private Vector layers = new Vector();
  private EntityIdentifier mailListIdentifier;
  private String mlaPrefix;
  private String messagePrefix;
  private PrintWriter debugWriter;
  private KeyDatabase keyDatabase;
  private CertificateDatabase certificateDatabase;
  private boolean stopOnInvalidSignature = true;
  private SecurityLabelHandler securityLabelHandler;

  /**
   * Creates an empty set of layers.
   *
   * @param mailListIdentifier the identifier of the resolving mail list for loop detection, or
   *        null for none
   */
  ESSLayers(EntityIdentifier mailListIdentifier) {
    this.mailListIdentifier = mailListIdentifier;
  }

  /**
   * Sets the debug output.
   *
   * @param mlaPrefix the prefix of the MLA, may be null
   * @param messagePrefix the prefix of the message, may be null
   * @param debugWriter the writer for debug output, null for none
   */
  void setDebug(String mlaPrefix, String messagePrefix, PrintWriter debugWriter) {
    this.mlaPrefix = mlaPrefix;
    this.messagePrefix = messagePrefix;
    this.debugWriter = debugWriter;
  }

  /**
   * Returns the debug prefix of the message.
   */
  String getMessagePrefix() {
    return messagePrefix;
  }

  /**
   * Sets the key database used to decrypt enveloped layers.
   */
  void setKeyDatabase(KeyDatabase keyDatabase) {
    this.keyDatabase = keyDatabase;
  }

  /**
   * Sets the certificate database used to find signer certificates not included in the message.
   */
  void setCertificateDatabase(CertificateDatabase certificateDatabase) {
    this.certificateDatabase = certificateDatabase;
  }

  /**
   * Sets whether resolving stops at the first invalid signature.
   */
  void setStopOnInvalidSignature(boolean stopOnInvalidSignature) {
    this.stopOnInvalidSignature = stopOnInvalidSignature;
  }

  /**
   * Sets the handler that the security labels of the signed layers are given to, null for none.
   */
  void setSecurityLabelHandler(SecurityLabelHandler securityLabelHandler) {
    this.securityLabelHandler = securityLabelHandler;
  }

  /**
   * Resolves the given message into its layers.
   *
   * @param message the message
   * @exception ESSLayerException if a layer cannot be resolved
   */
  void resolve(Part message) throws ESSLayerException {
    // This reset stops a second resolve from appending to the layers of the first.
    layers.removeAllElements();
    DataHandler dataHandler;
    Object content;
    try {
      dataHandler = message.getDataHandler();
      content = message.getContent();
    } catch (Exception ex) {
      throw fail(new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, null));
    }
    // Each pass peels one layer. The loop ends at content that is neither signed, enveloped nor a
    // Part, which becomes the final layer of type -1.
    while (true) {
      ESSLayer layer;
      try {
        if (content instanceof SignedContent) {
          SignedContent signedContent = (SignedContent)content;
          if (securityLabelHandler != null) {
            // The handler is set before the layer is verified. A SecurityLabelException it throws
            // is reported as SECURITY_LABEL.
            signedContent.setSecurityLabelHandler(securityLabelHandler);
          }
          SignedESSLayer signedLayer = new SignedESSLayer(signedContent);
          // The layer is added before verifying, so that fail and lastLayer can attach any error
          // to it.
          layer = addLayer(signedLayer, dataHandler);
          verify(signedLayer, signedContent);
          collectAttributes(signedLayer, signedContent);
          dataHandler = signedContent.getDataHandler();
        } else if (content instanceof EncryptedContent) {
          EncryptedContent encryptedContent = (EncryptedContent)content;
          EnvelopedESSLayer envelopedLayer = new EnvelopedESSLayer(encryptedContent);
          layer = addLayer(envelopedLayer, dataHandler);
          decrypt(envelopedLayer, encryptedContent);
          dataHandler = encryptedContent.getDataHandler();
        } else if (content instanceof Part) {
          // an embedded message: go on with its content
          layer = null;
          dataHandler = ((Part)content).getDataHandler();
        } else {
          addLayer(new ESSLayer(content), dataHandler);
          break;
        }
      } catch (ESSLayerException ex) {
        // This rethrow keeps the reason. The exception has already passed through fail and must
        // not become CONTENT_PARSING_PROBLEM.
        throw ex;
      } catch (SecurityLabelException ex) {
        // lastLayer is the layer added in this pass, or the previous one if the failure came
        // before addLayer, or null.
        throw fail(new ESSLayerException(ESSLayerException.SECURITY_LABEL, ex, lastLayer()));
      } catch (Exception ex) {
        throw fail(new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, lastLayer()));
      }
      try {
        content = dataHandler.getContent();
      } catch (Exception ex) {
        throw fail(new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, ex, layer));
      }
    }
    // This needs the complete list, because whether a signed layer is outer depends on the layers
    // inside it.
    checkLayers();
  }

  /**
   * Appends the layer and sets its data handler.
   */
  private ESSLayer addLayer(ESSLayer layer, DataHandler dataHandler) {
    layer.setDataHandler(dataHandler);
    layers.addElement(layer);
    debug("Layer " + (layers.size() - 1) + ": " + ((layer.getType() == ESSLayer.SIGNED_DATA) ? "signed"
      : (layer.getType() == ESSLayer.ENVELOPED_DATA) ? "enveloped" : "content"));
    return layer;
  }

  private ESSLayer lastLayer() {
    return layers.isEmpty() ? null : (ESSLayer)layers.lastElement();
  }

  /**
   * Verifies each SignerInfo of the layer and records the results.
   */
  private void verify(SignedESSLayer layer, SignedContent signedContent) throws ESSLayerException {
    // When no certificate database is set, the key database serves as the certificate source.
    CertificateDatabase certDatabase = (certificateDatabase != null) ? certificateDatabase : keyDatabase;
    SignerInfo[] signerInfos = signedContent.getSignerInfos();
    SignerInfoVerificationResult[] results = new SignerInfoVerificationResult[signerInfos.length];
    // Every SignerInfo is checked even after a failure. Only the first error is reported for the
    // layer.
    CMSSignatureException firstError = null;
    for (int i = 0; i < signerInfos.length; i++) {
      CertificateIdentifier signerId = signerInfos[i].getSignerIdentifier();
      results[i] = new SignerInfoVerificationResult(signerId);
      try {
        X509Certificate cert = null;
        try {
          // A CMSException means the message does not carry the certificate, so the database is
          // tried next.
          cert = signedContent.getCertificate(signerId);
        } catch (CMSException ex) {
          // not included; try the certificate database
        }
        if (cert == null && certDatabase != null) {
          try {
            cert = certDatabase.getCertificate(signerId);
          } catch (CertificateDatabaseException ex) {
            debug("Certificate database: " + ex.getMessage());
          }
        }
        if (cert != null) {
          signedContent.verify(cert.getPublicKey(), i);
        } else {
          // Without a certificate the index-only verify is used. A CMSSignatureException from it
          // counts as an invalid signature.
          signedContent.verify(i);
        }
        results[i].setVerificationStatus(SignerInfoVerificationResult.SIGNATURE_VALID);
        debug("Signature of " + signerId + " valid.");
      } catch (CMSSignatureException ex) {
        results[i].setVerificationStatus(SignerInfoVerificationResult.SIGNATURE_INVALID);
        results[i].setSignatureException(ex);
        debug("Signature of " + signerId + " invalid: " + ex.getMessage());
        if (firstError == null) {
          firstError = ex;
        }
      }
    }
    // Results are set before any throw, so callers still see the status of each signer.
    layer.setVerificationResults(results);
    if (firstError != null) {
      ESSLayerException ex = new ESSLayerException(ESSLayerException.SIGNATURE_VERIFICATION_ERROR,
        firstError, layer);
      if (stopOnInvalidSignature) {
        throw fail(ex);
      }
      // When not stopping, the error is only recorded on the layer and resolving goes on.
      layer.setException(ex);
    }
  }

  /**
   * Collects the ReceiptRequest and MLExpansionHistory attributes of the layer.
   */
  private void collectAttributes(SignedESSLayer layer, SignedContent signedContent)
      throws ESSLayerException {
    try {
      // The value is taken from the first returned SignerInfo. An ESSException from ESSUtil is
      // reported as ATTRIBUTE_MISMATCH, a CodingException as ATTRIBUTE_PARSING_ERROR.
      SignerInfo[] infos = ESSUtil.getSignerInfosWithAttribute(signedContent, ReceiptRequest.oid, true);
      if (infos.length > 0) {
        layer.setReceiptRequestInfo(infos,
          (ReceiptRequest)infos[0].getSignedAttribute(ReceiptRequest.oid).getAttributeValue());
      }
      infos = ESSUtil.getSignerInfosWithAttribute(signedContent, MLExpansionHistory.oid, true);
      if (infos.length > 0) {
        layer.setMLExpansionInfo(infos,
          (MLExpansionHistory)infos[0].getSignedAttribute(MLExpansionHistory.oid).getAttributeValue());
      }
    } catch (CodingException ex) {
      throw fail(new ESSLayerException(ESSLayerException.ATTRIBUTE_PARSING_ERROR, ex, layer));
    } catch (ESSException ex) {
      throw fail(new ESSLayerException(ESSLayerException.ATTRIBUTE_MISMATCH, ex, layer));
    }
  }

  /**
   * Decrypts the content-encryption key with the first key of the key database that belongs
   * to a recipient of the layer.
   */
  private void decrypt(EnvelopedESSLayer layer, EncryptedContent encryptedContent)
      throws ESSLayerException {
    if (keyDatabase == null) {
      throw fail(new ESSLayerException(ESSLayerException.NO_DECRYPTION_KEY, "No key database set.", layer));
    }
    // Each failed attempt overwrites this, so the error of the last attempt is reported.
    Exception cekError = null;
    RecipientInfo[] recipientInfos = encryptedContent.getRecipientInfos();
    for (int i = 0; i < recipientInfos.length; i++) {
      KeyIdentifier[] ids = recipientInfos[i].getRecipientIdentifiers();
      for (int j = 0; j < ids.length; j++) {
        Key key = null;
        try {
          key = keyDatabase.getKey(ids[j]);
        } catch (KeyDatabaseException ex) {
          debug("Key database: " + ex.getMessage());
        }
        // A missing key or a failed lookup moves on to the next identifier.
        if (key == null) {
          continue;
        }
        try {
          encryptedContent.decryptSymmetricKey(key, ids[j]);
          layer.setDecrypted(true);
          debug("Decrypted for " + ids[j] + ".");
          // The first key that decrypts ends the search; later recipients are not tried.
          return;
        } catch (Exception ex) {
          cekError = ex;
        }
      }
    }
    // Keys were found but none decrypted. This is kept apart from having no key at all.
    if (cekError != null) {
      throw fail(new ESSLayerException(ESSLayerException.CEK_DECRYPTION_ERROR, cekError, layer));
    }
    throw fail(new ESSLayerException(ESSLayerException.NO_DECRYPTION_KEY,
      "No key for any recipient in the key database.", layer));
  }

  /**
   * Marks the outer signed layer, which must not carry a ReceiptRequest, and looks for this
   * mail list in the MLExpansionHistory attributes.
   */
  private void checkLayers() throws ESSLayerException {
    int outer = getIndexOfOuterSignedLayer();
    if (outer != -1) {
      SignedESSLayer outerLayer = (SignedESSLayer)getLayerAtIndex(outer);
      outerLayer.setIsOuterLayer(true);
      if (outerLayer.getReceiptRequest() != null) {
        throw fail(new ESSLayerException(ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER,
          "Layer " + outer + ".", outerLayer));
      }
    }
    // The loop check runs only when a mail list identifier was given. The MLExpansionHistory of
    // every signed layer is searched.
    if (mailListIdentifier == null) {
      return;
    }
    for (int i = 0; i < layers.size(); i++) {
      if (getLayerAtIndex(i).getType() != ESSLayer.SIGNED_DATA) {
        continue;
      }
      SignedESSLayer layer = (SignedESSLayer)getLayerAtIndex(i);
      MLExpansionHistory history = layer.getMLExpansionHistory();
      MLData[] data = (history == null) ? new MLData[0] : history.getMLData();
      for (int j = 0; j < data.length; j++) {
        if (mailListIdentifier.equals(data[j].getMailListIdentifier())) {
          throw fail(new ESSLayerException(ESSLayerException.MAIL_LIST_EXPANSION_LOOP,
            "Mail list " + mailListIdentifier + " already expanded this message.", layer));
        }
      }
    }
  }

  /**
   * Records the exception with its layer, writes it to the debug output and returns it.
   */
  private ESSLayerException fail(ESSLayerException ex) {
    // The exception is attached to its layer and returned, so callers can write throw fail(...).
    if (ex.getLayer() != null) {
      ex.getLayer().setException(ex);
    }
    debug("Error: " + ex.getMessage());
    return ex;
  }

  private void debug(String msg) {
    if (debugWriter != null) {
      // Example: mlaPrefix "A" and messagePrefix "m" give "A(m): msg". With only one prefix, that
      // one is used; with none, the message is printed bare.
      String prefix = (mlaPrefix == null) ? messagePrefix
        : (messagePrefix == null) ? mlaPrefix : mlaPrefix + "(" + messagePrefix + ")";
      debugWriter.println(((prefix != null) ? prefix + ": " : "") + msg);
    }
  }

  /**
   * Returns the number of layers.
   *
   * @return the number of layers, including the content layer
   */
  public int getNumberOfLayers() {
    return layers.size();
  }

  /**
   * Returns the layer at the given index; index 0 is the outermost layer.
   *
   * @param index the index
   * @return the layer
   */
  public ESSLayer getLayerAtIndex(int index) {
    return (ESSLayer)layers.elementAt(index);
  }

  /**
   * Returns the outermost layer.
   *
   * @return the layer at index 0, or null if there is none
   */
  public ESSLayer getOutermostLayer() {
    return layers.isEmpty() ? null : getLayerAtIndex(0);
  }

  /**
   * Returns the index of the inner signed layer, the innermost signed layer.
   *
   * @return the index, or -1 if there is no signed layer
   */
  public int getIndexOfInnerSignedLayer() {
    // Searching from the end finds the innermost signed layer first.
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (getLayerAtIndex(i).getType() == ESSLayer.SIGNED_DATA) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the outer signed layer: the outermost signed layer if it wraps another
   * signed or an enveloped layer.
   *
   * @return the index, or -1 if there is no outer signed layer
   */
  public int getIndexOfOuterSignedLayer() {
    for (int i = 0; i < layers.size(); i++) {
      if (getLayerAtIndex(i).getType() == ESSLayer.SIGNED_DATA) {
        for (int j = i + 1; j < layers.size(); j++) {
          // Any signed or enveloped layer after the first signed one makes that one outer.
          // Example: signed, enveloped, signed, content gives 0. Signed, content gives -1, and so
          // does enveloped, signed, content.
          if (getLayerAtIndex(j).getType() != -1) {
            return i;
          }
        }
        return -1;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the (outermost) enveloped layer.
   *
   * @return the index, or -1 if there is no enveloped layer
   */
  public int getIndexOfEnvelopedLayer() {
    for (int i = 0; i < layers.size(); i++) {
      if (getLayerAtIndex(i).getType() == ESSLayer.ENVELOPED_DATA) {
        return i;
      }
    }
    return -1;
  }

}
