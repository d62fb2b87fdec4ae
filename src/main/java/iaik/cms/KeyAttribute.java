package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The value of an {@link OtherKeyAttribute}. Implementations are registered with
 * {@link OtherKeyAttribute#register} by their key attribute identifier and are created there
 * with their no-argument constructor before {@link #decode} is called.
 */
public abstract class KeyAttribute {

  /**
   * Returns the object identifier of this key attribute.
   *
   * @return the key attribute identifier
   */
  public abstract ObjectID getKeyAttributeID();

  /**
   * Returns the value of this key attribute as an ASN.1 object.
   *
   * @return the ASN.1 object
   */
  public abstract ASN1Object toASN1Object();

  /**
   * Decodes the value of this key attribute from the given ASN.1 object.
   *
   * @param obj the ASN.1 object
   * @exception CodingException if the object is not a valid value of this key attribute
   */
  public abstract void decode(ASN1Object obj) throws CodingException;
}
