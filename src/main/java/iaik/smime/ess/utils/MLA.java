package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeContent;
import iaik.smime.SMimeUtil;
import iaik.smime.SignedContent;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Mailing list agents (MLAs) process S/MIME messages (signed or encrypted)
 * according to <a href="http://www.ietf.org/rfc/rfc2634.txt">RFC&nbsp;2634: "Enhanced Security Services for S/MIME"</a>.
 * <br>
 * Most of the message resolving is done by the {@link ESSLayers ESSLayers} class. Therefore read the 
 * introduction of the {@link ESSLayers ESSLayers} documenation first.
 * <br><br>
 * As MLA, you may have to process the following layer types:
 * <ol>
 * <li>signed content: these messages require signature verification and handling of ML expansion history attribute
 * <li>triple encrypted content: these messages must be decrypted and their outer signature(s) (if available) verified
 * <li>enveloped content: these messages must be decrypted
 * </ol> 
 * <p>
 * When signing, the signatures of an existing signed outer layer must all be valid; otherwise
 * a {@link SignatureException SignatureException} is thrown.
 */
public class MLA
{
	
	
	/**
	 * The identifier of the mailing list; used for the MLData of the ML expansion history
	 * and for the description created by {@link #toString() toString}.
	 */
	private EntityIdentifier mailListIdentifier;


	/**
	 * Stores a string which may be prepended to debug statements. 
	 * May be <code>null</code>, if no prefix is wanted.
	 */
	protected String debugPrefix;

	/**
	 * The PrintWriter used for debugging purpose. A value of <code>null</code> leads
	 * to omission of debugging.
	 */
	protected PrintWriter debugWriter;

	/**
	 * The logic for dealing with security labels.
	 */
	private SecurityLabelHandler securityLabelHandler;

	/**
	 * Describes whether message processing shall be stopped when a signer info
	 * with an invalid signature is detected.
	 */
	private boolean stopOnInvalidSignature = true; 


	/**
	 * Data structure containing information needed for expanding an enveloped layer.
	 */
	private EncryptionInfo encryptionInfo;

	/**
	 * The receipt policy used when adding the MLData to the ML expansion history.
	 */
	private MLReceiptPolicy receiptPolicy;	

	/**
	 * The certificate database used when resolving layers.
	 */
	private CertificateDatabase certificateDatabase;	

	/**
	 * The key database used when resolving layers.
	 */
	private KeyDatabase keyDatabase;




	/**
	 * Returns a description of the MLA (currently this contains only the identifier of the mailing list)
	 *
	 */
	public String toString()
	{
		StringBuffer nameBuffer = new StringBuffer();
		// Without an identifier, the description is the empty string.
		if (mailListIdentifier != null)
			nameBuffer.append(new StringBuffer().append("Owner: ").append(mailListIdentifier).append("\n").toString());
		return nameBuffer.toString();
	}


	/**
	 * This method allow you to specify if message processing shall be
	 * stopped when its first layer which has a signer info with invalid signature.
	 * Setting the value to <code>false</code> is not recommended since invalid
	 * signatures may indicate tampering.
	 * 
	 * @param stopOnInvalidSignature flag describing whether to stop on invalid signer info
	 * 	or not;.
	 */
	public void setStopOnInvalidSignature(boolean stopOnInvalidSignature)
	{
		this.stopOnInvalidSignature = stopOnInvalidSignature;
	}


	/**
	 * Sets the logic for dealing with security relevant header info.
	 *
	 * @param labelHandler the class for handling security labels.
	 */
	public void setSecurityLabelHandler(SecurityLabelHandler labelHandler)
	{
		this.securityLabelHandler = labelHandler;
	}


	/**
	 * Set the value of the ML receipt policy describing to whom you want to send signed receipts from now on.
	 * This value will (together with the one coming with the data to be processed)
	 * be added to the next version of the ML expansion history.
	 * 
	 * @param receiptPolicy the new receipt policy.
	 */
	public void setMLReceiptPolicy(MLReceiptPolicy receiptPolicy)
	{
		this.receiptPolicy = receiptPolicy;
	}

