// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * Base of the value classes of attributes; a subclass has a public no-arg constructor, encodes
 * one attribute value with toASN1Object() and reads it with decode(ASN1Object).
 */
public abstract class AttributeValue implements ASN1Type {

  /** Returns the attribute type this value belongs to. */
  public abstract ObjectID getAttributeType();
}
