package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * SignedReceipt is a utility class that parses an S/MIME message containing a signed receipt
 * request and stores the ReceiptRequest object. It can then later use the information retrieved 
 * to create a signed receipt.
 * <p>
 * The SignedReceipt class was designed to help receivers of a signed mail to create signed
 * receipts in response to them.
 * First just construct a SignedReceipt object and pass the MIME part containing the message
 * of which you want to create a receipt to one of the constructors.
 * This may either be the top level MIME part or a nested MIME part with 
 * Content-Type of type message (e.g. message/rfc822).
 * Internally, a MLA class is used to parse the signed and possibly signed and enveloped layers.
 * After parsing and extraction of the relevant data is done, one of the
 * createReceiptMessage() methods will create the signed receipt.
 */
public class SignedReceipt  {

  /**
   * A stream to print debug information to.
   */
  protected PrintWriter log;

  /**
   * The sender address, which will appear in the receipt message. 
   * Either passed explicitly to a constructor taking a senderAddress parameter,
   * or taken from the first mail address of the names to check.
   * If it is null when a receipt message is created, a MessagingException will be thrown.
   **/
  private String senderAddress;
    
  /**
   * A list containing the parsed mail address of the recipients, who will receive the
   * receipt for the signed message.
   */
  private GeneralNames[] receiptsTo;
  
  /**
   * If a MLExpansionHistory attribute is found in the outer layer signedData, it is
   * stored here for later use.
   */
  private MLExpansionHistory mlExpansionHistory;
  
  /**
   * The receiptRequest parsed from the inner signedData.
   */
  private ReceiptRequest receiptRequest;

  /**
   * The inner SignedContent's SignerInfos carrying a receipt request. This array 
   * is needed to create receipts.
   */
  private SignerInfo[] signerInfos;
  
  /**
   * Replaces any earlier log writer; a null stream turns logging off, since log() only prints when
   * the writer is set. The writer auto-flushes on each println.
   */
  private void setLogStream(OutputStream debugStream) {
      if (debugStream == null) {
          log = null;
      } else {
          log = new PrintWriter(debugStream, true);
      }              
  }

	/**
	 * Resolves the MIME part into ESS layers with an MLA, then hands them to initFromLayers. The
	 * logger is set up first so that layer parsing problems can already be reported.
	 */
	private void initFromPart(Part msgPart, GeneralNames addressesToCheck, OutputStream debugStream) throws ESSLayerException, SignedReceiptException {
		// set up the logger:
		this.setLogStream(debugStream);
		// set up the mla
		MLA mla = new MLA();
		mla.setDebugStream(null, debugStream);
		log("Parsing layers...");
		// Parsing starts at msgPart itself; a nested message part is resolved the same way as a
		// top-level one.
		ESSLayers layers = mla.resolve(msgPart, null);
		// init from layers

		initFromLayers(layers, addressesToCheck, debugStream);
	}