	/**
	 * Sets the key database used when resolving layers.
	 * 
	 * @param keyDatabase the key database
	 */
	public void setKeyDatabase(KeyDatabase keyDatabase)
	{
		this.keyDatabase = keyDatabase;
	}


	/**
	 * Sets information needed when an enveloped layer of the message to be signed shall be expanded.
	 * 
	 * @param sender the sender info required to do the expansion
	 * @param recipients the recipients for whom the expanded content shall be encrypted
	 * @param secretKeyAlgorithm the algorithm used to encrypt the content for each recipient
	 * @param symmetricKeyLength the length of the key used to encrypt the content 
	 */
	public void setEncryptionInfo(OriginatorInfo sender, RecipientInfo[] recipients, 
		AlgorithmID secretKeyAlgorithm, int symmetricKeyLength)
	{
		this.encryptionInfo = new EncryptionInfo(sender, recipients, secretKeyAlgorithm, symmetricKeyLength);
	}

	/**
	 * Sets the <code>PrintWriter</code> used for debugging purpose
	 * inside the layer processing code.
	 *
	 * @param prefix the prefix used for debugging statements
	 * @param	outStream the stream to which debugging information shall be dumped; if <code>null</code>, no 
	 *			debugging information is generated.
	 */
	public void setDebugStream(String prefix, OutputStream outStream)
	{
		this.debugPrefix = prefix;
		if (outStream == null)
		{
			this.debugWriter = null;
		}
		else
		{
			// Autoflush is turned on so that each debug line is written at once, even if
			// processing later fails with an exception.
			this.debugWriter = new PrintWriter(outStream, true);
		}
		
	}


	/**
	 * Sets the certificate database used when resolving layers.
	 *
	 * @param certificateDatabase the certificate database
	 */
	public void setCertificateDatabase(CertificateDatabase certificateDatabase)
	{
		this.certificateDatabase = certificateDatabase;
	}

	

	/**
	 * Returns the prepared layers of the message.
	 *
	 * @param message the message to be resolved
	 * @param prefix an additional debug prefix; may be <code>null</code>
	 */
	public ESSLayers resolve(Part message, String prefix) throws ESSLayerException
	{
		// Each call builds a fresh ESSLayers with the current configuration. Setters called later
		// do not affect layers that were already resolved.
		ESSLayers layers = new ESSLayers(this.mailListIdentifier);
		layers.setDebug(this.debugPrefix, prefix, this.debugWriter); // prefix may be null
		layers.setKeyDatabase(this.keyDatabase);
		layers.setCertificateDatabase(this.certificateDatabase);
		layers.setStopOnInvalidSignature(this.stopOnInvalidSignature);
		layers.setSecurityLabelHandler(this.securityLabelHandler);
		// The message is processed last, so the debug output, databases and stop flag are already
		// in place when the layers are resolved.
		layers.resolve(message);
		return layers;
	}

	/**
	 * Returns the prepared layers of the message.
	 *
	 * @param message the message to be resolved
	 */
	public ESSLayers resolve(Part message) throws ESSLayerException
	{
		return resolve(message, null);
	}



