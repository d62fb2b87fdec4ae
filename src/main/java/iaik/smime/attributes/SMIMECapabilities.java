package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;

/**
 * The S/MIME capabilities attribute value (RFC 8551), listing the capabilities of the
 * signer in order of preference:
 * <pre>
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 * </pre>
 */
public class SMIMECapabilities extends AttributeValue {

  /**
   * The attribute type, smimeCapabilities (1.2.840.113549.1.9.15).
   */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  private SMIMECapability[] capabilities;

  /**
   * Creates an empty value, to be filled by {@link #decode}.
   */
  public SMIMECapabilities() {
    // Starts with an empty array so encoding gives an empty SEQUENCE instead of failing.
    capabilities = new SMIMECapability[0];
  }

  /**
   * Creates the value from the given capabilities.
   *
   * @param capabilities the capabilities, most preferred first
   */
  public SMIMECapabilities(SMIMECapability[] capabilities) {
    // The array is kept by reference. getCapabilities returns it, and changes to it reach the
    // encoding.
    this.capabilities = capabilities;
  }

  /**
   * Returns the capabilities, most preferred first.
   *
   * @return the capabilities
   */
  public SMIMECapability[] getCapabilities() {
    return capabilities;
  }

  /**
   * Returns the attribute type.
   *
   * @return smimeCapabilities
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns this value as ASN.1 SEQUENCE OF SMIMECapability.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    // Array order is written as is, so the first entry stays the most preferred.
    for (int i = 0; i < capabilities.length; i++) {
      seq.addComponent(capabilities[i].toASN1Object());
    }
    return seq;
  }

  /**
   * Decodes this value from its ASN.1 representation.
   *
   * @param obj the SEQUENCE OF SMIMECapability
   * @exception CodingException if the encoding is wrong
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Fills a new array and assigns it only after every component decoded, so a failure keeps the
    // previous capabilities.
    SMIMECapability[] caps = new SMIMECapability[obj.countComponents()];
    for (int i = 0; i < caps.length; i++) {
      caps[i] = new SMIMECapability(obj.getComponentAt(i));
    }
    capabilities = caps;
  }
}
