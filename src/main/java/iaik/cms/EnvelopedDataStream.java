package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import javax.crypto.SecretKey;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the CMS EnvelopedData type.
 * It is returned when a CMS message of the type EnvelopedData is parsed. It
 * provides the generation of new EnvelopedData structures.
 * 
 */
public class EnvelopedDataStream implements ContentStream, EOFListener {

	/** The EncryptedContentInfo part of this structure */
	protected EncryptedContentInfoStream encryptedContentInfo;

	/** The version of this EnvelopedData structure */
	protected int version = 0;

	/** The OriginatorInfo part of this structure */
	protected OriginatorInfo originatorInfo;

	/** The set of RecipientInfos for this EnvelopedData structure */
	protected Vector recipientInfos;

	/** The unprotected attributes of this EnvelopedData type. */
	protected Attribute[] unprotectedAttributes;

	/** The security provider */
	protected SecurityProvider securityProvider;

	// parsing
	private DerInputStream input;

    /**
     * The size of the block used if encoding the EncryptedContentInfo part.
     */
    protected int blockSize;
    
    protected SecretKey contentKey;
    
    protected boolean keysPending;
    
	/**
	 * Lazily loaded class object of iaik.asn1.structures.Attribute.
	 */
	static Class attributeClass;

    /**
     * A missing class is turned into an error rather than a checked exception. The class names
     * used here are expected to always be present at runtime.
     */
    static Class loadClass(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }

	/**
	 * Set the unprotected attributes.
	 * 
	 * @param unprotectedAttributes
	 *            The unprotected attributes to set.
	 */
	public void setUnprotectedAttributes(Attribute[] unprotectedAttributes) {
		this.unprotectedAttributes = unprotectedAttributes;
		updateVersion();
	}

	/** Debug mode flag */
	private static boolean debugMode = DebugCMS.getDebugMode()
			&& EnvelopedDataStream.debugMode;

