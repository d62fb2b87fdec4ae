package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * One entry of the {@link SMIMECapabilities} attribute (RFC 8551):
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *   capabilityID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 */
public class SMIMECapability {

  private ObjectID capabilityID;
  private ASN1Object parameters;

  /**
   * Creates a capability for the given algorithm or feature.
   *
   * @param capabilityID the OID of the capability
   */
  public SMIMECapability(ObjectID capabilityID) {
    this.capabilityID = capabilityID;
  }

  /**
   * Creates a capability from its ASN.1 representation.
   *
   * @param obj the SMIMECapability SEQUENCE
   * @exception CodingException if the encoding is not a SMIMECapability
   */
  public SMIMECapability(ASN1Object obj) throws CodingException {
    // The first component is taken as the capability id.
    capabilityID = (ObjectID) obj.getComponentAt(0);
    // The second component is the optional parameters; any further components are ignored.
    if (obj.countComponents() > 1) {
      parameters = obj.getComponentAt(1);
    }
  }

  /**
   * Sets the parameters of this capability (e.g. the key length in bits).
   *
   * @param parameters the parameters
   */
  public void setParameters(ASN1Object parameters) {
    // Passing null removes the parameters from the encoding.
    this.parameters = parameters;
  }

  /**
   * Returns the OID of this capability.
   *
   * @return the capability id
   */
  public ObjectID getCapabilityID() {
    return capabilityID;
  }

  /**
   * Returns this capability as ASN.1 SEQUENCE.
   *
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    // Absent parameters are left out, matching the OPTIONAL field.
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }
}
