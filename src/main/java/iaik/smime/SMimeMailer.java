package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This class represents a S/MIME email.
 */
public class SMimeMailer extends SmtpMailer {

    /** suppose to be signed. */
    public static final int SIGNED = 2;
    /** suppose to be encrypted. */
    public static final int ENCRYPTED = 1;
    /** suppose to be signed and encrypted. */
    public static final int SIGNED_AND_ENCRYPTED = 3;

    private Vector additionalFields = new Vector();
    private SignerInfo signerInfo;
    private X509Certificate[] certificates;
    private Vector recipientInfos;
    private AlgorithmID encryptionAlgorithm;
    private int keyLength;
    private SecureRandom secureRandom;
    private int mode;

    private static boolean debug = DebugCMS.getDebugMode() && SMimeMailer.debug;

    /**
     * Transforms this object to a string representation.
     *
     * @return the string representation of this mailer
     */
    public String toString() {

	StringBuffer buf = new StringBuffer();

	buf.append("S/MIME EMail type: ");
	switch (mode) {
	    case ENCRYPTED:
		buf.append("ENCRYPTED\n");
		break;
	    case SIGNED:
		buf.append("SIGNED\n");
		break;
	    case SIGNED_AND_ENCRYPTED:
		buf.append("SIGNED_AND_ENCRYPTED\n");
		break;
	    default:
		buf.append("undefined\n");
	}

	buf.append("Content encryption algorithm: " + (encryptionAlgorithm == null ? "not set" : encryptionAlgorithm.getName()) + "\n");
	buf.append("Key length [bits]: " + keyLength + "\n\n");

	buf.append(super.toString());

	return buf.toString();
    }

    /**
     * Set the secure Random.
     *
     * @param secureRandom the secure random
     */
    public void setSecureRandom(SecureRandom secureRandom) {
	this.secureRandom = secureRandom;
    }

