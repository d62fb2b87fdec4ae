package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;
import iaik.x509.X509Certificate;

/**
 * This abstract class is extended by classes implementing the
 * OtherRecipientInfo interface.
 */

public abstract class OtherRecipientInfoValue implements ASN1Type{

  protected AlgorithmID keyEncryptionAlgorithm;

  /**
   * Null unless set; OtherRecipientInfo copies this into its own field when it wraps the value.
   */
  protected SecurityProvider provider;

  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Set the given SecurityProvider.
   *
   * @param p The SecurityProvider to be set.
   */
  public void setSecurityProvider(SecurityProvider p){
    provider = p;
  }

  /**
    * Does this OtherRecipientInfo belong to the given X509Certificate?
    *
    * @param x509cert The X509Certificate to check against.
    * @return The CertificateIdentifier, which matched, or 'null' if
    *         there has been no match.
    */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate x509cert);


  /**
    * Does this OtherRecipientInfo belong to the given KeyIdentifier?
    *
    * @param keyID The KeyIdentifier to check against.
    * @return true, iff the KeyIdentifier matches the contents of the
    *         RecipientInfo (for example iff the KeyIdentifier is
    *         contained in the RecipientInfo), false otherwise.
    */
  public abstract boolean isRecipientInfoFor(KeyIdentifier keyID);


  /**
   * Returns the type of this OtherRecipientInfoValue.
   *
   * @return The type of this OtherRecipientInfoValue.
   */
  public abstract ObjectID getType();

  /**
    * Get the security provider.
    *
    * @return The security provider.
    */
  public SecurityProvider getSecurityProvider(){
    return provider;
  }

  /**
   * Returns the RecipientIdentifier.
   *
   * @return The RecipientIdentifier.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();


  /**
   * Returns the name of the type of this OtherRecipientInfoValue.
   * Use <code>getType()</code> for knowing the type of this object.
   *
   * @return The name of this OtherRecipientInfoValue.
   */
  public String getName(){
    // Throws if a subclass returns a null type; OtherRecipientInfo rejects such values.
    return getType().getName();
  }


  /**
   * Returns the KeyEncryptionAlgorithm.
   *
   * @return The KeyEncryptionAlgorithm.
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    // May be null if the subclass never sets it; OtherRecipientInfo copies it as it is.
    return keyEncryptionAlgorithm;
  }


  /**
   * Retrieve the encrypted key from this
   * OtherRecipientInfoValue object which fits to the recipientID.
   *
   * @param recipientID the KeyIdentifier which identifies the encrypted key that
   *                    should be returned.
   * @return The encrypted key for the given recipientID.
   * @exception CMSException If there is no encryptedKey for the given KeyIdentifier.
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientID)
  throws CMSException;


  /**
   * Encrypt the key <code>keyToBeEncrypted</code>.
   *
   * @param keyToBeEncrypted The symmetric key to be encrypted.
   * @exception CMSException If the key cannot be encrypted.
   */
  public abstract void encryptKey(SecretKey keyToBeEncrypted)
  throws CMSException;


  /**
   * Decrypt the encrypted data encryption key and return it.
   *
   * @param key The key which should be used for the decryption of the data encryption key.
   * @param recipientID The KeyIdentifier which identifies the encrypted content encryption key.
   * @param keyAlgorithm The algorithm name of the key to be returned.
   * @return The decrypted data encryption key.
   * @exception InvalidKeyException If the given key is not applicable.
   * @exception CMSException If the key cannot be decrypted.
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientID,
                                       String keyAlgorithm)
  throws InvalidKeyException, CMSException;


  /**
   * Parse this object from its DER-encoded representation.
   *
   * @param obj The DER-encoded data.
   * @exception CodingException If the decoding fails.
   */
  public abstract void decode(ASN1Object obj)
  throws CodingException;

}
