package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * This class implements parsing encrypted S/MIME data.
 */
public class SMimeEncrypted
    extends EnvelopedDataStream
{

    private AlgorithmParameters parameters;
    private AlgorithmID contentEncryptionAlgorithm;

    // ----------------------------------------------
    // S/MIME specific things
    // ----------------------------------------------

    /**
     * Write the encoded S/MIME content to an output stream.
     *
     * @param out the output stream
     * @param embeddingLevel the embedding level
     */
    public void writeTo(OutputStream out, int embeddingLevel) throws IOException {
	// The embedding level is stored before encoding, because toASN1Object() reads it.
	blockSize = embeddingLevel;
	try {
	    DerCoder.encodeTo(toASN1Object(), out);
	} catch (CMSException ex) {
	    throw new IOException(ex.toString());
	}
    }

    /**
     * Write the encoded S/MIME content to an output stream.
     *
     * @param os the output stream
     */
    public void writeTo(OutputStream os) throws IOException {
	// 2048 serves as the default embedding level, and it is also used by toASN1Object when a
	// negative level is passed.
	writeTo(os, 2048);
    }

    /**
     * Get CMS structure.
     *
     * @param embeddingLevel the embedding level
     * @return the CMS structure
     */
    public ASN1Object toASN1Object(int embeddingLevel) throws CMSException {
	ASN1Object cmsStructure;
	blockSize = embeddingLevel;
	// A negative level is replaced by the default of 2048 rather than being rejected.
	if (blockSize < 0) {
	    blockSize = 2048;
	}
	// Result is SEQUENCE { contentType, [0] EnvelopedData }, with the [0] wrapper written in
	// indefinite-length form so streamed content can be encoded without knowing its length in
	// advance.
	SEQUENCE asn1Object = new SEQUENCE(true);
	asn1Object.addComponent(getContentType());
	cmsStructure = new CON_SPEC(0, super.toASN1Object(blockSize));
	cmsStructure.setIndefiniteLength(true);
	asn1Object.addComponent(cmsStructure);
	return asn1Object;
    }

    /**
     * Prepares a new random content encryption key for the given algorithm and key length, and
     * records the cipher parameters (such as the IV) so initCipher can set up the cipher again
     * with the same values.
     */
    void setupContentKey(AlgorithmID contentEncAlg, int keyLen, SecurityProvider provider)
	throws NoSuchAlgorithmException
    {
	// A null provider is stored as it stands; the default provider is used only for this call, and
	// the encrypted content info receives the null.
	securityProvider = provider; // remember security provider, we need it later

	SecurityProvider security =
	    (securityProvider != null) ? securityProvider : SecurityProvider.getSecurityProvider();

	// save content encryption key algorithm id for later use
	contentEncryptionAlgorithm = contentEncAlg;

	// generate the content encryption key
	contentKey = security.generateKey(contentEncAlg, keyLen);

	// we have the contentencryptionkey.
	keysPending = true;

	// setup the encrypted content info
	encryptedContentInfo = new SMimeEncryptedContentInfo(ObjectID.cms_data, null);

	// remember security provider (also for the encryptedcontent info object, we need it later)
	encryptedContentInfo.setSecurityProvider(securityProvider);

	// setup the encryption cipher
	try {
	    // Null parameters let the cipher generate its own IV; that IV is read back right away,
	    // because initCipher must reuse it.
	    encryptedContentInfo.setupCipher(contentEncAlg, contentKey, (AlgorithmParameterSpec) null);
	    // get the content encryption algorithm parameters (iv)
	    parameters = ((SMimeEncryptedContentInfo)encryptedContentInfo).getCipherEngine().getParameters();
	} catch (InvalidKeyException ex) {
	    // Key and parameter failures are reported as NoSuchAlgorithmException, so callers only
	    // have one checked exception type to handle.
	    throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
	} catch (InvalidAlgorithmParameterException ex) {
	    throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
	}
    }

    /**
     * Does nothing once setupContentKey has finished; otherwise it needs a key, an algorithm id,
     * and an encrypted content info already present.
     */
    void initCipher() throws NoSuchAlgorithmException {
	// if stream not init'ed yet
	// ok, so finish initation of this stream
	if (!keysPending) {
	    // sanity check
	    if (contentKey == null) {
		throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
	    }
	    if (contentEncryptionAlgorithm == null) {
		throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
	    }
	    if (encryptedContentInfo == null) {
		throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
	    }

	    // setup the encryption cipher
	    try {
		// The saved parameters are reused so that the IV matches the one already recorded for the
		// content.
		encryptedContentInfo.setupCipher(contentEncryptionAlgorithm, contentKey,parameters);
	    } catch (InvalidKeyException ex) {
		throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
	    } catch (InvalidAlgorithmParameterException ex) {
		throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
	    }
	}
    }

    /**
     * Get recipient info index.
     *
     * @param recipientCertificate the recipient certificate
     * @return the index or -1 if no recipient info could be found
     */
    public int getRecipientInfoIndex(X509Certificate recipientCertificate) {
	// The index counts every recipient info of any type, so it can be passed straight to
	// decryptSymmetricKey(Key, int).
	Enumeration recipientInfos = this.recipientInfos.elements();
	int i = -1;
	while (recipientInfos.hasMoreElements()) {
	    RecipientInfo actual = (RecipientInfo) recipientInfos.nextElement();
	    i++;
	    if (actual.isRecipientInfoFor(recipientCertificate) != null) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Get content encryption algorithm.
     *
     * @return the content encryption algorithm
     */
    public AlgorithmID getEncryptionAlgorithm() {
	return encryptedContentInfo.getContentEncryptionAlgorithm();
    }

    /**
     * Decrypt content.
     *
     * @param receiverPrivateKey the private key
     * @param recipientCertificate the recipients certificates
     * @return the content decryption key
     */
    public SecretKey decryptSymmetricKey(Key receiverPrivateKey, X509Certificate recipientCertificate) throws InvalidKeyException, SMimeException {
	// InvalidKeyException is rethrown unchanged so callers can tell a wrong key apart from other
	// decryption failures; everything else becomes an SMimeException that keeps only the message
	// text.
	try {
	    return super.setupCipher(receiverPrivateKey, recipientCertificate);
	} catch (InvalidKeyException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new SMimeException("Key/content decryption error: " + ex.getMessage());
	}
    }

    /**
     * Decrypt content.
     *
     * @param receiverPrivateKey the private key
     * @param rSubjectIdentifier the X.509Recipient' subjectIdentifier as defined in CMS
     * @return the content decryption key
     */
    public SecretKey decryptSymmetricKey(Key receiverPrivateKey, KeyIdentifier rSubjectIdentifier) throws InvalidKeyException, SMimeException {
	try {
	    return super.setupCipher(receiverPrivateKey, rSubjectIdentifier);
	} catch (InvalidKeyException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new SMimeException("Key/content decryption error: " + ex.getMessage());
	}
    }

    /**
     * Decrypt content.
     *
     * @param receiverPrivateKey the private key
     * @param keyPairIndex the index of the key pair
     * @return the content decryption key
     */
    public SecretKey decryptSymmetricKey(Key receiverPrivateKey, int keyPairIndex) throws InvalidKeyException, SMimeException {
	try {
	    return super.setupCipher(receiverPrivateKey, keyPairIndex);
	} catch (InvalidKeyException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new SMimeException("Key/content decryption error: " + ex.getMessage());
	}
    }


    /**
     * Add recipient.
     *
     * @param recipientCertificate the recipients certificate
     * @param keyAgreeAlgorithmID the algorithm id
     * @param keyWrapAlgorithmID the wrap algorithm id
     * @param keyLength the key length
     * @return the originator key pair
     */
    public KeyPair addRecipient(X509Certificate recipientCertificate, AlgorithmID keyAgreeAlgorithmID, AlgorithmID keyWrapAlgorithmID, int keyLength) throws SMimeException {
	// let's see if there already is a KeyAgreeRecipientInfo with a recipeint certificate from the same party
	KeyAgreeRecipientInfo ri = null;
	KeyPair keyPair = null;

	Enumeration recipientInfos = this.recipientInfos.elements();
	// look if there are already recipient infos with the same algorithms; the first that takes the
	// recipient ends the search
	while (keyPair == null && recipientInfos.hasMoreElements()) {
	    RecipientInfo aRecipientInfo = (RecipientInfo) recipientInfos.nextElement();
	    if (aRecipientInfo.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
		try {
		    // try to add a recipient from the same party
		    ri = (KeyAgreeRecipientInfo) aRecipientInfo;

		    // check if there already has been one with the same algorithms
		    if (ri.getKeyEncryptionAlgorithm().equals(keyAgreeAlgorithmID) &&
		        ri.getKeyWrapAlgorithm().equals(keyWrapAlgorithmID)) {

			// we have one with the same values. Now add the new recipient info
			keyPair = ri.addRecipient(recipientCertificate, 0);
		    }
		} catch (Exception ex) {
		    // woops. ok, no recipient with least my data
		}
	    }
	}

	// if we havn't added the recipient yet, let's create a new recipeint info
	if (keyPair == null) {
	    // ok, no recipient with least my data. Let's make a new recipient info
	    ri = new KeyAgreeRecipientInfo(keyAgreeAlgorithmID, keyWrapAlgorithmID, keyLength);
	    try {
		keyPair = ri.addRecipient(recipientCertificate, 0);
	    } catch (X509ExtensionException ex) {
		// this indicates a wrong setup in the own certificate
		throw new InternalErrorException("Error creating KeyAgreeRecipientInfo: "+ex.toString(), ex);
	    } catch (InvalidKeyException ex) {
		throw new SMimeException("Cannot add recipient: "+ex.toString());
	    }
	    addRecipientInfo(ri);
	}
	return keyPair;
    }

    /**
     * Add normal RSA-based recipient.
     *
     * @param recipientCertificate the recipient certificate
     * @param keyEncryptionAlgorithmID the algorithm id
     */
    public void addRecipient(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithmID) {
	KeyTransRecipientInfo ri = new KeyTransRecipientInfo(recipientCertificate, keyEncryptionAlgorithmID);
	addRecipientInfo(ri);
    }

    /**
     * Construct an EnvelopedDataStream for encoding.
     *
     * @param in the InputStream that contains the content to be encrypted
     * @param contentEncryptionAlgorithm the encryption algorithm used to encrypt the content. Remeber that
     * the algorithm and the required parameters (such as IV) will be stored in the EncryptedContentInfo type of
     * the EnvelopedData structure
     * @param contentEncryptionKeyLength the key length of the content encryption algorithm. This value is only
     * neccessary if you name a variable key length algorithm (e.g. RC2 or PBE-MD5-RC2). 0 is the defaults
     * @exception NoSuchAlgorithmException if the algorithm is not supported or the key-length not allowed
     */
    public SMimeEncrypted(InputStream in, AlgorithmID contentEncryptionAlgorithm, int contentEncryptionKeyLength) throws NoSuchAlgorithmException {
	super(in, contentEncryptionAlgorithm, contentEncryptionKeyLength);
    }

    /**
     * Construct from inputstream.
     *
     * @param in the inputstream
     */
    public SMimeEncrypted(InputStream in) throws IOException {
	// call the empty default constructor
	this();
	try {
	    decode(in);
	} catch (CMSException ex) {
	    throw new IOException(ex.toString());
	}
    }

    // this constructor to allow subclasses of this one to avoid internal
    // setup of parsing or generating EnvelopedData
    SMimeEncrypted() {

    }

}