	/**
	 * Locates the inner signed layer, which must exist, and the outer signed layer, which may be
	 * absent. It then runs the receipt checks in init. The logger is set up only if no earlier
	 * step already did so.
	 */
	private void initFromLayers(ESSLayers layers, GeneralNames addressesToCheck, OutputStream debugStream) throws ESSLayerException, SignedReceiptException {
		if (log == null) {
		    this.setLogStream(debugStream);
		}		
		int index;
		// A null layers object is rejected with a NullPointerException rather than an ESS
		// exception, so callers catching only the declared exceptions will not see it.
		if (layers == null) {
			String msg = "Cannot create SignedReceipt from null message.";
			log(msg);
			throw new NullPointerException(msg);
		}
		index = layers.getIndexOfInnerSignedLayer();
		// -1 means no signed layer was found; without one there is no receipt request to parse.
		if (index == -1) {
			String msg = "Cannot create SignedReceipt from null signed layer.";
			log(msg);
			throw new NullPointerException(msg);
		}
		ESSLayer layer = null;
		SignedContent content = null, outerContent = null;
		try {
			layer = (SignedESSLayer)layers.getLayerAtIndex(index);
			Object layerContent = layer.getContent();
			// should be a SignedContent instance...
			content = (SignedContent)layerContent;
			// try to get the outer SignedContent:
			index = layers.getIndexOfOuterSignedLayer();
			// With no outer signed layer, outerContent stays null and init treats the message as
			// having no MLExpansionHistory.
			if (index != -1) {
				layer = (SignedESSLayer)layers.getLayerAtIndex(index);
				layerContent = layer.getContent();
				// should be a SignedContent instance...
				outerContent = (SignedContent)layerContent;
			}
		}
		catch (IOException ex) {
		      // content is still null only if the inner layer failed, so its value tells which
		      // layer's getContent threw.
		      String msg = 
		      	(content == null) 
		      		? "Error parsing signed inner layer: "
		      		: "Error parsing signed outer layer: ";
		      log("Cannot create SignedReceipt! " + msg + ex.toString());
		      // the last layer that was accessed is reported
		      throw new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, msg + ex.toString(), ex, layer);
		}
		// content is the inner signed layer and is never null here; outerContent may be null.
		init(content, outerContent, addressesToCheck, debugStream);
	}

    /**
     * Validates the receipt request against the rules below and fills in the fields used to build
     * a receipt. Each refusal throws a SignedReceiptException whose reason code names the rule.
     * The order matters: the MLReceiptPolicy NONE check runs before the receiptsFrom and
     * first-tier checks. receiptsTo is computed only once every check has passed.
     */
    private void init(SignedContent content, SignedContent outerContent, GeneralNames addressesToCheck, OutputStream debugStream) throws SignedReceiptException {
    	if (log == null) {
    	    this.setLogStream(debugStream);
    	}
    	// A sender address given to a constructor wins. Otherwise the first mail address found in
    	// addressesToCheck is used. It may stay null, in which case createMessage later refuses to
    	// build a message.
    	if (senderAddress == null) {
	    	// set the senderAddress for SignedReceipt. Is used as sender if receipts are created.
	    	String[] addresses = ESSUtil.getMailAddresses(addressesToCheck);
	    	if (addresses != null && addresses.length > 0) {
	    		senderAddress = addresses[0];
	    	}
    	}
    	
    	// Only the outer layer is searched for an MLExpansionHistory. An ESSException from the
    	// lookup is swallowed, so processing goes on as if the attribute were absent. An attribute
    	// that is present but cannot be decoded is a hard error.
    	if (outerContent != null) {
    	    try {
	    	    // check to see, if there is a MLExpansionHistory attribute
	    		mlExpansionHistory = 
	    			(MLExpansionHistory)ESSUtil.getAttributeValue(outerContent, MLExpansionHistory.oid, false);
	    	}
	    	catch (CodingException e) {
	    		String msg = "Error parsing MLExpansionHistory attribute of outer layer: " + e.toString();
	    		log(msg);
		    	throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR, msg);
	    	}
	    	catch (ESSException ess) {
	    	    // continue without MLExpansionHistory
	    	}
    	}
		// get all signer infos of the inner layer carrying a signed receipt request attribute.
		// We'll use the attribute of the first signer info entry later to create the receipt.
		try {
			// The final true argument is passed along with the ReceiptRequest OID. An ESSException
			// from this call is reported as RECEIPT_REQUEST_ATTRIBUTES_MISMATCH, so the value of
			// the first signer info is taken to stand for all of them.
			signerInfos = ESSUtil.getSignerInfosWithAttribute(content, ReceiptRequest.oid, true);
			if (signerInfos.length == 0) {
				log("No receipt requested!");
				throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
			}
			receiptRequest = 
				(ReceiptRequest)signerInfos[0].getSignedAttribute(ReceiptRequest.oid).getAttributeValue();
		}
		catch (CodingException e) {
			String msg = "Error parsing ReceiptRequest attribute : " + e.toString();
			log(msg);
			throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR, msg);
		}
		catch (SignedReceiptException sre) {
			throw sre;
		}
		catch (ESSException ess) {
			SignedReceiptException sre = 
				new SignedReceiptException(SignedReceiptException.RECEIPT_REQUEST_ATTRIBUTES_MISMATCH);
			log(sre.getMessage());
			throw sre;
		}
		if (receiptRequest == null) {
			log("Cannot create SignedReceipt. No receipt request found!");
			throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
		}
		MLReceiptPolicy mlReceiptPolicy = null;
		MLData mlData = null;
    	// Only the last MLData entry of the expansion history is consulted for the receipt policy.
    	if (mlExpansionHistory != null) {
		    log("MLExpansionHistory attribute present in outer layer.");
		    mlData = mlExpansionHistory.getLastMLData();
		    if (mlData == null) {
		    	log("No MLData in MLExpansionHistory attribute.");
            }
            else {
			    mlReceiptPolicy = mlData.getMLReceiptPolicy();
			    if (mlReceiptPolicy == null) {
			        log("No MLReceiptPolicy in MLData.");
				}
				else if (mlReceiptPolicy.getValue() == MLReceiptPolicy.NONE) { // none
					log("MLReceiptPolicy value is NONE");
					throw new SignedReceiptException(SignedReceiptException.ML_RECEIPT_POLICY_VALUE_NONE);
			    }
            } 
    	}
    	else {
    		log("No MLExpansionHistory attribute in outer layer.");
    	}
		
		// check whether there is an explicit receiptsFrom list...
		
		ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();
		
		// A non-empty receipt list restricts receipts to the named recipients. A null or empty
		// list means no name check is made here, and allOrFirstTier applies instead.
		GeneralNames[] receiptsFromList = receiptsFrom.getReceiptList();
		if (receiptsFromList != null && receiptsFromList.length > 0) {
			log("ReceitsFrom is a receipt list.");
			// check whether we can find ourselves
			boolean found = false;
			for (int i = 0; i < receiptsFromList.length; i++) {
				// A match of any one entry against the caller's addresses is enough.
				if (ESSUtil.compareGeneralNames(receiptsFromList[i], addressesToCheck)) {
					log("Name of recipient included in receiptList; signed receipt may be created.");
					found = true;
					break;
				}
			}
			if (!found) {
				// we were not found in the receiptList. No signed receipt shall be created.
				log("Name of recipient not included in receiptList; no signed receipt will be created.");
				throw new SignedReceiptException(SignedReceiptException.NOT_IN_RECEIPTS_FROM_LIST);
			}
		}
		
		// receipts are either requested from all recipients, or only from first tier
		// recipients, that is, if no MLExpansionHistory attribute is present in the outer layer.
		int allOrFirstTier = receiptsFrom.getAllOrFirstTier();
		// allOrFirstTier is read and checked even when a receipt list was present.
		if (allOrFirstTier == ReceiptsFrom.ALL_RECEIPTS) { // all recipients
			log("AllOrFirstTier value is allRecipients; signed receipt may be created.");
		}
		else if (allOrFirstTier == ReceiptsFrom.FIRST_TIER_RECIPIENTS) { // first tier recipients
			log("AllOrFirstTier value is firstTierRecipients.");
			// An MLExpansionHistory in the outer layer means the message passed through a mailing
			// list, so this recipient is not first tier.
			if (mlExpansionHistory != null) {
				// we are a member of the first tier of recipients only if mlExpansionHistory == null
				log("Not a first tier recipient; no signed receipt will be created.");
				throw new SignedReceiptException(SignedReceiptException.NOT_A_FIRST_TIER_RECIPIENT);
			}
		}

		// We are now all set to create a signed receipt.
		// Before we do that, we need to parse the addresses to which the receipt should be sent,
		// i.e. the "receiptsTo" attribute from the receipt request. Since ML Receipt policies are
		// combined with this field, we must check whether the MLReceiptPolicy speaks of 
		// replacement or addition...
		receiptsTo = receiptRequest.getReceiptsTo();
		// Normalised to empty arrays so the merge below never needs null checks.
		if (receiptsTo == null) {
			receiptsTo = new GeneralNames[0];		
		}
		// this maybe null
		GeneralNames[] mlReceiptsTo = null;
		if (mlReceiptPolicy != null) {
			mlReceiptsTo = mlReceiptPolicy.getRecipientList();
		}
		if (mlReceiptsTo == null) {
			mlReceiptsTo = new GeneralNames[0];
		}
		if (mlReceiptPolicy != null) {
    		// inAdditionTo keeps the requester's list and appends the mailing list entries not
    		// already in it, in their original order. For example, original [A, B] with mailing
    		// list [B, C] gives [A, B, C].
    		if (mlReceiptPolicy.getValue() == MLReceiptPolicy.IN_ADDITION_TO) { // inAdditionTo
    			log("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");
    			if (mlReceiptsTo.length > 0) {
    			    // copy the original receiptsTo and append the entries of the mlReceiptList
    			    // that are not found in the original list
					Vector newEntries = new Vector();
					for (int i = 0; i < mlReceiptsTo.length; i++) {
						GeneralNames recipient = mlReceiptsTo[i];
						boolean isNew = true;
						for (int j = 0; j < receiptsTo.length; j++) {
							// Matching is done with GeneralNames.equals on whole entries, not on
							// individual addresses.
							if (recipient.equals(receiptsTo[j])) {
								isNew = false;
								break;
							}
						}
						if (isNew) {
							newEntries.addElement(recipient);
						}
					}
					int newElements = newEntries.size();
					if (newElements > 0) {
						GeneralNames[] newReceiptsTo = new GeneralNames[receiptsTo.length + newElements];
						// copy the old list:
						System.arraycopy(receiptsTo, 0, newReceiptsTo, 0, receiptsTo.length);
						int where = receiptsTo.length;
						Enumeration en = newEntries.elements();
						while (en.hasMoreElements()) {
							newReceiptsTo[where++] = (GeneralNames)en.nextElement();
						}
						receiptsTo = newReceiptsTo;
					}
			    }
			    else {
			    	log("mlReceiptsTo is empty; nothing to expand");
			    }
    		}
    		else if (mlReceiptPolicy.getValue() == MLReceiptPolicy.INSTEAD_OF) { // insteadOf
    			log("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");
    			// insteadOf replaces the list outright, even with an empty array, in which case
    			// createMessage will refuse for lack of recipients.
    			receiptsTo = mlReceiptsTo;
    		}
		}
		// An empty list is only a warning here. Construction succeeds, and the failure comes when
		// a message is created.
		if (receiptsTo.length == 0) {
    	    log("Warning: Receipt may be created but receiptsTo list is empty!");		    
		}
    }

	/**
	 * Returns a String array containing the mail addresses to which a receipt may be
	 * sent. 
	 * As returned from the SignedReceipt object, the list may already be "combined" with 
	 * a MLReceiptPolicy attribute if present in the signed message.
	 * @return the mail addresses to which a receipt may be sent.
	 */
	public String[] getReceiptsToAddresses() {
		return ESSUtil.getMailAddresses(receiptsTo);
    }

	/**
	 * Returns a String containing all mail addresses included in the receiptsTo list in a 
	 * comma-separated list.
	 * As returned from the SignedReceipt object, the list may already be "combined" with 
	 * a MLReceiptPolicy attribute if present in the signed message.
	 * @return the mail addresses to which a receipt may be sent, or null if there are none.
	 */
	public String getReceiptsToAddressList() {
		// Returns null, not an empty string, when there are no addresses. For example, [a, b, c]
		// gives "a,b,c".
		String addressList = null;
		String[] receiptsToAddresses = ESSUtil.getMailAddresses(receiptsTo);
		if (receiptsToAddresses.length > 0)  {
		    addressList = receiptsToAddresses[0];
		}
		for (int i = 1; i < receiptsToAddresses.length; i++) {
			addressList = addressList.concat("," + receiptsToAddresses[i]);
		}
		return addressList;
    }

	/**
	 * Returns the internal receiptsTo list, as it was found in the ReceiptRequest, possibly 
	 * adopted from a MLReceiptPolicy attribute.
	 * @return the list of recipients for the receipt msgs.
	 */
	public GeneralNames[] getReceiptsTo() {
		return receiptsTo;
	}

	/**
	 * Returns the internal receiptRequest instance.
	 * @return the receipt request parsed from the inner signedData.
	 */
	public ReceiptRequest getReceiptRequest() {
		return this.receiptRequest;
    }

	/**
	 * Returns the internal SignerInfo list extracted from the inner SignedContent.
	 * @return the originator SignerInfos carrying a receipt request.
	 */
	public SignerInfo[] getOriginatorSignerInfos() {
		return signerInfos;
	}
	
	/**
	 * Returns the MLExpansionHistory attribute of the outer layer.
	 * @return the MLExpansionHistory, or null if not present.
	 */
	public MLExpansionHistory getMLExpansionHistory() {
		return this.mlExpansionHistory;
    }
    
    private void log(String msg) {
	    if (log != null) {
			log.println(msg);
		}
	}

    /**
     * Creates a signed receipt message, signed with the given private key and certificate. 
     */
	public MimeMessage createReceiptMessage(PrivateKey privKey, X509Certificate[] receiptSignerCertChain, X509Certificate cert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, X509Certificate cekCert, boolean includeECTid, Session session, String subject) throws ESSException ,  MessagingException
	{
		// The receipt is always built for the first originator SignerInfo. The certificates are
		// set before the signer.
		ReceiptContent receipt = createReceiptContent();

		receipt.setCertificates(receiptSignerCertChain);
        try {
	  		receipt.setSigner(privKey, cert, digestAlgorithm, signatureAlgorithm, cekCert, includeECTid);
	  	}
	  	catch (NoSuchAlgorithmException nsae) {
	  		throw new ESSException("Error setting SignerInfo: " + nsae.toString());
	  	}
        
		// now create the MimeMessage
		return createMessage(receipt, session, subject);
	}

    /**
     * Creates a signed receipt message, signed with the given SignerInfo. 
     */
	public MimeMessage createReceiptMessage(SignerInfo receiptSignerInfo, X509Certificate[] receiptSignerCertChain, Session session, String subject) throws ESSException ,  MessagingException
	{
		// The caller's SignerInfo is used as is for signing the receipt.
		ReceiptContent receipt = createReceiptContent();

		receipt.setCertificates(receiptSignerCertChain);
        try {
            receipt.setSigner(receiptSignerInfo);
		}
		catch (NoSuchAlgorithmException nsae) {
			throw new ESSException("Error setting SignerInfo: " + nsae.toString());
		}
        
		// now create the MimeMessage
		return createMessage(receipt, session, subject);
	}

    /**
     * Creates, but does not sign a ReceiptContent structure for the first
     * originator SignerInfo of the signed message.
     */
	public ReceiptContent createReceiptContent() throws ESSException
	{
		// The guard matters only when construction did not complete. A normal construction already
		// ensures at least one signer info.
		if (signerInfos == null || signerInfos.length == 0) {
			throw new ESSException("Cannot create ReceiptContent. Missing originator SignerInfo!");
        }
        return new ReceiptContent(signerInfos[0]);  
	}

	/**
	 * Builds the unsigned Receipt structure for the first originator SignerInfo.
	 */
	public Receipt createReceipt() throws ESSException
	{
		if (signerInfos == null || signerInfos.length == 0) {
			throw new ESSException("Cannot create Receipt. Missing originator SignerInfo!");
        }
        return new Receipt(signerInfos[0]);  
	}

    /**
     * Creates a MimeMessage from a ReceiptContent object.
     */

	private MimeMessage createMessage(ReceiptContent receipt, Session session, String subject) throws MessagingException 
	{
	  // Checked before anything is built. The sender address comes from a constructor or from the
	  // first address found during init.
	  if (senderAddress == null) {
	      // no sender address available for the receipt message
		  throw new MessagingException("Cannot create message; missing sender address!");
	  }
	  MimeMessage receiptMessage = new MimeMessage(session);
	  
      // build the message
      receiptMessage.setFrom(new InternetAddress(senderAddress));
      
      // now set the receipient(s)...
      String[] addresses = ESSUtil.getMailAddresses(receiptsTo);                
      // Recipients come from the final receiptsTo list, after any MLReceiptPolicy was applied. An
      // empty list is an error here.
      if (addresses.length == 0) {
		  throw new MessagingException("Cannot create message; no recipients!"); 
      }
      InternetAddress[] iaddrs = new InternetAddress[addresses.length];
      for (int i = 0; i < addresses.length; i++) {
          iaddrs[i] = new InternetAddress(addresses[i]);              	 
      } 
	  receiptMessage.setRecipients(Message.RecipientType.TO, iaddrs);
	  receiptMessage.setSentDate(new Date());
	  receiptMessage.setSubject(subject);
	  // The receipt's own content type is passed through. setHeaders runs after setContent and
	  // before saveChanges, so the signed-content headers are in the saved message.
	  receiptMessage.setContent(receipt, receipt.getContentType());
	  
      receipt.setHeaders(receiptMessage);
      receiptMessage.saveChanges();
	  return receiptMessage;        
	}