    /**
     * Set from me (certificate).
     *
     * @param fromName the name
     * @param fromEmail the email
     * @param signerCerts the chain of signer certificate
     * @param signerCert the signer certificate
     * @param recipientCert the recipients certificate
     * @param keyEncAlgorithmID the algorithmid
     * @param signerPrivateKey - The private key of the signer
     * @param digestAlgorithmId - The digest(hash) algorithm
     * @param signatureAlgorithmId - The signature algorithm
     */
    public void setFrom(String fromName, String fromEmail, X509Certificate[] signerCerts, X509Certificate signerCert, X509Certificate recipientCert, AlgorithmID keyEncAlgorithmID, PrivateKey signerPrivateKey, AlgorithmID digestAlgorithmId, AlgorithmID signatureAlgorithmId) throws SMimeException {

	// Signer settings apply only in SIGNED or SIGNED_AND_ENCRYPTED mode, so the mode set in the
	// constructor has to allow signing.
	if (mode != SIGNED && mode != SIGNED_AND_ENCRYPTED) {
	    throw new IllegalArgumentException("Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
	}
	this.certificates = signerCerts;

	super.setFrom(fromName, fromEmail);

	// The recipient's issuer and serial number goes into the standard signed attributes when a
	// recipient certificate is given; otherwise null is passed.
	Attribute[] signedAttributes = SMimeUtil.createStandardAttributes(recipientCert != null ? new IssuerAndSerialNumber(recipientCert) : null,
	    true);

	IssuerAndSerialNumber signerId = new IssuerAndSerialNumber(signerCert);
	signerInfo = new SignerInfo(signerId, digestAlgorithmId, signatureAlgorithmId, signerPrivateKey);
	signerInfo.setSignedAttributes(signedAttributes);

	// check if we have encryption algorithm set
	if ((mode == SIGNED_AND_ENCRYPTED) &&
	    (recipientCert != null) && (keyEncAlgorithmID != null)) {
	    // set my recipient info
	    recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlgorithmID));
	}
    }

    /**
     * Set from me (certificate).
     *
     * @param fromName the name
     * @param fromEmail the email
     * @param recipientCert the recipients certificate
     * @param keyEncAlgorithmID the algorithmid
     */
    public void setFrom(String fromName, String fromEmail, X509Certificate recipientCert, AlgorithmID keyEncAlgorithmID) {
	super.setFrom(fromName, fromEmail);
	// This overload adds the sender only as an encryption recipient, whatever the mode, and sets
	// no signer.
	recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlgorithmID));
    }

    /**
     * Sets content encryption algorithm an Key length.
     *
     * @param encryptionAlgorithm the content encryption algorithm
     * @param keyLength the key length
     */
    public void setEncryption(AlgorithmID encryptionAlgorithm, int keyLength) {
	this.encryptionAlgorithm = encryptionAlgorithm;
	this.keyLength = keyLength;
    }

    /**
     * Send the mail.
     *
     * @return true if succeeded
     */
    public boolean sendMail() throws SmtpException {

	try {
	    // Each mode produces one complete CMS structure, base64 encodes it as the mail body, and
	    // adds S/MIME headers with a random Message-ID.
	    if (mode == ENCRYPTED) {

		SMimeEncrypted smime = new SMimeEncrypted(new ByteArrayInputStream(createBodyPart()), encryptionAlgorithm, keyLength);

		// The encryption recipients are copied from the To, Cc, Bcc and sender additions in the
		// order they were made.
		RecipientInfo[] encRecipients = new RecipientInfo[recipientInfos.size()];
		recipientInfos.copyInto(encRecipients);

		smime.setRecipientInfos(encRecipients);

		// check if we have a secure random. if not, simply initiate a new istance
		if (secureRandom == null) {
		    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
		}

		ByteArrayOutputStream bufo = new ByteArrayOutputStream();
		smime.writeTo(bufo);

		byte[] output = Util.Base64Encode(bufo.toByteArray());

		// set output as text
		setText(new String(output));

		// The Message-ID is built from 10 random bytes taken from secureRandom, so a secure random
		// has to exist by this point.
		byte[] bMessageId = new byte[10];
		secureRandom.nextBytes(bMessageId);
		String messageId = Util.toString(bMessageId);

		super.addAdditionalField("Message-ID: <" + messageId + ">");
		super.addAdditionalField("MIME-Version: 1.0");
		super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
		super.addAdditionalField("\tname=\"smime.p7m\"");
		super.addAdditionalField("Content-Transfer-Encoding: base64");
		super.addAdditionalField("Content-Disposition: attachment;");
		super.addAdditionalField("\tfilename=\"smime.p7m\"");

		return super.sendMail();

	    } else if (mode == SIGNED) {
		// Mode 1 is handed to SMimeSigned as given; the signer info and certificates come from
		// setFrom, so setFrom must run before sending in signed modes.
		SMimeSigned smime = new SMimeSigned(new ByteArrayInputStream(createBodyPart()), SMimeSigned.IMPLICIT);
		smime.setCertificates(certificates);
		smime.addSignerInfo(signerInfo);

		// check if we have a secure random. if not, simply initiate a new istance
		if (secureRandom == null) {
		    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
		}

		ByteArrayOutputStream bufo = new ByteArrayOutputStream();
		smime.writeTo(bufo);

		byte[] output = Util.Base64Encode(bufo.toByteArray());

		// set output as text
		setText(new String(output));

		byte[] bMessageId = new byte[10];
		secureRandom.nextBytes(bMessageId);
		String messageId = Util.toString(bMessageId);

		super.addAdditionalField("Message-ID: <" + messageId + ">");
		super.addAdditionalField("MIME-Version: 1.0");
		super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
		super.addAdditionalField("\tname=\"smime.p7m\"");
		super.addAdditionalField("Content-Transfer-Encoding: base64");
		super.addAdditionalField("Content-Disposition: attachment;");
		super.addAdditionalField("\tfilename=\"smime.p7m\"");

		return super.sendMail();

	    } else if (mode == SIGNED_AND_ENCRYPTED) {
		SMimeSigned smime = new SMimeSigned(new ByteArrayInputStream(createBodyPart()), SMimeSigned.IMPLICIT);
		smime.setCertificates(certificates);
		smime.addSignerInfo(signerInfo);

		// check if we have a secure random. if not, simply initiate a new istance
		if (secureRandom == null) {
		    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
		}

		ByteArrayOutputStream bufo;

		bufo = new ByteArrayOutputStream();
		smime.writeTo(bufo);

		// setup a body part to be encrypted
		byte[] output = Util.Base64Encode(bufo.toByteArray());
		// The buffer is reused: it is cleared after the signed data is encoded, then filled with a
		// MIME part that wraps that signed data.
		bufo.reset();

		PrintWriter out = new PrintWriter(bufo, true);
		out.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
		out.println("\tname=\"smime.p7m\"");
		out.println("Content-Transfer-Encoding: base64");
		out.println("Content-Disposition: attachment;");
		out.println("\tfilename=\"smime.p7m\"");
		// The blank line separates the inner part headers from its base64 body, so the decrypted
		// content can be read as a MIME part.
		out.println();
		out.println(new String(output) + "\n");

		SMimeEncrypted encrypted = new SMimeEncrypted(new ByteArrayInputStream(bufo.toByteArray()), encryptionAlgorithm, keyLength);

		RecipientInfo[] encRecipients = new RecipientInfo[recipientInfos.size()];
		recipientInfos.copyInto(encRecipients);

		encrypted.setRecipientInfos(encRecipients);

		// check if we have a secure random. if not, simply initiate a new istance
		if (secureRandom == null) {
		    secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
		}

		// Cleared a second time so that only the enveloped data structure gets base64 encoded as
		// the outer body.
		bufo.reset();
		encrypted.writeTo(bufo);

		output = Util.Base64Encode(bufo.toByteArray());

		// set output as text
		setText(new String(output));

		byte[] bMessageId = new byte[10];
		secureRandom.nextBytes(bMessageId);
		String messageId = Util.toString(bMessageId);

		super.addAdditionalField("Message-ID: <" + messageId + ">");
		super.addAdditionalField("MIME-Version: 1.0");
		super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
		super.addAdditionalField("\tname=\"smime.p7m\"");
		super.addAdditionalField("Content-Transfer-Encoding: base64");
		super.addAdditionalField("Content-Disposition: attachment;");
		super.addAdditionalField("\tfilename=\"smime.p7m\"");

		return super.sendMail();

	    } else {
		throw new SmtpException("Unsupported mode: "+mode);
	    }
	} catch (NoSuchAlgorithmException ex) {
	    throw new SmtpException("Encryption Error: " + ex.getMessage());
	} catch (Exception ex) {
	    throw new SmtpException("Encryption Error: " + ex.getMessage());
	}

    }

    /**
     * Create body part.
     *
     * @return the body part encoded as bytes
     */
    private byte[] createBodyPart() {
	ByteArrayOutputStream bufo = new ByteArrayOutputStream();
	// write out body
	PrintWriter out = new PrintWriter(bufo, true);
	out.println("Content-Type: text/plain; charset=\"iso-8859-1\"");
	out.println("Content-Transfer-Encoding: 7bit");
	// No blank line is written after these headers; writeBody decides what follows.
	super.writeBody(out);
	return bufo.toByteArray();
    }

    /**
     * Add a recipient.
     *
     * @param recipientName the recipeints name
     * @param recipientEmail the recipeints email address
     * @param recipientCert the recipeints certificate
     * @param keyEncAlgorithmID the algorithm
     */
    public void addTo(String recipientName, String recipientEmail, X509Certificate recipientCert, AlgorithmID keyEncAlgorithmID) {
	super.addTo(recipientName, recipientEmail);
	recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlgorithmID));
    }

    /**
     * Add the date.
     *
     * @param date the date
     */
    public void addDate(Date date) {
	StringBuffer buf = new StringBuffer();
	buf.append("Date: ");
	// The pattern uses the formatter's default time zone, and the offset below comes from that
	// same zone at the given date. Day and month names are English, as RFC 5322 requires.
	DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
	buf.append(format.format(date));
	buf.append(" ");

	// Offset in minutes written as hours and minutes: UTC-3:30 gives "-0330".
	int offset = format.getTimeZone().getOffset(date.getTime()) / 60000;
	buf.append(offset < 0 ? "-" : "+");
	String tmpStr = String.valueOf(Math.abs(offset) / 60 * 100 + Math.abs(offset) % 60);
	int i = tmpStr.length();
	// Left-pads the offset with zeros to four characters, for example "0" becomes "0000".
	while (i++ < 4) {
	    buf.append("0");
	}
	buf.append(tmpStr);

	addAdditionalField(buf.toString());
    }

    /**
     * Add the current date.
     */
    public void addDate() {
	addDate(new Date());
    }

    /**
     * Add a cc recipient.
     *
     * @param recipientName the recipeints name
     * @param recipientEmail the recipeints email address
     * @param recipientCert the recipeints certificate
     * @param keyEncAlgorithmID the algorithm
     */
    public void addCc(String recipientName, String recipientEmail, X509Certificate recipientCert, AlgorithmID keyEncAlgorithmID) {
	super.addCc(recipientName, recipientEmail);
	recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlgorithmID));
    }

    /**
     * Add a additional BCC recipient.
     *
     * @param recipientName the recipeints name
     * @param recipientEmail the recipeints email address
     * @param recipientCert the recipeints certificate
     * @param keyEncAlgorithmID the algorithm
     */
    public void addBcc(String recipientName, String recipientEmail, X509Certificate recipientCert, AlgorithmID keyEncAlgorithmID) {
	super.addBcc(recipientName, recipientEmail);
	recipientInfos.addElement(new KeyTransRecipientInfo(recipientCert, keyEncAlgorithmID));
    }

    /**
     * Add a additional field to the mail header.
     *
     * @param field the new field
     */
    public void addAdditionalField(String field) {
	super.addAdditionalField(field);
    }

    /**
     * Creates a new S/MIME email.
     *
     * @param smtpServer the smtp server name
     * @param mode the mode
     */
    public SMimeMailer(String smtpServer, int mode) {
	super(smtpServer);
	this.mode = mode;
	// The recipient list starts empty; every add method appends one key-transport info per
	// certificate.
	this.recipientInfos = new Vector();
    }

}
