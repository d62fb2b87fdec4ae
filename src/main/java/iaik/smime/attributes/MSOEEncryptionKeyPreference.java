package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

/**
 * The encryption key preference attribute in the form used by Microsoft Outlook Express:
 * its value is the IssuerAndSerialNumber of the preferred encryption certificate.
 */
public class MSOEEncryptionKeyPreference extends AttributeValue {

  /**
   * The attribute type (1.3.6.1.4.1.311.16.4).
   */
  public static final ObjectID oid =
    new ObjectID("1.3.6.1.4.1.311.16.4", "MSOEEncryptionKeyPreference");

  /**
   * Null until set by the constructor or by decode. toASN1Object needs it set.
   */
  private IssuerAndSerialNumber issuerAndSerialNumber;

  /**
   * Creates an empty value, to be filled by {@link #decode}.
   */
  public MSOEEncryptionKeyPreference() {
  }

  /**
   * Creates the value for the given certificate.
   *
   * @param issuerAndSerialNumber issuer and serial number of the preferred encryption certificate
   */
  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerialNumber) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
  }

  /**
   * Returns the issuer and serial number of the preferred encryption certificate.
   *
   * @return the IssuerAndSerialNumber
   */
  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  /**
   * Returns the attribute type.
   *
   * @return the attribute type oid
   */
  public ObjectID getAttributeType() {
    // The type is fixed and does not depend on the stored certificate.
    return oid;
  }

  /**
   * Returns this value as ASN.1 object (an IssuerAndSerialNumber SEQUENCE).
   *
   * @return the ASN.1 representation
   * @exception CodingException if the value cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Encoded as a plain SEQUENCE, with no tag around it, unlike SMIMEEncryptionKeyPreference.
    return issuerAndSerialNumber.toASN1Object();
  }

  /**
   * Decodes this value from its ASN.1 representation.
   *
   * @param obj the IssuerAndSerialNumber SEQUENCE
   * @exception CodingException if the encoding is wrong
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The field is replaced only after the IssuerAndSerialNumber was built without error.
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj);
  }
}
