/*
 * Pairs a key-attribute object ID with an optional KeyAttribute value, encoded as a SEQUENCE of
 * the ID followed by the value when present. A static LocalFactory registry maps IDs to
 * KeyAttribute implementation classes. register adds entries, and decode uses create to build the
 * matching implementation. When no instance can be created, decode falls back to
 * UnknownKeyAttribute, so any ID still parses. The KeyAttribute class object is looked up by name
 * on first use and cached in a static field that both register and create share.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class OtherKeyAttribute implements ASN1Type {

  KeyAttribute keyAttribute;

  ObjectID keyAttributeID;

  /**
   * Shared by all instances, so a registration affects every later decode in the same class
   * loader.
   */
  private static LocalFactory registry
      = new LocalFactory();

  /**
   * Filled lazily by whichever of register or create runs first, then reused.
   */
  static Class keyAttributeClass;
  
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append(keyAttributeID.getName() + "\n");
    if (keyAttribute != null)
      buff.append(keyAttribute);
    return buff.toString();
  }
  
  public ASN1Object toASN1Object() {
    SEQUENCE otherKeyAttribute = new SEQUENCE();
    otherKeyAttribute.addComponent(keyAttributeID);
    if (keyAttribute != null)
      otherKeyAttribute.addComponent(keyAttribute.toASN1Object());
    return otherKeyAttribute;
  }

  public static void register(ObjectID id, Class impl) {
    registry.register( 
        keyAttributeClass != null ? keyAttributeClass :
        (keyAttributeClass = classForName("iaik.cms.KeyAttribute")),
        id, impl);
  }
  
  public int hashCode() {
     // Only the ID is hashed, so attributes that equals treats as equal always share a hash even
     // when their values differ in form.
     return keyAttributeID.hashCode();
  }
  
  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }
  
  public KeyAttribute getKeyAttribute() {
    return keyAttribute;
  }
  
  public boolean equals(Object otherObj) {
    if (this == otherObj) return true;
    
    if (!(otherObj instanceof OtherKeyAttribute))
      return false;
    
    OtherKeyAttribute otherKeyAttr = (OtherKeyAttribute)otherObj;
    
    if (!keyAttributeID.equals(otherKeyAttr.getKeyAttributeID()))
       return false;
    
    KeyAttribute otherK = otherKeyAttr.getKeyAttribute();
    // Equal only when both values are present and equal, or both are absent; one value with the
    // other missing is unequal.
    if ((keyAttribute != null) && (otherK != null))
        return otherK.equals(keyAttribute);
    if ((keyAttribute == null) && (otherK == null))
       return true;
    
    return false;
  }
  
  public void decode(ASN1Object obj) throws CodingException {
    // A first component that is not an object ID fails here with a ClassCastException instead of a
    // CodingException.
    keyAttributeID = (ObjectID)obj.getComponentAt(0);
    
    if (keyAttributeID == null)
      throw new CodingException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
    
    // A value is read only when exactly two components are present; a one-component SEQUENCE
    // leaves keyAttribute untouched.
    if (obj.countComponents() == 2) {
      try {
        keyAttribute = create(keyAttributeID);
        keyAttribute.decode(obj.getComponentAt(1));
      } catch (InstantiationException ex) {
        // An ID with no registered implementation still decodes, and keeps its value in generic
        // form.
        keyAttribute = new UnknownKeyAttribute(keyAttributeID);
        keyAttribute.decode(obj.getComponentAt(1));
      }
    }
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfex) {
      // Raised as an error, since the KeyAttribute class name is fixed and has to be present.
      throw new NoClassDefFoundError(cnfex.getMessage());
    }
  }
  
  public static KeyAttribute create(ObjectID keyAttrID) 
  throws InstantiationException {
    return (KeyAttribute)registry.create(
        keyAttributeClass != null ? keyAttributeClass :
        (keyAttributeClass = classForName("iaik.cms.KeyAttribute")),
        keyAttrID, false);
  }
  
  public OtherKeyAttribute(KeyAttribute keyAtt) {
    keyAttribute = keyAtt;
    // The attribute must be non-null because it is dereferenced here, and it must report its own
    // ID.
    keyAttributeID = keyAttribute.getKeyAttributeID();
    if (keyAttributeID == null)
      throw new IllegalArgumentException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
  }
    
  public OtherKeyAttribute(ObjectID keyAttrID) {
    if (keyAttrID == null)
      throw new IllegalArgumentException(
          "Cannot create OtherKeyAttribute. Missing keyAttrID!");
    keyAttributeID = keyAttrID;
  }

  public OtherKeyAttribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }
  
  /**
   * Default constructor.
   */
  public OtherKeyAttribute() {
  }
}
