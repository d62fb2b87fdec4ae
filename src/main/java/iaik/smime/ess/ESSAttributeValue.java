package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * Base class for the ESS attribute values. 
 */

public abstract class ESSAttributeValue extends AttributeValue {
 
  public int hashCode() {
    return getAttributeType().hashCode();
  }
  
  public abstract boolean equals(Object obj);
}