// constructors:    	

    /**
	 * Creates a new signed receipt object.
	 * The part parameter is the MIME part containing the signedData layer with
	 * the receipt request received by the current user, or it is a MIME part that has not
	 * yet passed this user (e.g. a loopbacklist-signed ML message.)
	 * Method resolves the outer layers and parses and stores the receipt request
	 * of the inner signedData layer.
	 *
	 * @param msgPart the MIME part containing signed and possibly secure signed signedData.
	 * @param senderAddress the sender address for creation of a signed receipt.
	 * @param debugStream a stream to print debug information to.
	 */
    public SignedReceipt(Part msgPart, String senderAddress, OutputStream debugStream) throws ESSLayerException, SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		// The single sender address also serves as the name checked against the receiptsFrom list.
		initFromPart(msgPart, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), debugStream);    	
	}

    /**
	 * Creates a new signed receipt object.
	 * The part parameter is the MIME part containing the signedData layer with
	 * the receipt request received by the current user, or it is a MIME part that has not
	 * yet passed this user (e.g. a loopbacklist-signed ML message.)
	 * Method resolves the outer layers and parses and stores the receipt request
	 * of the inner signedData layer.
	 *
	 * @param msgPart the MIME part containing signed and possibly secure signed signedData.
	 * @param senderAddress the sender address for creation of a signed receipt.
	 */
    public SignedReceipt(Part msgPart, String senderAddress) throws ESSLayerException, SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		initFromPart(msgPart, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), null);    	
	}


    /**
	 * Creates a new signed receipt object.
	 * The part parameter is the MIME part containing the signedData layer with
	 * the receipt request received by the current user, or it is a MIME part that has not
	 * yet passed this user (e.g. a loopbacklist-signed ML message.)
	 * Method resolves the outer layers and parses and stores the receipt request
	 * of the inner signedData layer.
	 *
	 * @param msgPart the MIME part containing signed and possibly secure signed signedData.
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 * @param debugStream a stream to print debug information to.
	 */
    public SignedReceipt(Part msgPart, GeneralNames addressesToCheck, OutputStream debugStream) throws ESSLayerException, SignedReceiptException  
    {
		// No sender address is given, so it is taken from addressesToCheck during init.
		initFromPart(msgPart, addressesToCheck, debugStream);    	
	}

    /**
	 * Creates a new signed receipt object.
	 * The part parameter is the MIME part containing the signedData layer with
	 * the receipt request received by the current user, or it is a MIME part that has not
	 * yet passed this user (e.g. a loopbacklist-signed ML message.)
	 * Method resolves the outer layers and parses and stores the receipt request
	 * of the inner signedData layer.
	 *
	 * @param msgPart the MIME part containing signed and possibly secure signed signedData.
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 */
    public SignedReceipt(Part msgPart, GeneralNames addressesToCheck) throws ESSLayerException, SignedReceiptException  
    {
		initFromPart(msgPart, addressesToCheck, null);    	
	}
	
    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed layer of the given layers
	 * and stored.
	 *
	 * @param layers the ESSLayers structure representing the MIME part containing an (S)MIME signedData content.
	 * @param senderAddress the sender address for creation of a signed receipt.
	 * @param debugStream a stream to print debug information to.
	 */
      public SignedReceipt(ESSLayers layers, String senderAddress, OutputStream debugStream) throws ESSLayerException, SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		initFromLayers(layers, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), debugStream);    	
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed layer of the given layers
	 * and stored.
	 *
	 * @param layers the ESSLayers structure representing the MIME part containing an (S)MIME signedData content.
	 * @param senderAddress the sender address for creation of a signed receipt.
	 */
    public SignedReceipt(ESSLayers layers, String senderAddress) throws ESSLayerException, SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		initFromLayers(layers, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), null);    	
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed layer of the given layers
	 * and stored.
	 *
	 * @param layers the ESSLayers structure representing the MIME part containing an (S)MIME signedData content.
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 * @param debugStream a stream to print debug information to.
	 */
      public SignedReceipt(ESSLayers layers, GeneralNames addressesToCheck, OutputStream debugStream) throws ESSLayerException, SignedReceiptException  
    {
		initFromLayers(layers, addressesToCheck, debugStream);    	
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed layer of the given layers
	 * and stored.
	 *
	 * @param layers the ESSLayers structure representing the MIME part containing an (S)MIME signedData content.
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 */
      public SignedReceipt(ESSLayers layers, GeneralNames addressesToCheck) throws ESSLayerException, SignedReceiptException  
    {
		initFromLayers(layers, addressesToCheck, null);    	
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed content and stored.
	 *
	 * @param innerSignature	the inner signed content carrying the receipt request
	 * @param outerSignature the outer signed content, may be null
	 * @param senderAddress the sender address for creation of a signed receipt.
	 * @param debugStream a stream to print debug information to.
	 */
 
    public SignedReceipt(SignedContent innerSignature, SignedContent outerSignature, String senderAddress, OutputStream debugStream) throws SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		init(innerSignature, outerSignature, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), debugStream);    	
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed content and stored.
	 *
	 * @param innerSignature	the inner signed content carrying the receipt request
	 * @param outerSignature the outer signed content, may be null
	 * @param senderAddress the sender address for creation of a signed receipt.
	 */
    public SignedReceipt(SignedContent innerSignature, SignedContent outerSignature, String senderAddress) throws SignedReceiptException  
    {
    	this.senderAddress = senderAddress;
		init(innerSignature, outerSignature, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), null);  
	}

    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed content and stored.
	 *
	 * @param innerSignature	the inner signed content carrying the receipt request
	 * @param outerSignature the outer signed content, may be null
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 * @param debugStream a stream to print debug information to.
	 */
    public SignedReceipt(SignedContent innerSignature, SignedContent outerSignature, GeneralNames addressesToCheck, OutputStream debugStream) throws SignedReceiptException  
    {
		init(innerSignature, outerSignature, addressesToCheck, debugStream);
	}
	
    /**
	 * Creates a new signed receipt object. 
	 * The receipt request is parsed from the inner signed content and stored.
	 *
	 * @param innerSignature	the inner signed content carrying the receipt request
	 * @param outerSignature the outer signed content, may be null
	 * @param addressesToCheck the current user's addresses against which the receiptsFrom list
	 *  parameters given in the receipt request will be compared. If not found, no receipt
	 *  will be created.
	 */

    public SignedReceipt(SignedContent innerSignature, SignedContent outerSignature, GeneralNames addressesToCheck) throws SignedReceiptException
    {
		init(innerSignature, outerSignature, addressesToCheck, null);
	}

}
