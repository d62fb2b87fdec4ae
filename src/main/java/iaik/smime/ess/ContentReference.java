/*
 * Models a content-reference attribute value that ties together a content type, the identifier of
 * the signed content and the originator's signature value. The constructor with arguments rejects
 * any null part, while decode fills the fields from a three-component SEQUENCE. toASN1Object
 * writes content type, identifier and signature value in that fixed order, matching the positions
 * decode reads, so changing one side breaks round-tripping.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class ContentReference extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && ContentReference.debug;
    
  public static final ObjectID oid = ObjectID.contentReference;
  
  /**
   * Holds the signature value bytes as supplied or decoded; they are kept by reference, not
   * copied.
   */
  private byte[] originatorSignatureValue;
  private ContentIdentifier signedContentIdentifier;
  private ObjectID contentType;
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
      
    sb.append ("contentType: " + contentType.getName() + "\n");
    sb.append ("signedContentIdentifier: " + signedContentIdentifier + "\n");
    sb.append ("originatorSignatureValue: " + Util.toString(originatorSignatureValue));
    return sb.toString();
  }

  public ASN1Object toASN1Object() {
    ConstructedType block = new SEQUENCE();
    block.addComponent(contentType);
    // The identifier encodes itself as an OCTET STRING, which sits as the second element.
    block.addComponent(signedContentIdentifier.toASN1Object());
    block.addComponent(new OCTET_STRING(originatorSignatureValue));
    
    return block;
  }

  
  public int hashCode() {
    // Uses only the identifier's hash; equals also requires equal identifiers.
    return signedContentIdentifier.hashCode();
  }
  
  public ContentIdentifier getSignedContentIdentifier() { return this.signedContentIdentifier; }
  
  public byte[] getOriginatorSignatureValue() { return this.originatorSignatureValue; }
  
  public ObjectID getContentType() { return contentType; }
  
  public ObjectID getAttributeType() { return oid; }

  /**
   * Compares content type, identifier and signature value in turn, treating a field as matching
   * when both sides are null, and returns false as soon as one differs. The signature bytes are
   * compared by content.
   */
  public boolean equals (Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof ContentReference))
      return false;

    ContentReference other = (ContentReference)obj;
    
    
    if((this.contentType != null) && (other.contentType != null)) {
        if(!this.contentType.equals(other.contentType))
          return false;
    } else if(!((this.contentType == null) && (other.contentType == null))) {
      return false;
    }
    
    
    if((this.signedContentIdentifier != null) && (other.signedContentIdentifier != null)) {
      if(!this.signedContentIdentifier.equals(other.signedContentIdentifier))
        return false;
    } else if(!((this.signedContentIdentifier == null) && (other.signedContentIdentifier == null))) {
      return false;
    }
    
    if((this.originatorSignatureValue != null) && (other.originatorSignatureValue != null)) {
      return CryptoUtils.equalsBlock(this.originatorSignatureValue, other.originatorSignatureValue);
    } else if((this.originatorSignatureValue == null) && (other.originatorSignatureValue == null)) {
      return true;
    } else {
      return false;
    }
  }

  public void decode (ASN1Object block) throws CodingException {
    contentType = (ObjectID)block.getComponentAt(0);
    // The second element is handed to ContentIdentifier, which takes its OCTET STRING bytes.
    signedContentIdentifier = new ContentIdentifier(block.getComponentAt(1));
    // The third element's value is cast to a byte array, so it must be an OCTET STRING.
    originatorSignatureValue = (byte[])block.getComponentAt(2).getValue();
  }
 
  /**
   * The content type, the signed content identifier and the originator signature value must not
   * be null.
   */
  public ContentReference(ObjectID contentType, ContentIdentifier signedContentIdentifier, byte[] origSigValue) {
    this();

    if(contentType == null)
      throw new IllegalArgumentException ("Cannot create ContentReference. Missing content type!");
    
    if(signedContentIdentifier == null)
      throw new IllegalArgumentException ("Cannot create ContentReference. Missing signed content identifier!");
    
    if(origSigValue == null)
      throw new IllegalArgumentException ("Cannot create ContentReference. Missing originator signature value!");
    
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    this.originatorSignatureValue = origSigValue;
  }
  
  public ContentReference(ASN1Object contentReferenceObj) throws CodingException {
    this();
    decode(contentReferenceObj);
  }
  
  public ContentReference() {}

}
