package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * The S/MIME encryption key preference attribute value (RFC 8551), naming the
 * certificate the signer prefers others to encrypt to:
 * <pre>
 * SMIMEEncryptionKeyPreference ::= CHOICE {
 *   issuerAndSerialNumber   [0] IssuerAndSerialNumber,
 *   receipentKeyId          [1] RecipientKeyIdentifier,
 *   subjectAltKeyIdentifier [2] SubjectKeyIdentifier }
 * </pre>
 * (implicitly tagged).
 */
public class SMIMEEncryptionKeyPreference extends AttributeValue {

  /**
   * The attribute type, encrypKeyPref (1.2.840.113549.1.9.16.2.11).
   */
  public static final ObjectID oid = ObjectID.encrypKeyPref;

  /**
   * Null until set by the constructor or by decode.
   */
  private CertificateIdentifier certificateIdentifier;

  /**
   * Creates an empty value, to be filled by {@link #decode}.
   */
  public SMIMEEncryptionKeyPreference() {
  }

  /**
   * Creates the value for the given certificate identifier.
   *
   * @param certificateIdentifier an IssuerAndSerialNumber, RecipientKeyIdentifier or SubjectKeyID
   *   of the preferred encryption certificate
   */
  public SMIMEEncryptionKeyPreference(CertificateIdentifier certificateIdentifier) {
    this.certificateIdentifier = certificateIdentifier;
  }

  /**
   * Returns the identifier of the preferred encryption certificate.
   *
   * @return the certificate identifier
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return certificateIdentifier;
  }

  /**
   * Returns the attribute type.
   *
   * @return encrypKeyPref
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns this value as ASN.1 object.
   *
   * @return the ASN.1 representation
   * @exception CodingException if the identifier is of no allowed type or cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    int type = certificateIdentifier.getKeyIdType();
    // key id types 0 IssuerAndSerialNumber, 2 RecipientKeyIdentifier, 1 SubjectKeyID
    // are the choices [0], [1] and [2]
    int tag = (type == 0) ? 0 : (type == 2) ? 1 : (type == 1) ? 2 : -1;
    if (tag < 0) {
      throw new CodingException("Unsupported certificate identifier type: " + type);
    }
    // Tagged implicitly, so the context tag replaces the identifier's own SEQUENCE or OCTET STRING
    // tag.
    return new CON_SPEC(tag, certificateIdentifier.toASN1Object(), true);
  }

  /**
   * Decodes this value from its ASN.1 representation.
   *
   * @param obj the tagged choice
   * @exception CodingException if the encoding is wrong
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Only a context specific tag is accepted, since the alternative is told apart by its tag
    // number.
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("SMIMEEncryptionKeyPreference must be context specific tagged!");
    }
    CON_SPEC con = (CON_SPEC) obj;
    int tag = con.getAsnType().getTag();
    if (tag == 2) {
      // The implicit tag hides the universal type. The decoder must be told OCTET STRING for [2]
      // before the value is read.
      con.forceImplicitlyTagged(ASN.OCTET_STRING);
      certificateIdentifier = new SubjectKeyID((ASN1Object) con.getValue());
    } else {
      // [0] and [1] both carry a SEQUENCE. The tag number then picks the decoder.
      con.forceImplicitlyTagged(ASN.SEQUENCE);
      if (tag == 0) {
        certificateIdentifier = new IssuerAndSerialNumber((ASN1Object) con.getValue());
      } else if (tag == 1) {
        certificateIdentifier = new RecipientKeyIdentifier((ASN1Object) con.getValue());
      } else {
        // The previous identifier is kept when the tag is unknown.
        throw new CodingException("Unknown SMIMEEncryptionKeyPreference choice: " + tag);
      }
    }
  }
}