	/**
	 * Creates the merged MLReceiptPolicy depending on both MLReceiptPolicies
	 * (the one from the outer signedData layer and the new one).
	 */
	protected MLReceiptPolicy mergeReceiptPolicies(MLReceiptPolicy aReceiptPolicy,
													MLReceiptPolicy bReceiptPolicy,
													String prefix)
	{
		printDebug("Create new MLReceiptPolicy for B by merging MLReceiptPolicies from A and B.", prefix);
		MLReceiptPolicy mergedReceiptPolicy = null;
		
		// do null checks safely
		MLReceiptPolicy aPolicy = null;
		if (aReceiptPolicy != null)
		{
			// Both policies are cloned so that setting the recipient list on the merged result
			// cannot change the caller's objects, including the MLA's own receiptPolicy field.
			aPolicy = (MLReceiptPolicy)aReceiptPolicy.clone();
		}
		MLReceiptPolicy bPolicy = null;
		if (bReceiptPolicy != null)
		{
			bPolicy = (MLReceiptPolicy)bReceiptPolicy.clone();
		}
		
		// If only one policy is given, it is returned unchanged as a clone. If both are null, the
		// result is null.
		if (aPolicy == null || bPolicy == null)
		{
			if (aPolicy == null)
			{
				printDebug("MLReceiptPolicy for B not changed", prefix);
				mergedReceiptPolicy = bPolicy;
			}
			else
			{
				printDebug("New MLReceiptPolicy for B adopted from A", prefix);
				mergedReceiptPolicy = aPolicy;
			}
		}
		else
		{
			// policy values: 0 = none, 1 = insteadOf, 2 = inAdditionTo
			int aPolicyType = aPolicy.getValue();
			int bPolicyType = bPolicy.getValue();
	
			// None in either policy wins over everything. If either A or B asks for no receipts,
			// the merged policy is none and carries no recipient list.
			if (aPolicyType == MLReceiptPolicy.NONE || bPolicyType == MLReceiptPolicy.NONE)
			{
				printDebug("MLReceiptPolicy will be NONE.", prefix);
				mergedReceiptPolicy = new MLReceiptPolicy(MLReceiptPolicy.NONE);
			}
			else
			{
				// An insteadOf in B replaces A's list completely, so only B's recipients are kept
				// whatever A says.
				if (bPolicyType == MLReceiptPolicy.INSTEAD_OF)
				{
					printDebug("MLReceiptPolicy will be INSTEAD_OF.", prefix);
					mergedReceiptPolicy = new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF);
					mergedReceiptPolicy.setRecipientList(bPolicy.getRecipientList());
				}
				else
				{
					// Here B is inAdditionTo. The merged type follows A: if A was insteadOf, the
					// result stays insteadOf; otherwise both are inAdditionTo. In either case the
					// recipient lists of A and B are joined.
					if (aPolicyType == MLReceiptPolicy.INSTEAD_OF)
					{
						printDebug("MLReceiptPolicy will be INSTEAD_OF(INSTEAD_OF(A) + IN_ADDITION_TO(B)",
							prefix);
						mergedReceiptPolicy = new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF);
					}
					else
					{
						printDebug("MLReceiptPolicy will be IN_ADDITION_TO(IN_ADDITION_TO(A) + IN_ADDITION_TO(B)",
							prefix);
						mergedReceiptPolicy = new MLReceiptPolicy(MLReceiptPolicy.IN_ADDITION_TO);
					}
					// Both recipient lists must be non-null here, because mergeGeneralNames reads
					// their lengths.
					mergedReceiptPolicy.setRecipientList(
						mergeGeneralNames(aPolicy.getRecipientList(), 
											bPolicy.getRecipientList()));
				}
			}
		}
		
		return mergedReceiptPolicy;
	}


	/**
	 * This method allows you to get the flag describing whether on invalid signature
	 * processing shall be stopped or not.
	 * 
	 * @return flag describing whether on invalid signer info
	 * 	processing shall be stopped or not.
	 */
	public boolean getStopOnInvalidSignature()
	{
		return this.stopOnInvalidSignature;
	}


	/**
	 * Lets you access the security label handler.
	 *
	 * @return the handler for security labels.
	 */
	public SecurityLabelHandler getSecurityLabelHandler()
	{
		return this.securityLabelHandler;
	}

	
	/**
	 * Lets you access the new ML receipt policy describing to whom you want to send signed receipts.
	 * 
	 * @return the current ML receipt policy.
	 */
	public MLReceiptPolicy getMLReceiptPolicy() 
	{
		return this.receiptPolicy;
	}

	/**
	 * Returns the key database.
	 * 
	 * @return the key database.
	 */
	public KeyDatabase getKeyDatabase()
	{
		return this.keyDatabase;
	}


	/**
	 * Returns the certificate database.
	 *
	 */
	public CertificateDatabase getCertificateDatabase()
	{
		return this.certificateDatabase;
	}

	
	/**
	 * Prints a debugging statement to a debugwriter which may be set by method
	 * {@link #setDebugStream setDebugStream}.
	 *
	 * @param aDebugStatement the debug statement
	 * @param prefix the prefix which is prepended to each debug statement. 
	 *			If <code>null</code>, no prefix is prepended.
	 * @param multiLine if <code>true</code>, the statement is split at line breaks
	 *			and each line is printed separately.
	 */
	private void printDebug(String aDebugStatement, String prefix, boolean multiLine)
	{
		if (this.debugWriter != null)
		{
			if (multiLine)
			{
				// Lines after the first are indented by one space, so that a multi-line statement
				// can be told apart from separate statements. Blank lines are dropped by the
				// tokenizer. An empty statement throws NoSuchElementException.
				StringTokenizer tokenizer = new StringTokenizer(aDebugStatement, "\n");
				// handle first token
				String aString = tokenizer.nextToken();
				debugWriter.println(new StringBuffer().append(
			                                    		(prefix != null) ? new StringBuffer().append(prefix).append(": ").toString() : "").append(
			                                    		aString).toString());
				// handle the other tokens
				while (tokenizer.hasMoreTokens() == true)
				{
					aString = tokenizer.nextToken();
					debugWriter.println(new StringBuffer().append(
			                                    		(prefix != null) ? new StringBuffer().append(prefix).append(": ").toString() : "").append(
			                                    		" ").append(aString).toString());
				}
			}
			else
			{
				this.debugWriter.println(new StringBuffer().append(
                                    		(prefix != null) ? new StringBuffer().append(prefix).append(": ").toString() : "").append(
			                                    		aDebugStatement).toString());
			}
		}
	}

	/**
	 * Prints a debugging statement to a debugwriter which may
	 * be set by {@link #setDebugStream setDebugStream}. 
	 *
	 * @param aDebugStatement the debug statement
	 * @param prefix the prefix which is prepended to the debug statement;
	 *			may be <code>null</code>.
	 */
	private void printDebug(String aDebugStatement, String prefix)
	{
		printDebug(aDebugStatement, prefix, false);
	}



	/**
	 * Creates a signed content structure containing enhanced S/MIME attributes according to 
	 * RFC 2634. For signature creation we have to indicate the private key of the signer
	 * and the corresponding certificate.
	 *
	 * @param signerKey the key used for signing the new outer layer
	 * @param signingTime the signing time; if <code>null</code>, the current time is used
	 * @param signerCert the certificate containing the verification key
	 * @param additionalCerts all additional certificates that shall be included in the signed data
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm
	 * @param encryptKeyPreferenceCert the certificate which is prefered by the signer in order 
	 *			to receive encrypted messages (SMIMEEncryptionKeyPreference attribute); may be <code>null</code>
	 * @param addMSExchangeEncryptionPreference flag describing whether we shall add the MSOEEncryptionKeyPreference attribute or not.
	 * @param addContentAsSeparateLayer passed to the constructor of the signed content
	 * @param layers the resolved layers of the message to be signed
	 * @return the signed content structure
	 */
	public SignedContent createSignedContent(PrivateKey signerKey,
					Date signingTime,
					X509Certificate signerCert,
					X509Certificate[] additionalCerts,
					AlgorithmID digestAlgorithm,
					AlgorithmID signatureAlgorithm,
					X509Certificate encryptKeyPreferenceCert,
					boolean addMSExchangeEncryptionPreference,
					boolean addContentAsSeparateLayer,
					ESSLayers layers)
						throws ESSException, 
							CodingException,
							MessagingException,
							SignatureException,
							NoSuchAlgorithmException
	{
		return createSignedContent(null, 
									signerKey, 
									signingTime, 
									signerCert,
									additionalCerts,
									digestAlgorithm,
									signatureAlgorithm,
									encryptKeyPreferenceCert,
									addMSExchangeEncryptionPreference,
									addContentAsSeparateLayer,
									layers);
	}

	/**
	 * Creates a signed content structure using an already prepared <code>SignerInfo</code>.
	 *
	 * @param signerInfo the signer info to be added.
	 * @param additionalCerts all additional certificates that shall be included in the signed data
	 * @param addContentAsSeparateLayer passed to the constructor of the signed content
	 * @param layers the resolved layers of the message to be signed
	 *
	 * @return the signed content structure containing the signed data.
	 */
	public SignedContent createSignedContent(SignerInfo signerInfo,
				X509Certificate[] additionalCerts,
				boolean addContentAsSeparateLayer,
				ESSLayers layers)
						throws ESSException, 
							CodingException,
							MessagingException,
							SignatureException,
							NoSuchAlgorithmException
	{
		return createSignedContent(signerInfo, 
									null, 
									null, 
									null,
									additionalCerts,
									null,
									null,
									null,
									false,
									addContentAsSeparateLayer,
									layers);
	}


	/**
	 * Creates a signed content structure containing enhanced S/MIME attributes according to 
	 * RFC 2634. Either signerInfo or signerKey/signerCert must be non-<code>null</code>.
	 *
	 * @param signerInfo the signer info to be added; if <code>null</code>, a new signer is created
	 *			from signerKey and signerCert.
	 * @param signerKey the key used for signing the new outer layer
	 * @param signingTime the signing time
	 * @param signerCert the certificate containing the verification key
	 * @param additionalCerts all additional certificates that shall be included in the signed data
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm
	 * @param encryptKeyPreferenceCert the certificate which is prefered by the signer in order 
	 *			to receive encrypted messages (SMIMEEncryptionKeyPreference attribute)
	 * @param addMSExchangeEncryptionPreference flag describing whether we shall add the MSOEEncryptionKeyPreference attribute or not.
	 * @param addContentAsSeparateLayer passed to the constructor of the signed content
	 * @param layers the resolved layers of the message to be signed
	 * @return the signed content structure
	 */
	private SignedContent createSignedContent(SignerInfo signerInfo,
				PrivateKey signerKey,
				Date signingTime,
				X509Certificate signerCert,
				X509Certificate[] additionalCerts,
				AlgorithmID digestAlgorithm,
				AlgorithmID signatureAlgorithm,
				X509Certificate encryptKeyPreferenceCert,
				boolean addMSExchangeEncryptionPreference,
				boolean addContentAsSeparateLayer,
				ESSLayers layers)
						throws ESSException,
							CodingException,
							MessagingException,
							SignatureException,
							NoSuchAlgorithmException
	{
		// The debug prefix combines the MLA prefix with the prefix given to resolve, giving
		// "mla(msg)", or uses whichever of the two is not null.
		String newMessagePrefix = this.debugPrefix;
		if (layers != null)
		{
			String messagePrefix = layers.getMessagePrefix();
			if (messagePrefix != null)
			{
				if (this.debugPrefix != null)
				{
					newMessagePrefix = this.debugPrefix + "(" + messagePrefix + ")";
				}
				else
				{
					newMessagePrefix = messagePrefix;
				}
			}
		}

		// check the creation parameters
		if (signerInfo == null)
		{
			if (signerKey == null)
			{
				String nothingToSign = "Cannot create signature. Missing private key of signer!";
				printDebug(nothingToSign, newMessagePrefix);
				throw new NullPointerException(nothingToSign);
			}
			if (signerCert == null)
			{
				String nothingToSign = "Cannot create signature. Missing signer certificate!";
				printDebug(nothingToSign, newMessagePrefix);
				throw new NullPointerException(nothingToSign);
			}
		}

		// check the present layer selections
		if (layers == null || layers.getNumberOfLayers() == 0)
		{
			String nothingToSign = "Nothing to sign. No layers available.";
			printDebug(nothingToSign, newMessagePrefix);
			throw new NullPointerException(nothingToSign);
		}


		SignedESSLayer signedLayer = null;	// the signed layer to be used for attribute creation (may stay null if not present)
		Object content; // the object to be signed

		SignedContent signedState = new SignedContent(addContentAsSeparateLayer);
		signedState.checkForSMimeParts(false);

		printDebug("Prepare for signing...", newMessagePrefix);
		int index;
		// search for signed layer (=outer layer)
		printDebug("Searching for signed outer layer.", newMessagePrefix);
		// An existing signed outer layer must verify completely before it is wrapped in a new
		// signature. A single invalid signer aborts the signing, whatever stopOnInvalidSignature
		// is set to.
		if ((index = 
			layers.getIndexOfOuterSignedLayer()) != -1)
		{
			printDebug("Detected signed outer layer", newMessagePrefix);
			signedLayer = (SignedESSLayer)layers.getLayerAtIndex(index);
			// check signatures of outer layer
			printDebug("Check signatures of signed outer layer", newMessagePrefix);
			if (!signedLayer.allSignaturesValid())
			{
				String incomplete = "Signature verfication problem: not all signatures in signed outer layer are valid.";
				printDebug(new StringBuffer().append(
			                                    		incomplete).append(" Check the corresponding SignerInfoVerificationResult.").toString(), newMessagePrefix);
				throw new SignatureException(incomplete);			
			}
		}
		else
		{
			printDebug("No signed outer layer present.", newMessagePrefix);
		}

		// check for an enveloped layer and expand it if present
		printDebug("Searching for enveloped layer.", newMessagePrefix);
		// An enveloped layer takes priority over the signed layer as the content to sign: it is
		// expanded for the configured recipients, and the result becomes the signed content.
		if ((index = layers.getIndexOfEnvelopedLayer()) != -1)
		{
			printDebug("Detected enveloped layer. Trying to expand.", newMessagePrefix);
			// Expansion needs encryption info, so setEncryptionInfo must be called before signing
			// any message that has an enveloped layer.
			if (this.encryptionInfo == null)
			{
				throw new NullPointerException("Cannot expand enveloped layer. Missing required encryption info.");
			}
			SMimeContent sMimeContent = 
				((EnvelopedESSLayer)layers.getLayerAtIndex(index)).
						expand(this.encryptionInfo.getOriginatorInfo(), 
						this.encryptionInfo.getRecipientInfos(),
						this.encryptionInfo.getContentEncryptionAlgorithm(), 
						this.encryptionInfo.getKeyLength());
			signedState.setContent(sMimeContent, sMimeContent.getContentType());
		}
		else
		{
			printDebug("No enveloped layer included.", newMessagePrefix);
			// check whether signed layer exists
			if (signedLayer != null)
			{
				printDebug("Signing content of original outer layer.", newMessagePrefix);
				signedState.setDataHandler(signedLayer.getDataHandler());
			}
			else // no signed outer layer; sign the outermost layer
			{
				printDebug("No signed outer layer, no enveloped layer. Signing outermost layer.", newMessagePrefix);
				ESSLayer layer = layers.getOutermostLayer();
				DataHandler dataHandler = layer.getDataHandler();
				if (dataHandler != null)
				{
					signedState.setDataHandler(dataHandler);
				}
				else
				{
					try
					{
						content = layer.getContent();
					}
					catch (IOException ex)
					{
						throw new MessagingException(new StringBuffer().append(
			                                    		"Error accessing content of outermost layer: ").append(
			                                    		ex.getMessage()).toString());
					}
					// The order of these checks matters. The content type is taken from the object
					// only when it can supply one; a Multipart gets its type from the multipart
					// itself.
					if (content instanceof Part)
					{
						signedState.setContent(content, ((Part)content).getContentType());
					}
					else if (content instanceof CryptoContent)
					{
						signedState.setContent(content, ((CryptoContent)content).getContentType());
					}
					else if (content instanceof Multipart)
					{
						signedState.setContent((Multipart)content);
					}
					else
					{
						throw new ESSException(
							"Cannot set signed content; missing content type information!");
					}
				}
			}
		}

		// set all extra certificates
		signedState.setCertificates(additionalCerts);

		// sign the outer layer and add attributes
		printDebug("Sign new outer layer.", newMessagePrefix);
		// A prepared signerInfo is added as it is. No ML expansion history, signing time or
		// preference attributes are added for it.
		if (signerInfo == null)
		{
			try
			{
				// add signature
				signedState.addSigner(
										signerKey, signerCert, 
										digestAlgorithm,
										signatureAlgorithm,
										createSignedAttributes(signedLayer,
										signingTime,
										this.receiptPolicy,
										encryptKeyPreferenceCert, 
										addMSExchangeEncryptionPreference,
										newMessagePrefix));
			}
			catch (iaik.asn1.CodingException ex)
			{
				printDebug("Attribute encoding error: " + ex.getMessage(), newMessagePrefix);
				throw ex;
			}
			catch (NoSuchAlgorithmException ex)
			{
				printDebug(new StringBuffer().append(
			                                    		"Error creating SignerInfo: Algorithm not supported: ").append(
			                                    		ex.toString()).toString(), newMessagePrefix);
				throw ex;
			}
		}
		else
		{
			signedState.addSigner(signerInfo);
		}
		printDebug("Done. Message signed.", newMessagePrefix);
		return signedState;
	}


	/**
	 * Creates all signed attributes for the outer layer to be signed. 
	 * 
	 * @param outerLayer the signed outer layer already present. If set to <code>null</code>, 
	 *			we generate the attributes from scratch (a new
	 *			MLExpansionHistory is created).
	 * @param signingTime the signing time used in the SigningTime signed attribute
	 * @param receiptPolicy the receipt policy for ML expansion
	 * @param signerCert the certificate used for the encryption key preference attributes;
	 *			may be <code>null</code>
	 * @param addMSExchangeEncryptionPreference flag describing whether we shall add the MSOEEncryptionKeyPreference attribute or not.
	 * @param prefix the prefix to be printed when debugging statements are output 
	 *			(may be <code>null</code> when no prefix is wanted).
	 */
	protected Attribute[] createSignedAttributes(SignedESSLayer outerLayer,
					Date signingTime,
					MLReceiptPolicy receiptPolicy,
					X509Certificate signerCert,
					boolean addMSExchangeEncryptionPreference,
					String prefix)
						throws iaik.asn1.CodingException, ESSException
	{
		// create signed attributes (prepare for adding since we are adding an outer layer)
		Attributes signedAttributes = new Attributes();
		MLExpansionHistory mlExpansionHistory = null;
		
		printDebug("Create set of attributes to be included in signature.", prefix);

		// check for an existing signed outer layer because we
		// must copy its attributes
		if (outerLayer != null)
		{
			printDebug("Signed outer layer is present. Copying attributes.", prefix);
			SignerInfo signerInfo = null;
			try
			{
				// only the first signer info of the outer layer is used
				signerInfo = ((SignedContent)outerLayer.getContent()).getSignerInfos()[0];
			}
			catch (Exception ex)
			{
				String errorStatement = new StringBuffer().append(
			                                    		"Error parsing signed outer layer: ").append(
			                                    		ex.toString()).toString();
				printDebug(errorStatement, prefix);
				throw new ESSException(errorStatement);
			}
			// copy the signed attributes (may also be <code>null</code>)
			Attribute[] attributes = signerInfo.getSignedAttributes();
			if (attributes != null)
			{
				for (int i = 0; i < attributes.length; i++)
				{
					Attribute attribute = attributes[i];
					ObjectID type = attribute.getType();
					// The history is not copied as it is. It is held back so that a new MLData
					// entry can be appended before it is added once, as the last attribute.
					if (type.equals(ObjectID.mlExpandHistory))
					{
						/* take over the ML expansion history of the outer layer */
						mlExpansionHistory = (MLExpansionHistory)attribute.getAttributeValue();
					}
					else if (
						// handled seperately
						(type.equals(ObjectID.messageDigest)) ||
						(type.equals(ObjectID.signingTime)) ||
						(type.equals(ObjectID.smimeCapabilities)) ||
						(type.equals(ObjectID.encrypKeyPref)) ||
						(type.equals(MSOEEncryptionKeyPreference.oid)))
					{
						continue;
					}
					else
					{
						printDebug(new StringBuffer().append(
			                                    		"Copy ").append(type.getName()).append(" attribute").toString(), prefix);
						signedAttributes.addAttribute(attribute);
					}
				}
			}
		}
		printDebug("Add SigningTime attribute.", prefix);
		SigningTime signingTimeAttr =
			(signingTime == null) ? new SigningTime() : new SigningTime(signingTime);
		signedAttributes.addAttribute(new Attribute(signingTimeAttr));
		// SMimeCapabilities
		printDebug("Add SMimeCapabilities attribute", prefix);
		signedAttributes.addAttribute(new Attribute(SMimeUtil.makeSMIMECapabilitiesAttribute()));
		// SMIMEEncryptionKeyPreference attribute
		if (signerCert != null)
		{
			printDebug("Add SMIMEEncryptionKeyPreference attribute", prefix);
			IssuerAndSerialNumber encryptionKeyCert = new IssuerAndSerialNumber(signerCert);
			SMIMEEncryptionKeyPreference smimeEncryptionKeyPreference =
				new SMIMEEncryptionKeyPreference(encryptionKeyCert);
			signedAttributes.addAttribute(new Attribute(smimeEncryptionKeyPreference));
			if (addMSExchangeEncryptionPreference)
			{
				printDebug("Add MSOEEncryptionKeyPreference attribute", prefix);
				MSOEEncryptionKeyPreference msoeEncryptKeyPreference = new MSOEEncryptionKeyPreference(encryptionKeyCert);
				signedAttributes.addAttribute(new Attribute(msoeEncryptKeyPreference));
			}
		}

		printDebug("Add MLExpansionHistory attribute", prefix);
		MLData lastMLData = null;
		// An MLExpansionHistory entry cannot be built without this list's identifier. MLAs created
		// with the no-argument constructor therefore fail here on every signing.
		if (this.mailListIdentifier == null)
		{
			printDebug("Error: Cannot create MLData; missing mail list identifier!", prefix);
			throw new NullPointerException("Cannot create MLData; missing mail list identifier!");
		}
		// The MLData time is the same value as the SigningTime attribute when signingTime is
		// given. When it is null, the two are taken from separate clock reads and may differ
		// slightly.
		MLData newMLData = 
			new MLData(this.mailListIdentifier, 
							(signingTime == null) ? new Date() : signingTime);

		// Without an expansion history from an outer layer, the new MLData takes this MLA's
		// receipt policy as it is. With one, that policy is merged with the policy of the last
		// MLData entry and the new entry is appended. This keeps the history in the order in which
		// the lists expanded the message.
		if (mlExpansionHistory == null)
		{
			printDebug("Create new MLExpansionHistory attribute", prefix);
			newMLData.setMLReceiptPolicy(receiptPolicy);
			mlExpansionHistory = new MLExpansionHistory(newMLData);
		}
		else
		{
			printDebug("Update MLExpansionHistory attribute from outer layer", prefix);
			lastMLData = mlExpansionHistory.getLastMLData();
			MLReceiptPolicy mergedReceiptPolicy = 
				mergeReceiptPolicies(lastMLData.getMLReceiptPolicy(), receiptPolicy, prefix);
			newMLData.setMLReceiptPolicy(mergedReceiptPolicy);
			mlExpansionHistory.addMLData(newMLData);
		}
		signedAttributes.addAttribute(new Attribute(mlExpansionHistory));
		return signedAttributes.toArray();
	}



	/**
	 * This is a helper mehod that merges two arrays of general name lists.
	 * 
	 * @param generalNames1 first array of <code>GeneralNames</code>
	 * @param generalNames2 second array of <code>GeneralNames</code>
	 *
	 * @return the merge result containing all items in generalNames1, and all
	 *			new items from <code>generalNames2</code> (value appended to 
	 *			the total list). Equal items are only added once.
	 */
	private static GeneralNames[] mergeGeneralNames(GeneralNames[] generalNames1, GeneralNames[] generalNames2)
	{
		// Both arrays must be non-null, or this throws a NullPointerException. The result keeps
		// every entry of generalNames1 in order, then appends only those entries of generalNames2
		// not already present. For example, A = {x, y} and B = {y, z} give {x, y, z}. Duplicates
		// inside generalNames1 itself are kept.
		Vector resultVector = new Vector(generalNames1.length + generalNames2.length);
		for (int i = 0; i < generalNames1.length; i++)
			resultVector.addElement(generalNames1[i]);

		for (int i = 0; i < generalNames2.length; i++)
		{
			// Vector.contains compares with equals, so duplicates are found only if GeneralNames
			// defines equality by value.
			if (resultVector.contains(generalNames2[i]) == false)
				resultVector.addElement(generalNames2[i]);
		}

		// result vector is packed into a GeneralNames array
		GeneralNames[] result = new GeneralNames[resultVector.size()];
		resultVector.copyInto(result);
		return result;
	}
	

	/**
	 * Creates a new MLA.
	 *
	 * @param mailListIdentifier the identifier of this mailing list.
	 */
	public MLA(EntityIdentifier mailListIdentifier)
	{
		// The no-argument constructor leaves the identifier null, which makes
		// createSignedAttributes fail.
		this();
		this.mailListIdentifier = mailListIdentifier;
	}

	/**
	 * Creates a new MLA.
	 *
	 */
	public MLA()
	{
		
	}

}
