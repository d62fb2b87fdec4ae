package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import javax.crypto.SecretKey;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
* This class implements the CryptoContent interface for PKCS#7
* EnvelopedData encoded messages.
*/
public class EncryptedContent extends SMimeContent {

  /**
  * The internal class for EnvelopedData S/MIME objects.
  */
  private SMimeEncrypted encrypted;
  /**
   * Value of the smime-type parameter set in the content type and returned by getSMimeType.
   */
  private static final String ENVELOPED_DATA_TYPE = "enveloped-data";

  /**
  * Writes this S/MIME EnvelopedData message to the given OutputStream.
  * @param out The OutputStream to write to.
  * @exception IOException on output error.
  */
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    // first check if there is already encoded content we can write directly
    if (dataSource != null) {
      // Already-encoded content from a DataSource is copied unchanged and the method returns;
      // nothing is re-encrypted.
      InputStream in = null;
      // A DataSource returning a null stream falls through to the encryption path below.
      if ((in = dataSource.getInputStream()) != null) {
        try {
          Utils.copyStream(in, out, new byte[8192]);
        } finally {
          if (in != null) {
            try { in.close(); } catch (IOException ignore) {}
          }
        }
        return;
      }
    }
    
    // if we get here we need to aquire any necessary content again and 
    // update our objects if necessary
    if ((dataHandler != null) && (message != null)) {
      // The message can only be encrypted after an algorithm or recipient has been set, since that
      // is what creates the encrypted object.
      if (encrypted == null) {
        throw new NullPointerException("Cannot encrypt message! Missing encryption information (algorithm, recipientInfo...)");
      }
      try {
        encrypted.initCipher();
      } catch (NoSuchAlgorithmException ex) {
        throw new MessagingException("Cannot encrypt message; cipher setup error: " + ex.toString());
      }
      // The message is written by a separate thread into a pipe that the EnvelopedData stream
      // reads; writing and reading on one thread would block once the pipe buffer fills.
      PipedOutputStream pout = new PipedOutputStream();
      InputStream pin = new PipedInputStream(pout);
      MessagePipe pipe = new MessagePipe(message, pout);
      pipe.start();
      try {
        encrypted.setInputStream(pin);
        encrypted.writeTo(out);
      } catch (Exception ex) {
        throw new MessagingException(ex.toString());
      } finally {
        // Closing the reading end unblocks the writer thread if encryption stopped early.
        if (pin != null) {
          try { pin.close(); } catch (IOException ignore) {}
        }
        // An error raised while writing the message in the pipe thread is reported here after
        // encryption, but it is only seen if that thread has already recorded it.
        if (pipe != null) {
          Exception ex;
          if ( (ex = pipe.getException()) != null)
            throw new MessagingException(ex.toString());
        }
      }
    } else {
      throw new NullPointerException("Cannot send message! No content data available!");
    }
  }

  public void setSMimeType() {
    contentType.setParameter("smime-type", ENVELOPED_DATA_TYPE);
  }


  /**
  * Set the recipients for the S/MIME object.
  * @param infos The recipients.
  */
  public void setRecipients(RecipientInfo[] infos) {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.setRecipientInfos(infos);
    // Changing recipients invalidates any encoded content, so the next writeTo encrypts again
    // instead of copying the old DataSource.
    dataSource = null;
  }

  /**
  * Set OriginatorInfo for the S/MIME EnvelopedData object.
  * @param info The Originator Info.
  */
  public void setOriginatorInfo(OriginatorInfo info) {
    // Like the recipient and algorithm setters, this resets dataSource, so the next writeTo
    // encodes the new originator info.
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.setOriginatorInfo(info);
    dataSource = null;
  }
  
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7m");
      // The binary EnvelopedData is sent base64-encoded as an attachment named smime.p7m.
      part.setHeader("Content-Transfer-Encoding","base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
  * Sets the algorithm used for content encryption.
  * @param algorithm The AlgorithmID used.
  * @param keySize The size of the symmetric key used in bits.
  * @exception NoSuchAlgorithmException If the used secret key was not found.
  */
  public void setEncryptionAlgorithm(AlgorithmID algorithm, int keySize) throws NoSuchAlgorithmException {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    // Resetting dataSource forces the next writeTo to encrypt with the new algorithm.
    encrypted.setupContentKey(algorithm, keySize, null);
    dataSource = null;
  }


  /**
  * Gets the S/MIME type for this object.
  * @return The S/MIME type.
  */
  public String getSMimeType() {
    return ENVELOPED_DATA_TYPE;
  }
  /**
  * Returns all recipient infos of the recipients.
  * @return The RecipientInfos.
  * @see SMimeEncrypted#getRecipientInfos
  */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] infos = null;
    if (encrypted != null) {
      infos = encrypted.getRecipientInfos();
    } else {
      // Without an EnvelopedData object an empty array is returned, never null.
      infos = new RecipientInfo[0];
    }
    return infos;
  }

  /**
  * Returns the index of the RecipientInfo for the given X509Certificate of the recipient.
  * @param cert The X509Certificate of the recipient.
  * @return The index of the RecipientInfo if found; -1 otherwise.
  */
  public int getRecipientInfoIndex(X509Certificate cert) {
    int index = -1;
    if (encrypted != null) {
      // Returns -1 when there is no EnvelopedData object.
      index = encrypted.getRecipientInfoIndex(cert);
    }
    return index;
  }

  /**
  * Returns the OriginatorInfo if it is included into this EnvelopedData object.
  * @return The OriginatorInfo. Returns null if it's not included.
  */
  public OriginatorInfo getOriginatorInfo() {
    OriginatorInfo info = null;
    if (encrypted != null) {
      info = encrypted.getOriginatorInfo();
    }
    return info;
  }

  /**
  * Returns the algorithm id used to encrypt the content.
  * @return The AlgorithmID used.
  */
  public AlgorithmID getEncryptionAlgorithm() {
    AlgorithmID id = null;
    if (encrypted != null) {
      EncryptedContentInfoStream contentInfo = encrypted.getEncryptedContentInfo();
      if (contentInfo != null) {
        id = contentInfo.getContentEncryptionAlgorithm();
      }
    }
    return id;
  }

  /**
  * Returns the DataHandler for this contents S/MIME-(binary-)data.
  * @return The content of this object.
  */
  public DataHandler getDataHandler() throws MessagingException {
    // The decrypted content is parsed once into a MimeMessage and cached; later calls return the
    // same DataHandler.
    if ((dataHandler == null) && (encrypted != null)) {
      BufferedInputStream bin = new BufferedInputStream(encrypted.getInputStream());
      if (bin != null) {
        message = new MimeMessage(null, bin);
        dataHandler = message.getDataHandler();
      }
    }
    return dataHandler;
  }

  /**
  * Gets an InputStream to the clear-text on which encryption was 
  * performed.
  * @return The InputStream.
  * @exception IOException on input error.
  */
  public InputStream getContentInputStream() throws IOException {
    InputStream in = null;
    // Without a DataHandler this reads from the EnvelopedData stream, so encrypted must not be
    // null here.
    if (dataHandler == null) {
      in = encrypted.getInputStream();
    } else {
      if (message == null)
        throw new NullPointerException("No message to read!");
      // The content is streamed from the cached message through a pipe filled by a separate
      // thread.
      MessagePipe pipe = null;
      try {
        PipedOutputStream pout = new PipedOutputStream();
        in = new PipedInputStream(pout);
        pipe = new MessagePipe(message, pout);
        pipe.start();
      } finally {
        // The pipe thread has only just started, so this check catches only errors that are
        // already recorded; later write errors are not reported.
        if (pipe != null) {
          Exception ex;
          if ( (ex = pipe.getException()) != null)
            throw new IOException("Error reading content: " + ex.toString());
        }
      }
    }
    return in;
  }

  /**
  * Decrypts the S/MIME EnvelopedData object and returns the content-encryption key.
  * @param key The private key of the recipient.
  * @param cert The X509Certificate of the recipient.
  * @return The decrypted content-encryption key.
  * @exception InvalidKeyException If decryption is not possible.
  * @exception SMimeException If no EnvelopedData is included.
  * @see SMimeEncrypted#decryptSymmetricKey
  */
  public SecretKey decryptSymmetricKey(Key key, X509Certificate cert)
      throws InvalidKeyException, SMimeException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    return encrypted.decryptSymmetricKey(key, cert);
  }

  /**
  * Tries to decrypt the S/MIME EnvelopedData object and returns the content-encryption key.
  * @param key The private key of the recipient.
  * @param keyIdentifier The key identifier of the recipient.
  * @return The decrypted content-encryption key.
  * @exception InvalidKeyException If decryption is not possible.
  * @exception SMimeException If no EnvelopedData is included.
  * @see SMimeEncrypted#decryptSymmetricKey
  */
  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier) throws InvalidKeyException, SMimeException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    return encrypted.decryptSymmetricKey(key, keyIdentifier);
  }


  /**
  * Tries to decrypt the RecipientInfo at the given index and returns the
  * content-encryption key.
  * @param key The private key of the recipient.
  * @param index The index of the RecipientInfo.
  * @return The decrypted content-encryption key.
  * @exception InvalidKeyException If decryption is not possible.
  * @exception SMimeException If no EnvelopedData is included.
  * @see SMimeEncrypted#decryptSymmetricKey
  */
  public SecretKey decryptSymmetricKey(Key key, int index) throws InvalidKeyException, SMimeException {
    if (encrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    return encrypted.decryptSymmetricKey(key, index);
  }

  /**
  * Adds a new recipient for the S/MIME EnvelopedData object.
  * @param recipientCert The X509Certificate of the new RecipientInfo.
  * @param keyEncAlg The AlgorithmID of the key used for encrypting the symmetric content-
  * encryption key.
  * @param symKeyEncAlg The AlgorithmID of the symmetric encryption algorithm.
  * @param symKeySize The size of the symmetric key in bits.
  * @exception SMimeException on error.
  * @see SMimeEncrypted#addRecipient
  */
  public KeyPair addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlg, AlgorithmID symKeyEncAlg, int symKeySize) throws SMimeException {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    // Clears the encoded content before the recipient is added, so even if adding fails the next
    // writeTo encrypts again.
    dataSource = null;
    return encrypted.addRecipient(recipientCert, keyEncAlg, symKeyEncAlg, symKeySize);
  }

  public void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlg) {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.addRecipient(recipientCert, keyEncAlg);
    dataSource = null;
  }


  public void addRecipient(RecipientInfo recipient) {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.addRecipientInfo(recipient);
    dataSource = null;
  }


  /** 
  * Creates an EncryptedContent object from a given DataSource.
  * @param ds The DataSource to read from.
  * @exception IOException on input error.
  */
  public EncryptedContent(DataSource ds) throws IOException {
    this();
    // The DataSource is kept so writeTo can copy its encoded bytes unchanged until a setter
    // changes the object.
    encrypted = new SMimeEncrypted(ds.getInputStream());
    dataSource = ds;
    try {
      // An unparsable content type leaves the default application/pkcs7-mime type set by the
      // no-argument constructor.
      contentType = new ContentType(ds.getContentType());
    } catch (Exception ex) {
      // ignore
    }
  }
 
  /**
  * Creates a new S/MIME EnvelopedData object for the given content.
  * @param content The content to be included.
  */ 
  public EncryptedContent(CryptoContent content) throws MessagingException {
    this();
    // The smime-type parameter is set again after setContent, so it stays on the content type.
    setContent(content, content.getContentType());
    setSMimeType();
  }
 /** 
  * Creates an empty EncryptedContent object.
  */
  public EncryptedContent() {
    contentType = new ContentType("application",
                                  SMimeParameters.pkcs7ContentType,  null);
    // The name parameter matches the smime.p7m file name set in setHeaders.
    contentType.setParameter("name", "smime.p7m");
    setSMimeType();
  }

  /**
  * The internal class for decryption of EnvelopedData. Sub-classes the MimeMessage
  * internal class and always returns Content-Type information for a S/MIME signed
  * message.
  */
  static class EncryptedMimeMessage extends MimeMessage {

      private final EncryptedContent encryptedContent;

      public String getContentType() throws MessagingException {
        // Any Content-Type other than the two pkcs7-mime values is returned unchanged.
        String contentType = getHeader("Content-Type", null);
        if ((contentType != null) &&
            (!contentType.equals("application/x-pkcs7-mime")) &&
            (!contentType.equals("application/pkcs7-mime"))) {
          return contentType;
        }
        if (contentType != null && contentType.equals("application/pkcs7-mime")) {
          // The standard pkcs7-mime type maps to pkcs7-signature; the x- form, and a missing header,
          // map to x-pkcs7-signature.
          return "application/pkcs7-signature";
        }
        return "application/x-pkcs7-signature";
      }

      public EncryptedMimeMessage(EncryptedContent content, Session s, InputStream is)
          throws MessagingException {
        super(s, is); 
        encryptedContent = content;
      }
  }
}
