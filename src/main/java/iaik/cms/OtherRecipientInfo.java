package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.SecretKey;
import iaik.x509.X509Certificate;

import java.util.Hashtable;

/**
 * A recipient info of a type chosen by OID; all recipient logic is delegated to the
 * OtherRecipientInfoValue registered for that OID.
 */
public class OtherRecipientInfo extends RecipientInfo {

  /** The type attribute of this OtherRecipientInfo. */
  ObjectID type;

  /** The other recipient info value of this OtherRecipientInfo. */
  OtherRecipientInfoValue value;

  /** The registry keeping the classes to instantiate */
  private static Hashtable registry = new Hashtable(5);

  static Class valueClass;
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfex) {
      throw new NoClassDefFoundError(cnfex.getMessage());
    }
  }

  /**
   * Returns a String representation of this OtherRecipientInfo. Therefore it calls the toString()
   * methods of <code>iaik.cms.OtherRecipientInfoValue</code>.
   *
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("oriType: "+type.getName()+"\n");
    buff.append(value);
    return buff.toString();
  }

  /**
   * Returns the ASN.1 representation of this OtherRecipientInfo.
   *
   * @return The ASN.1 representation of this OtherRecipientInfo.
   *
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType other_recipient_info = new SEQUENCE();
    other_recipient_info.addComponent(type);
    other_recipient_info.addComponent(value.toASN1Object());
    return other_recipient_info;
  }

 /**
  * Set the given SecurityProvider.
  *
  * @param p The SecurityProvider to be set.
  */
 public void setSecurityProvider(SecurityProvider p){
   // Set on both so the wrapper and its value use the same provider.
   super.securityProvider = p;
   value.setSecurityProvider(p);
 }

  /*
   * Register a OtherRecipientInfoValue implementation with ID <code>id</code>.
   *
   * @param id The object ID of the OtherRecipientInfoValue.
   * @param impl The implementing class of the OtherRecipientInfoValue as a Class object.
   *
   * @exception IllegalArgumentException If <code>impl</code> does not extend
   * OtherRecipientInfoValue.
   */
  public static synchronized void register(ObjectID id, Class impl)
  throws IllegalArgumentException {
    // Checks the class at registration time so create can cast without failing later.
    if (!(valueClass != null ? valueClass :
      (valueClass = classForName("iaik.cms.OtherRecipientInfoValue")))
       .isAssignableFrom(impl))
     throw new IllegalArgumentException(
       "Only classes extended from OtherRecipientInfoValue can be registered!");

    // A later registration for the same OID replaces the earlier one.
    registry.put(id, impl);
  }



  // RecipientInfo implementation

  /**
    * Does this RecipientInfo belong to the given X509Certificate?
    *
    * @param x509cert The X509Certificate to check against.
    * @return The CertificateIdentifier, which matched, or 'null' if
    *         there has been no match.
    */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate x509cert){
    return value.isRecipientInfoFor(x509cert);
  }


  /**
    * Does this OtherRecipientInfo belong to the given KeyIdentifier?
    *
    * @param keyID The KeyIdentifier to check against.
    * @return true, iff the KeyIdentifier is contained in the OtherRecipientInfo by which the
    *         corresponding key can be decrypted, false otherwise.
    */
  public boolean isRecipientInfoFor(KeyIdentifier keyID){
    return value.isRecipientInfoFor(keyID);
  }


  /**
    * Returns the RecipientIdentifiers of this RecipientInfo.
    *
    * @return The RecipientIdentifiers of this RecipientInfo.
    */
  public KeyIdentifier[] getRecipientIdentifiers(){
    return value.getRecipientIdentifiers();
  }


  /**
   * Retrieve the encrypted key from this OtherRecipientInfo object.
   *
   * @param recipientID the KeyIdentifier which identifies the encrypted key that should be returned.
   * @return The encrypted key for the given recipientID.
   * @exception CMSException If there is no encryptedKey for the given KeyIdentifier.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientID) throws CMSException{
    return(value.getEncryptedKey(recipientID));
  }


  /**
    * Encrypt the key <code>keyToBeEncrypted</code>.
    *
    * @param keyToBeEncrypted The symmetric key to be encrypted.
    * @exception CMSException If the key cannot be encrypted.
    */
  public void encryptKey(SecretKey keyToBeEncrypted) throws CMSException {
    value.encryptKey(keyToBeEncrypted);
  }


  /**
    * Decrypt the encrypted data encryption key and return it.
    *
    * @param key The key which should be used for the decryption of the data encryption key.
    * @param keyID The KeyIdentifier which identifies the encrypted content encryption key.
    * @param keyAlgorithm The algorithm name of the key to be returned.
  * @return The decrypted data encryption key.
  * @exception InvalidKeyException If the given key is not applicable.
  * @exception CMSException If the key cannot be decrypted.
  */
  public SecretKey decryptKey(Key key, KeyIdentifier keyID, String keyAlgorithm)
  throws InvalidKeyException, CMSException {
    return value.decryptKey(key, keyID, keyAlgorithm);
  }

  /**
   * Parse this object from its DER-encoded representation.
   *
   * @param other_recipient_info The DER-encoded OtherRecipientInfo.
   *
   * @exception CodingException If the decoding fails.
   *
   */
  public void decode(ASN1Object other_recipient_info) throws CodingException {
    if(!other_recipient_info.isA(ASN.SEQUENCE))
      throw new CodingException("Cannot parse OtherRecipientInfo. Invalid ASN.1 type (" +
        other_recipient_info.getAsnType() + "). Expected SEQUENCE!");

    // Exactly oriType and oriValue; a value without its type, or extra data, is rejected.
    if (other_recipient_info.countComponents() != 2)
      throw new CodingException("Cannot parse OtherRecipientInfo. Invalid number of components ("
        + other_recipient_info.countComponents() + "). Expected 2!");

   // The type must be an OID.
   if (!(other_recipient_info.getComponentAt(0) instanceof ObjectID))
     throw new CodingException("Cannot parse OtherRecipientInfo. Invalid type ID!");
   type = (ObjectID)other_recipient_info.getComponentAt(0);
      
    if (type == null)
      throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
    
    try {
      value  = create(type);
      value.decode(other_recipient_info.getComponentAt(1));
    } catch (InstantiationException ex) {
      // no implementation known, use UnknownOtherRecipientInfoValue
      value = new UnknownOtherRecipientInfoValue(type);
      value.decode(other_recipient_info.getComponentAt(1));
    }
    
  }

  public static synchronized OtherRecipientInfoValue create(ObjectID type)
  throws InstantiationException {
    Class impl;
    if ((impl = (Class)registry.get(type)) == null)
      throw new InstantiationException("No known implementation for "+type.getName());
    try {
      // Needs a public no-arg constructor; a failing constructor ends up in the unknown-value
      // fallback in decode.
      return (OtherRecipientInfoValue)impl.newInstance();
    } catch (IllegalAccessException iaex) {
      throw new InstantiationException("Error when trying to create a "+
        impl+"instance for "+type+": "+iaex.getMessage());
    }
  }


  /**
   * Constructor.
   *
   * Create an OtherRecipientInfo using the implementation found in value.
   *
   * @param value The other recipent info value.
   *
   */
  public OtherRecipientInfo(OtherRecipientInfoValue value) {
    this();
    if (value == null)
      throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
    this.value = value;
    // The type and key encryption algorithm are copied from the value once; later changes to the
    // value are not reflected in them.
    this.type = this.value.getType();
    if (type == null)
      throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
    super.keyEncryptionAlgorithm = this.value.getKeyEncryptionAlgorithm();
    super.securityProvider = this.value.getSecurityProvider();
  }

  /**
   * Constructor.
   *
   * Create an OtherRecipientInfo from its ASN.1 DER-encoded representation.
   *
   * @param asn_OtherRecipientInfo The other recipient info value.
   *
   * @exception CodingException If the decoding fails.
   *
   */
  public OtherRecipientInfo(ASN1Object asn_OtherRecipientInfo) throws CodingException {
    this();
    decode(asn_OtherRecipientInfo);
  }

  /** Default constructor. */
  public OtherRecipientInfo(){
    // -1 marks the version as unset in the inherited field.
    super.version = -1;
  }
}
