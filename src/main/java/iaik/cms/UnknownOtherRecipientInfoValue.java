package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import java.security.Key;
import javax.crypto.SecretKey;
import iaik.x509.X509Certificate;

/**
 * This class can be used to store undecoded data of unknown OtherRecipientInfo
 * types.
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {

  /**
   * The value of this object.
   */  
  private ASN1Object value;
  
  /**
   * The type of this object.
   */  
  private ObjectID type;
  
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Unknown OtherRecipientInfo:\n");
    buffer.append(value.toString());
    buffer.append("\n");
    return buffer.toString();
  }
  
  public ASN1Object toASN1Object() {
    return value;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) {
    return false;
  }

  public ObjectID getType() {
    return type;
  }
  
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[0];
  }

  public byte[] getEncryptedKey(KeyIdentifier keyIdentifier) throws CMSException {
    return null;
  }

  public void encryptKey(SecretKey keyToEncrypt)
      throws CMSException {
  }

  public SecretKey decryptKey(
      Key keyEncryptionKey, KeyIdentifier keyIdentifier,
      String keyAlgorithm) {
    return null;
  }
  
  public void decode(ASN1Object asn) {
    this.value = asn;
  }

  /**
   * Construct new <CODE>UnknownOtherRecipientInfoValue</CODE> with given type.
   * 
   * @param type the type of the OtherRecipientInfo
   */
  public UnknownOtherRecipientInfoValue(ObjectID type) {
    this.type = type;
  }

}