	/**
	 * Set the security provider to use.
	 * 
	 * @param securityProvider
	 *            the security provider
	 * @see iaik.cms.SecurityProvider
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		// The provider is passed only to parts that have none of their own. Providers already set
		// on RecipientInfos or on the EncryptedContentInfo are kept.
		this.securityProvider = securityProvider;
		if (recipientInfos != null) {
			Object[] recipients = Util.toArray(recipientInfos);
			for (int i = 0; i < recipients.length; i++) {
				RecipientInfo info = (RecipientInfo) recipients[i];
				if (info.getSecurityProvider() == null) {
					info.setSecurityProvider(this.securityProvider);
				}
			}
		}
		if (encryptedContentInfo != null
				&& encryptedContentInfo.getSecurityProvider() == null) {
			encryptedContentInfo.setSecurityProvider(securityProvider);
		}
	}

    /**
     * Sets the RecipientInfos of this EnvelopedData structure.
     *
     * @param recipientInfos the RecipientInfo elements to be put into this EnvelopedData structure
     */
    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        // The list is cleared first, so this replaces the recipients rather than appending to
        // them. The version is recomputed as each recipient is added.
        this.recipientInfos.removeAllElements();
        for (int i = 0; i < recipientInfos.length; i++) {
            this.addRecipientInfo(recipientInfos[i]);
        }
    }

    /**
     * Adds a RecipientInfo to this EnvelopedData structure.
     *
     * @param recipientInfo the RecipientInfo element to be added to this EnvelopedData structure
     */
    public void addRecipientInfo(RecipientInfo recipientInfo) {
        // As in setSecurityProvider, a provider the RecipientInfo already carries is kept. Only a
        // missing one is filled in from this object.
        if (recipientInfo.getSecurityProvider() == null) {
            recipientInfo.setSecurityProvider(this.securityProvider);
        }
        this.recipientInfos.addElement(recipientInfo);
        updateVersion();
    }

    /**
     * Recalculates the version number from the originator info, the
     * recipient info types and the unprotected attributes.
     */
    private void updateVersion() {
        // The version is rebuilt from scratch on every change, so it always reflects the current
        // originator info, recipients and attributes, whatever order they were set in. For
        // example, originator info holding attribute certificates of type 2 gives 3. With no
        // originator info, one KEK recipient and attributes, the result is 2.
        version = 0;
        if (originatorInfo != null) {
            version = 2;
            if (originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
                version = 4;
            } else {
                CertificateSet certificateSet = originatorInfo.getCertificateSet();
                if (certificateSet.containsOtherCertificates()) {
                    version = 4;
                } else if (certificateSet.getAttributeCertificateType() == 2) {
                    version = 3;
                }
            }
        }
        // A version of 3 or 4 taken from the originator info can only be kept, so the recipients
        // are checked only below 3.
        if (version < 3) {
            Enumeration e = recipientInfos.elements();
            while (e.hasMoreElements()) {
                int recipientInfoType = ((RecipientInfo) e.nextElement()).getRecipientInfoType();
                // This relies on the ordering of the RecipientInfo type constants. Any type above
                // KEK_RECIPIENT_INFO forces version 3, and 3 is the highest the loop can reach, so
                // the scan stops there.
                if (recipientInfoType > RecipientInfo.KEK_RECIPIENT_INFO) {
                    version = 3;
                    break;
                }
                // A type between key transport and KEK raises the version to 2 but keeps scanning,
                // because a later recipient may still force 3.
                if (recipientInfoType > RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO) {
                    version = 2;
                }
            }
            // Unprotected attributes alone raise the version only to 2, and only if nothing else
            // already set it higher. An empty array counts as absent.
            if (version < 2 && unprotectedAttributes != null && unprotectedAttributes.length > 0) {
                version = 2;
            }
        }
    }

    /**
     * Set the OriginatorInfo of this EnvelopedData structure.
     *
     * @param originatorInfo the OriginatorInfo to be put into this EnvelopedData structure
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        this.originatorInfo = originatorInfo;
        updateVersion();
    }


	/**
	 * Sets the data input stream if this is used for encoding of EnvelopedData.
	 * 
	 * @param in
	 *            the data to be enveloped.
	 */
	public void setInputStream(InputStream in) {
		// The EncryptedContentInfo is missing only after the protected no-argument constructor.
		// Both the encoding and the decoding constructors create it.
		if (encryptedContentInfo != null) {
			encryptedContentInfo.setInputStream(in);
		} else {
			throw new NullPointerException("Cannot set content input stream. "
					+ "Internal EncryptedContentInfo not initialized!");
		}
	}

	// implementation of ContentStream interface

	/**
	 * Use this method to specify the size of the internal buffer which is used
	 * for the EncryptedContentInfo part.
	 * 
	 * @param blockSize
	 *            int the new size of the internal buffer
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Writes the DER encoding of this EnvelopedData to the given stream, using
	 * the given size for the internal buffer.
	 * 
	 * @param out
	 *            the OutputStream to write the DER encoding to
	 * @param blockSize
	 *            int the size of the internal buffer; if not positive, the
	 *            block size of this object is used
	 * @exception IOException
	 *                if an i/o error occurs.
	 */
	public void writeTo(OutputStream out, int blockSize) throws IOException {
		try {
			// A CMSException is turned into an IOException carrying only its message text, so
			// callers need to handle just one exception type.
			DerCoder.encodeTo(this.toASN1Object(blockSize), out);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

    /**
     * Writes the DER-encoded EnvelopedData of this object to the specified OutputStream.
     *
     * @param out the OutputStream to write the DER encoding to
     * @exception IOException if an i/o error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            DerCoder.encodeTo(this.toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }


	/**
	 * Creates a human-readable string describing this EnvelopedData type.
	 * 
	 * @param verbose
	 *            if true create a verbose output.
	 * @return the textual representation of this EnvelopedData.
	 */
	public String toString(boolean verbose) {
		StringBuffer ret = new StringBuffer();
		ret.append("Version: " + version + "\n");
		// Empty originator info is left out of the text, matching the encoding.
		if (originatorInfo != null && !originatorInfo.isEmpty()) {
			ret.append("originatorInfo: " + originatorInfo + "\n");
		}
		if (verbose) {
			// The recipients are numbered from 1 in the verbose output.
			for (int i = 0; i < recipientInfos.size(); i++) {
				ret.append("RecipientInfo " + (i + 1) + ": {\n");
				Utils.printIndented(recipientInfos.elementAt(i).toString(),
						true, ret);
				ret.append("\n}\n");
			}
		} else {
			ret.append("RecipientInfos: " + recipientInfos.size() + "\n");
		}

        ret.append("EncryptedContentInfo: {\n");
        Utils.printIndented(encryptedContentInfo.toString(), true, ret);
        ret.append("\n}");

        if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
            ret.append("\nUnprotected attributes: {\n");
            for (int i = 0; i < unprotectedAttributes.length; i++) {
                Utils.printIndented(unprotectedAttributes[i].toString(),
                        false, ret);
            }
            ret.append("\n}");
        }

        return ret.toString();
    }

    /**
     * Creates a human-readable string describing this EnvelopedData data.
     *
     * @return the textual representation of this EnvelopedData object.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Creates an ASN1Object representing this object's data.
     *
     * @param blockSize the blocksize to use for encryption.
     * @return the DER encodable ASN.1 encoding of this EnvelopedData object.
     */
    protected iaik.asn1.ASN1Object toASN1Object(int blockSize) throws CMSException {
    	// A block size of zero or less falls back to the block size of this object, which the
    	// constructor sets to 2048.
    	if (blockSize <= 0) {
    		blockSize = this.blockSize;
    	}
        // At least one recipient is required. Otherwise no one could recover the content key.
        if (recipientInfos == null || recipientInfos.size() == 0) {
            throw new CMSException("No recipients specified.");
        }
        // The content key is handed to every recipient only here, at encoding time, so recipients
        // added after construction still receive it. keysPending makes this happen once per
        // object: a second encode does not encrypt the key again. When contentKey is null (an
        // object built from parsed parts), the RecipientInfos are written as they are.
        if (contentKey != null && keysPending) {
        	for (Enumeration e = recipientInfos.elements(); e.hasMoreElements();) {
        		((RecipientInfo) e.nextElement()).encryptKey(contentKey);
        	}
        	keysPending = false;
        }
        // The block size is applied to the content before the content is encoded in the following
        // steps.
        encryptedContentInfo.setBlockSize(blockSize);

        SEQUENCE result = new SEQUENCE(true);
        try {
            // The components are added in the order EnvelopedData requires: version, optional [0]
            // originatorInfo, recipientInfos, encryptedContentInfo, optional [1] attributes.
            result.addComponent(new INTEGER(version));
            // Originator info that is present but empty is left out entirely, as in toString.
            if (originatorInfo != null && !originatorInfo.isEmpty()) {
                result.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
            }
            result.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
            result.addComponent(encryptedContentInfo.toASN1Object());
            // An empty attribute array is treated like null, so the optional [1] field is omitted.
            if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
            	ASN1Object unprotAtts = ASN.createSetOf(unprotectedAttributes);
            	CON_SPEC conSpec = new CON_SPEC(1, unprotAtts, true); // IMPLICIT
                result.addComponent(conSpec);
            }
            return result;
        } catch (iaik.asn1.CodingException ex) {
            throw new CMSException(ex.toString());
        }
    }

	public iaik.asn1.ASN1Object toASN1Object() throws CMSException {
		// A block size of -1 selects the block size of this object.
		return toASN1Object(-1);
	}

	/**
	 * Prepare this EnvelopedDataStream for decoding with the specified private
	 * key of the recipient.
	 * 
	 * @param key
	 *            Key of the recipient.
	 * @param recipient
	 *            X.509 Certificate of the recipient.
	 * @return the contentEncryptionKey used for encryption of
	 *         the encapsulated data.
	 * @exception InvalidKeyException
	 *                if the content encryption key cannot be decrypted with the
	 *                specified private key.
	 * @exception CMSException
	 *                if no matching RecpientInfo structure is found or if some
	 *                other parsing or decoding error occurs.
	 * @see iaik.x509.X509Certificate
	 */
	public SecretKey setupCipher(Key key, X509Certificate recipient)
			throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
		RecipientInfo recipientInfo = null;
		CertificateIdentifier recipientID = null;

		// find the RecipientInfo for the recipient certificate
		Enumeration e = recipientInfos.elements();

		// The first RecipientInfo that matches the certificate wins. The loop variable still holds
		// that match after the break.
		while (e.hasMoreElements()) {
			recipientInfo = (RecipientInfo) e.nextElement();
			recipientID = recipientInfo.isRecipientInfoFor(recipient);
			if (recipientID != null) {
				break;
			}
		}
		// A null recipientID after the loop covers both an empty recipient list and no match at
		// all.
		if (recipientID == null) { // no matching recipient info
			throw new CMSException(
					"No recipient for the given recipient identifier included!");
		}

		// The content-encryption algorithm name is passed so that the decrypted key is built for
		// the cipher that will decrypt the content.
		SecretKey decryptedKey = recipientInfo.decryptKey(key, recipientID,
				encryptedContentInfo.getContentEncryptionAlgorithm()
						.getRawImplementationName());

		setupCipher(decryptedKey);

		return decryptedKey;
	}

	/**
	 * Prepare this EnvelopedDataStream for decoding with the specified private
	 * key of the recipient.
	 * 
	 * @param key
	 *            Key of the recipient.
	 * @param recipientKeyID
	 *            Key identifier of the recipient
	 * @return the contentEncryptionKey used for encryption of
	 *         the encapsulated data
	 * @exception InvalidKeyException
	 *                if the content encryption key cannot be decrypted with the
	 *                specified private key.
	 * @exception CMSException
	 *                if no matching RecpientInfo structure is found or if some
	 *                other parsing or decoding error occurs.
	 */
	public SecretKey setupCipher(Key key, KeyIdentifier recipientKeyID)
			throws InvalidKeyException, NoSuchAlgorithmException, CMSException {

		// find the RecipientInfo for this recipientKeyID
		RecipientInfo recipientInfo = getRecipientInfo(recipientKeyID);
		if (recipientInfo == null) { // no matching recipient info
			throw new CMSException(
					"No recipient for the given recipient identifier included!");
		}

		SecretKey decryptedKey = recipientInfo.decryptKey(key, recipientKeyID,
				encryptedContentInfo.getContentEncryptionAlgorithm()
						.getRawImplementationName());

		setupCipher(decryptedKey);

		return decryptedKey;
	}

	/**
	 * Prepare this EnvelopedDataStream for decoding with the specified private
	 * key of the recipient.
	 * 
	 * @param key
	 *            Key of the recipient.
	 * @param recipientIndex
	 *            index of the RecipientInfo of the recipient
	 * @return the contentEncryptionKey used for encryption of
	 *         the encapsulated data.
	 * @exception InvalidKeyException
	 *                if the content encryption key cannot be decrypted with the
	 *                specified private key.
	 * @exception CMSException
	 *                if some parsing or decoding error occurs.
	 */
	public SecretKey setupCipher(Key key, int recipientIndex)
			throws InvalidKeyException, NoSuchAlgorithmException, CMSException {

		// Indexes follow the order in which RecipientInfos appear in the structure, counted from
		// 0.
		if ((recipientIndex < 0) || (recipientIndex >= recipientInfos.size())) {
			throw new ArrayIndexOutOfBoundsException(
					"RecipientInfo index out of bounds!");
		}

		// decrypt the contentEncryptionKey
		RecipientInfo recipientInfo = (RecipientInfo) recipientInfos
				.elementAt(recipientIndex);
		// No identifier is passed because the RecipientInfo was selected by its position rather
		// than by a lookup.
		SecretKey decryptedKey = recipientInfo.decryptKey(key, null,
				encryptedContentInfo.getContentEncryptionAlgorithm()
						.getRawImplementationName());

		setupCipher(decryptedKey);

		return decryptedKey;
	}

	/**
	 * This method is used to setup the contentEncryptionKey for the
	 * EncryptedContentInfo structure.
	 * 
	 * @param contentEncryptionKey
	 *            The (previously decrypted) key for content decryption.
	 */
	public void setupCipher(Key contentEncryptionKey)
			throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
		// Only the EncryptedContentInfo is prepared here. Decryption happens as the content stream
		// returned by getInputStream is read.
		encryptedContentInfo.setupCipher(contentEncryptionKey);
	}

	// implementation of EOFListener interface

	/**
	 * Called when EOF is received on the inputstream which is used for
	 * decoding. Continues parsing after stream data has been read.
	 */
	public void notifyEOF() throws IOException {

		// This is called once the encrypted content has been read to its end. The only field that
		// may follow is the optional unprotected attributes. If no context-specific tag comes
		// next, nothing is parsed and the attributes stay unset.
		if (!input.nextIsContextSpecific()) {
			return;
		}
  	  try {
		  int tag = input.readContextSpecific(17);
		  switch (tag) {
		      // Only tag 1 is accepted after the encrypted content; any other tag fails the parse
		      // with an IOException.
		      case 1: // unprotectedAttributes
		          unprotectedAttributes = (Attribute[])  ASN.parseSequenceOf(DerCoder.decode(input),
		          		attributeClass != null ? attributeClass : (attributeClass = loadClass("iaik.asn1.structures.Attribute")));
		          break;
		      default:
		    	  throw new IOException("Error parsing unprotected attributes. Invalid tag: " + tag);
		  }
  	  } catch (CodingException ex) {
  		  // Coding errors are rethrown as IOException because this callback runs inside stream
  		  // reading and may only throw IOException.
  		  throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
  	  }
	}

	/*
	 * get- and set-methods
	 */

	/**
	 * The version number of this EnvelopedData structure.
	 * 
	 * @return the version.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Returns the unprotected attributes; an empty array if none are set.
	 * 
	 * @return the attributes.
	 */
	public Attribute[] getUnprotectedAttributes() {
		// The empty array is stored back into the field, so later calls return the same instance.
		// Encoding and toString still omit the attributes because the length is 0.
		if (unprotectedAttributes == null) {
			unprotectedAttributes = new Attribute[0];
		}
		return unprotectedAttributes;
	}

	/**
	 * Get a unprotected Attribute, given its ID. Should there be more than one
	 * instance of this Attribute, simply the first one is returned.
	 * 
	 * @param id
	 *            the ObjectID of the requested Attribute.
	 * @return the requested attributes.
	 */
	public Attribute getUnprotectedAttribute(ObjectID id) {
		// Returns the first attribute of the given type, or null when there are no attributes or
		// none match.
		if (unprotectedAttributes != null) {
			for (int i = 0; i < unprotectedAttributes.length; i++) {
				if (unprotectedAttributes[i].getType().equals(id)) {
					return unprotectedAttributes[i];
				}
			}
		}

		return null;
	}

	/**
	 * Returns the security provider.
	 * 
	 * @return the security provider
	 * @see iaik.cms.SecurityProvider
	 */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * Return an array of RecipientInfo structures of the specified type, in
	 * the order in which they are contained in this EnvelopedData.
	 * 
	 * 
	 * @param recipientInfoType
	 *            the type of the requested RecipientInfos.
	 * @return an array of RecipientInfo structures.
	 * 
	 */
	public RecipientInfo[] getRecipientInfos(int recipientInfoType) {
		Enumeration recipients = recipientInfos.elements();
		Vector result = new Vector();
		while (recipients.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) recipients
					.nextElement();
			// Recipients are matched by exact type, and the result keeps their original order. If
			// none match, the array is empty, never null.
			if (recipientInfo.getRecipientInfoType() == recipientInfoType) {
				result.addElement(recipientInfo);
			}
		}
		RecipientInfo[] resultInfos = new RecipientInfo[result.size()];
		result.copyInto(resultInfos);
		return resultInfos;
	}

	static Class recipientInfoClass;

    /**
     * Return an array of all RecipientInfo objects.
     *
     * @return an array with the RecipientInfo elements of this EnvelopedData.
     */
    public RecipientInfo[] getRecipientInfos() {
    	// The RecipientInfo class object is looked up on first use and cached in the static field.
    	// The result is an array typed as RecipientInfo[], so the cast holds.
    	return (RecipientInfo[]) Util.toArray(recipientInfos, recipientInfoClass != null ? recipientInfoClass : (recipientInfoClass = loadClass("iaik.cms.RecipientInfo")));
    }

	/**
	 * Return the RecipientInfo for the specified recipient certificate.
	 * 
	 * 
	 * @param recipient
	 *            a certificate of a recipient.
	 * @return a RecipientInfo structure for the specified recipient certificate
	 *         or null if no such RecipientInfo exists.
	 * 
	 */
	public RecipientInfo getRecipientInfo(X509Certificate recipient) {
		Enumeration recipients = recipientInfos.elements();
		while (recipients.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) recipients
					.nextElement();
			// Only whether some identifier matched matters here. Which identifier matched is
			// discarded.
			if (recipientInfo.isRecipientInfoFor(recipient) != null) {
				return recipientInfo;
			}
		}
		return null;
	}

	/**
	 * Return the RecipientInfo for the specified recipient identifier.
	 * 
	 * 
	 * @param recipientID
	 *            an identifier of a recipient.
	 * @return a RecipientInfo structure for the specified recipient identifier
	 *         or null if no such RecipientInfo exists.
	 */
	public RecipientInfo getRecipientInfo(KeyIdentifier recipientID) {
		Enumeration recipients = recipientInfos.elements();
		while (recipients.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) recipients
					.nextElement();
			if (recipientInfo.isRecipientInfoFor(recipientID)) {
				return recipientInfo;
			}
		}
		return null;
	}

	/**
	 * The OriginatorInfo of this EnvelopedData structure.
	 * 
	 * @return the OriginatorInfo.
	 */
	public OriginatorInfo getOriginatorInfo() {
		return originatorInfo;
	}

    /**
     * Returns the input stream where one can read data from.
     *
     * @return the InputStream to read from.
     */
    public InputStream getInputStream() {
        // After decoding, this stream yields content only once a cipher has been set up with one
        // of the setupCipher methods.
        return encryptedContentInfo.getInputStream();
    }

    /**
     * The EncryptedContentInfoStream of this EnvelopedData structure.
     *
     * @return the encryptedContentInfo structure.
     */
    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public ObjectID getContentType() {
        return ObjectID.cms_envelopedData;
    }

    /**
     * Returns the size of the internal buffer used for processing the EncryptedContentInfo
     * portion of this EnvelopedDataStream.
     *
     * @return the size of the internal buffer used for processing (en|de)cryption operations.
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Decodes an EnvelopedData structure, optionally wrapped in a ContentInfo,
     * from the given stream. The unprotected attributes are parsed after the
     * encrypted content has been read.
     *
     * @param in the InputStream to read from
     * @exception CMSParsingException if a parsing error occurs
     * @exception IOException if an IO error occurs
     */
    public void decode(InputStream in) throws CMSParsingException, IOException {
        if (!(in instanceof DerInputStream)) {
            in = new DerInputStream(in);
        }
        DerInputStream content = ((DerInputStream) in).readSequence();
        // a leading OBJECT IDENTIFIER means the structure is wrapped in a ContentInfo
        if (content.nextTag() == 6) {
            // A leading object identifier means a ContentInfo wrapper. Its content type must be
            // EnvelopedData, and the actual structure then sits inside the explicit [0] field.
            if (!content.readObjectID().equals(ObjectID.cms_envelopedData)) {
                throw new CMSParsingException("Content type not EnvelopedData!");
            }
            input = content.readContextSpecific().readSequence();
        } else {
            input = content;
        }
        // On decoding, the version is taken as read from the stream and is not recomputed. It
        // changes only if a setter later calls updateVersion.
        version = input.readInteger().intValue();
        if (input.nextIsContextSpecific()) {
            // The only context-specific field allowed before the RecipientInfos is OriginatorInfo
            // with tag 0; any other tag is rejected.
            int tag = input.readContextSpecific(16);
            if (tag != 0) {
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
            }
            originatorInfo = new OriginatorInfo(input);
        }
        // The fields must be parsed in stream order: version, optional originator info,
        // recipients, then the encrypted content. The unprotected attributes can be read only
        // after the content has been consumed.
        RecipientInfo[] infos = RecipientInfo.parseRecipientInfos(input, this.securityProvider);
        recipientInfos = Util.getVector(infos);
        // Certificates can only be looked up for key-agree originators if non-empty originator
        // info was sent along with the message.
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
                    KeyAgreeRecipientInfo keyAgreeInfo = (KeyAgreeRecipientInfo) infos[i];
                    KeyIdentifier originator = keyAgreeInfo.getOriginator();
                    // Originators with a null identifier or with key id type 4 are skipped. Only
                    // the other identifier types are looked up as certificate identifiers.
                    if (originator != null && originator.getKeyIdType() != 4) {
                        try {
                            // take the originator public key from the originator certificate
                            X509Certificate originatorCert = originatorInfo.getCertificate((CertificateIdentifier) originator);
                            if (originatorCert != null) {
                                // If no certificate matches, the RecipientInfo is left unchanged.
                                // A failed lookup is swallowed so that parsing can continue.
                                keyAgreeInfo.setOriginatorPublicKey(originatorCert.getPublicKey(), null);
                            }
                        } catch (Exception ex) {
                            // originator certificate not available; ignore
                        }
                    }
                }
            }
        }
        // The encrypted content is not read at this point. Its stream is wrapped next so that
        // reaching its end triggers notifyEOF.
        encryptedContentInfo = new EncryptedContentInfoStream(input);
        // On decoding, the provider may still be null here when the single-argument constructor
        // was used.
        encryptedContentInfo.setSecurityProvider(this.securityProvider);
        // get notified when the content has been read to parse the remaining fields
        encryptedContentInfo.contentStream = new NotifyEOFInputStream(encryptedContentInfo.contentStream);
        ((NotifyEOFInputStream) encryptedContentInfo.contentStream).addEOFListener(this);
    }

 
    protected EnvelopedDataStream() {
      	// Every constructor runs this first, so recipientInfos is never null and the default block
      	// size is always 2048.
      	recipientInfos = new Vector();
      	blockSize = 2048;
    }

    /**
     * Builds up a new EnvelopedDataStream instance from the specified InputStream.
     *
     * @param in the InputStream to read from
     * @param securityProvider the security provider to be used
     * @exception CMSParsingException if a parsing error occurs
     * @exception IOException if an IO error occurs
     */
    public EnvelopedDataStream(InputStream in, SecurityProvider securityProvider) throws IOException,
            CMSParsingException {
        this();
        // The provider must be set before decode, because the parsed RecipientInfos and the
        // EncryptedContentInfo receive it during parsing.
        this.securityProvider = securityProvider;
        decode(in);
    }

    /**
     * Builds up a new EnvelopedDataStream instance from the specified InputStream.
     *
     * @param in the InputStream to read from
     * 
     * @exception CMSParsingException if a parsing error occurs
     * @exception IOException if an IO error occurs
     */
    public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
        this(in, (SecurityProvider) null);
    }

    /**
     * This constructor takes the data of the specified input stream and 
     * envelops ("encrypts") it using the specified content-encryption algorithm.
     *
     * @param in the content data to be encapsulated
     * @param contentEncryptionAlgorithm the algorithm used to encrypt the data
     * @param keyLength the length of the key to be used for content encryption
     *
     * @exception NoSuchAlgorithmException if the specified algorithm is not supported 
     */
    public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
            throws NoSuchAlgorithmException {
        this(ObjectID.cms_data, in, contentEncryptionAlgorithm, keyLength, null);
    }

    /**
     * This constructor takes the data of the specified input stream and 
     * envelops ("encrypts") it using the specified content-encryption algorithm.
     * The key length will be taken from the defaults.
     *
     * @param in the content data to be encapsulated
     * @param contentEncryptionAlgorithm the algorithm used to encrypt the data
     *
     * @exception NoSuchAlgorithmException if the specified algorithm is not supported 
     */
    public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm)
            throws NoSuchAlgorithmException {
        this(ObjectID.cms_data, in, contentEncryptionAlgorithm, -1, null);
    }

    /**
     * This constructor takes the data of the specified input stream and 
     * envelops ("encrypts") it using the specified content-encryption algorithm.
     *
     * @param contentType the type of the content data
     * @param in the content data to be encapsulated
     * @param contentEncryptionAlgorithm the algorithm used to encrypt the data
     * @param keyLength the length of the key to be used for content encryption
     * @param securityProvider the security provider to be used
     *
     * @exception NoSuchAlgorithmException if the specified algorithm is not supported 
     */
    public EnvelopedDataStream(ObjectID contentType, InputStream in, AlgorithmID contentEncryptionAlgorithm,
            int keyLength, SecurityProvider securityProvider) throws NoSuchAlgorithmException {
        this();
        this.securityProvider = securityProvider;
        encryptedContentInfo = new EncryptedContentInfoStream(contentType, in);
        encryptedContentInfo.setSecurityProvider(securityProvider);
        // The generated content key is kept so that it can be encrypted for each recipient when
        // encoding. A key length of -1 selects the algorithm's default length.
        contentKey = encryptedContentInfo.setupCipher(contentEncryptionAlgorithm, keyLength);
        // The key is encrypted for the recipients later, in toASN1Object, so recipients can still
        // be added after this constructor.
        keysPending = true;
    }

    /**
     * This constructor takes the data of the specified input stream and 
     * envelops ("encrypts") it using the specified content-encryption algorithm.
     *
     * @param contentType the type of the content data
     * @param in the content data to be encapsulated
     * @param contentEncryptionAlgorithm the algorithm used to encrypt the data
     * @param keyLength the length of the key to be used for content encryption
     *
     * @exception NoSuchAlgorithmException if the specified algorithm is not supported 
     */
    public EnvelopedDataStream(ObjectID contentType, InputStream in, AlgorithmID contentEncryptionAlgorithm, int keyLength)
            throws NoSuchAlgorithmException {
        this(contentType, in, contentEncryptionAlgorithm, keyLength, null);
    }

    /**
     * This constructor takes the data of the specified input stream and 
     * envelops ("encrypts") it using the specified content-encryption algorithm.
     * The key length will be taken from the defaults.
     *
     * @param contentType the type of the content data
     * @param in the content data to be encapsulated
     * @param contentEncryptionAlgorithm the algorithm used to encrypt the data
     *
     * @exception NoSuchAlgorithmException if the specified algorithm is not supported 
     */
    public EnvelopedDataStream(ObjectID contentType, InputStream in, AlgorithmID contentEncryptionAlgorithm)
            throws NoSuchAlgorithmException {
        this(contentType, in, contentEncryptionAlgorithm, -1, null);
    }

	/**
	 * This constructor takes the parsed elements to generate a new
	 * EnvelopedData structure.
	 * 
	 * @param recipientInfos
	 *            the RecipientInfo elements to be put into this EnvelopedData
	 *            structure
	 * @param encryptedContentInfo
	 *            the ContentInfo to be put into this EnvelopedData structure
	 */
	public EnvelopedDataStream(RecipientInfo[] recipientInfos,
			EncryptedContentInfoStream encryptedContentInfo) {
		this();
		// Recipients are added while the provider is still null, so they keep whatever providers
		// they already carry.
		setRecipientInfos(recipientInfos);
		// The content is set after the recipients, which is fine because updateVersion does not
		// depend on the EncryptedContentInfo. No content key is held, so encoding writes the
		// RecipientInfos unchanged.
		this.encryptedContentInfo = encryptedContentInfo;
	}
}
