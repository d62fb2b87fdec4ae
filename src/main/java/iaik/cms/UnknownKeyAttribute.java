package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.Arrays;

/**
 * Keeps the undecoded value of a key attribute for which no implementation is registered.
 */
public class UnknownKeyAttribute extends KeyAttribute {

  /**
   * Never checked for null, yet equals and hashCode dereference it.
   */
  private ObjectID keyAttributeID;

  private ASN1Object value;

  /**
   * Creates an UnknownKeyAttribute for the given key attribute identifier.
   *
   * @param keyAttributeID the key attribute identifier
   */
  public UnknownKeyAttribute(ObjectID keyAttributeID) {
    this.keyAttributeID = keyAttributeID;
  }

  /**
   * Returns the key attribute identifier.
   *
   * @return the key attribute identifier
   */
  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }

  /**
   * Returns the value as it was decoded.
   *
   * @return the ASN.1 object of the value
   */
  public ASN1Object toASN1Object() {
    return value;
  }

  /**
   * Keeps the given ASN.1 object as the value.
   *
   * @param obj the ASN.1 object of the value
   */
  public void decode(ASN1Object obj) {
    value = obj;
  }

  /**
   * Compares identifier and encoded value with the given object.
   *
   * @param obj the object to compare with
   * @return true if obj is an UnknownKeyAttribute with the same identifier and encoding
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof UnknownKeyAttribute)) {
      return false;
    }
    UnknownKeyAttribute other = (UnknownKeyAttribute) obj;
    if (!keyAttributeID.equals(other.keyAttributeID)) {
      return false;
    }
    // If either value is missing, the two are equal only when both are missing.
    if (value == null || other.value == null) {
      return value == other.value;
    }
    try {
      // Compares DER encodings, not ASN1Object identity. An encoding failure counts as unequal
      // rather than being thrown.
      return Arrays.equals(DerCoder.encode(value), DerCoder.encode(other.value));
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Returns the hash code of the key attribute identifier.
   *
   * @return the hash code
   */
  public int hashCode() {
    // Uses only the identifier. Equal objects always share it, so this agrees with equals.
    return keyAttributeID.hashCode();
  }

  /**
   * Returns the value as a string.
   *
   * @return the string representation
   */
  public String toString() {
    return "Unknown key attribute: " + value;
  }
}
