/*
 * Models a content-hints attribute value: an optional UTF-8 description plus a required content
 * type object identifier. toASN1Object writes them as a SEQUENCE, with the description first when
 * present, and decode reads that same layout back, so the two must stay in step. Equality needs
 * matching descriptions, either both absent or equal, and equal content types.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

public class ContentHints extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && ContentHints.debug;
    
  public static final ObjectID oid = ObjectID.contentHint;
  
  private UTF8String contentDescription;
  private ObjectID contentType;
    
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    if (contentDescription != null)
      sb.append ("contentDescription: " + contentDescription.getValue() + "\n");
    
    sb.append ("contentType: " + contentType.getName());
    return sb.toString();
  }

  public ASN1Object toASN1Object() {
    ConstructedType block = new SEQUENCE();
    if(contentDescription != null)
      block.addComponent(contentDescription);
    block.addComponent(contentType);
    
    return block;
  }

  public void setContentDescription(String contentDescr) {
    // A null argument clears the description, so toASN1Object then emits only the content type.
    if(contentDescr != null) {
      this.contentDescription = new UTF8String(contentDescr);
    }
    else {
      this.contentDescription = null;
    }
  }

  /**
   * Hashes only the content type, which equals also requires to match.
   */
  public int hashCode() {
    return contentType.hashCode();
  }

  public ObjectID getContentType() { return this.contentType; }

  public String getContentDescription() { 
    if(contentDescription == null)
      return null;
    return (String)contentDescription.getValue(); 
  }
  
  public ObjectID getAttributeType() { return oid; }

  public boolean equals (Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof ContentHints))
      return false;

    ContentHints other = (ContentHints)obj;
    
    if((contentDescription != null) && (other.contentDescription != null)) {
      if(!this.contentDescription.equals(other.contentDescription))
        return false;
    }
    else if(!((contentDescription == null) && (other.contentDescription == null))) {
      return false;
    }    
    
    return this.contentType.equals(other.contentType);    
  }

  public void decode (ASN1Object block) throws CodingException {
    int i = 0;
    // The description is optional, so a two-component sequence means it comes first. With one
    // component, i stays 0 and the content type is read from index 0; otherwise it is read from
    // index 1.
    if(block.countComponents() == 2)
      this.contentDescription = (UTF8String)block.getComponentAt(i++);
    
    this.contentType = (ObjectID)block.getComponentAt(i);  
  }
 
  public ContentHints(ObjectID contentType) {
    this();
    if(contentType == null)
      throw new IllegalArgumentException("Cannot create ContentHints. Missing content type!");
    
    this.contentType = contentType;
  }
  
  public ContentHints(ASN1Object contentHintsObj) throws CodingException {
    this();
    decode(contentHintsObj);
  }

  public ContentHints() {}

}
