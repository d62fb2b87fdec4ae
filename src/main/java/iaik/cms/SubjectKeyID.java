package iaik.cms;

import iaik.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 *
 * This object implements a subject key identifier, so this reference doesn't see only the certificate
 * but also the corresponding private key.
 *<p>
 * This object supports the methods <CODE>equals</CODE> and <CODE>hashCode</CODE> for use in
 * collections, e.g. <CODE>HashMap</CODE>.
 * <p>
 *
 */
public class SubjectKeyID implements CertificateIdentifier {

  /**
   * Stored by reference, neither copied on the way in nor on the way out. It is null after the
   * no-argument constructor.
   */
  private byte[] keyIdentifier;

  /**
   * Reads itself during static initialization, so it is always false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SubjectKeyID.debug;

    /**
     * Returns a formatted string of the Sid object.
     */
    public String toString() {
        return Util.toString(keyIdentifier);
    } // toString

    /**
     * Returns the Sid object as an ASN.1 object.
     */
    public iaik.asn1.ASN1Object toASN1Object() {
        iaik.asn1.ASN1Object ret = null;
        try {
            // An InstantiationException is swallowed, in which case null is returned instead of an
            // encoding.
            ret = iaik.asn1.ASN.create(iaik.asn1.ASN.OCTET_STRING, keyIdentifier);
        } catch (InstantiationException ie) {}

        return ret;
    } // toASN1Object

    /**
     * Constructs a new SubjectKeyID instance initialized with the key identifier.
     *
     * @param keyIdentifier
     *          the key identifier the SubjectKeyID object should represent. Use it in cases when
     *          you want to reference to a pair of corresponding private - public key, but not the
     *          certificate.
     */
    public SubjectKeyID(byte[] keyIdentifier){
      this.keyIdentifier=keyIdentifier;
    } // SubjectKeyID

    /**
     * Constructs a new SubjectKeyID instance initialized with a given certificate.
     *
     * @param certificate
     *          the certificate the SubjectKeyID object should represent. Use it in cases when
     *          you want to reference to a pair of corresponding private - public key, but not the
     *          certificate.
     *
     * @exception X509ExtensionException if the certificate doesn't contain a SubjectKeyIdentifier.
     */
    public SubjectKeyID(X509Certificate certificate) throws X509ExtensionException{
      initFromCertificate(certificate);
    } // SubjectKeyID

    /**
     * Constructs a new SubjectKeyID instance initialized from the given ASN.1 object.
     *
     * @param obj the object to initialize from
     * @exception iaik.asn1.CodingException if the object is not a valid  encoding
     */
    public SubjectKeyID (iaik.asn1.ASN1Object obj)
        throws iaik.asn1.CodingException {
        decode (obj);
    } // SubjectKeyID

    /**
     * Constructs a new, empty SubjectKeyID instance.
     */
    public SubjectKeyID() {
    } // SubjectKeyID


    /**
    * Explicitely initializes this instance from the given certificate.
    *
    * @param certificate
    *          the certificate this instance should represent.
    *
    * @exception X509ExtensionException if the certificate doesn't contain a SubjectKeyIdentifier.
    */
    private void initFromCertificate(X509Certificate certificate) throws IllegalArgumentException, X509ExtensionException{
        this.keyIdentifier=computeKeyIdentifier(certificate);
    } // initFromCertificate


    /**
    * Check, if a <CODE>X509Certificate</CODE> refers to this CertificateIdentifier.
    *
    * @param x509Certificate
    *           <CODE>X509Certificate</CODE> to check
    *
    * @return true, if the certificate and object uniquely identify the same certificate.<br>
    *         false, if the certificate probably identifies another certificate.
    */
    public boolean identifiesCert(X509Certificate x509Certificate){

      try{
        byte[] newKeyIdentifier=computeKeyIdentifier(x509Certificate);

        // Two null values never match here. equals, in contrast, treats two nulls as equal.
        if(keyIdentifier==null || newKeyIdentifier==null) return false;

        return CryptoUtils.equalsBlock(keyIdentifier,newKeyIdentifier);
      }
      catch(X509ExtensionException ee){
        // A certificate without the extension counts as not identified, rather than as an error.
        return false;
      }
    } // identifiesCert


    /**
    * Returns a hash code value for this CertificateIdentifier object,
    * calculated from the key identifier.
    *
    * @return  a hash code value for this object.
    */
    public int hashCode(){
        // Must stay consistent with equals, which also compares only the key identifier bytes.
        return Util.calculateHashCode(keyIdentifier);
    } // hashCode

    private byte[] computeKeyIdentifier(X509Certificate certificate)throws X509ExtensionException{
        // A missing extension is reported as an exception. The identifier is taken as is from the
        // certificate extension and is not computed from the key.
        SubjectKeyIdentifier ext = (SubjectKeyIdentifier) certificate.getExtension(SubjectKeyIdentifier.oid);
        if(ext==null) throw new X509ExtensionException("No SubjectKeyIdentifier extension included in " +
                                                      "given cert!");
        return ext.get();

    } // computeKeyIdentifier

    /**
    * Returns the key identifier of this CertificateIdentifier object.
    *
    * @return  the key identifier of this CertificateIdentifier object.
    */
    public byte[] getKeyIdentifier(){
      return keyIdentifier;
    } // getKeyIdentifier

    public String getKeyIdTypeName(){
      return "SubjectKeyIdentifier";
    }

    public int getKeyIdType(){
      // Type 1 is the value that SignerInfo maps to version 3 and that SignerRecipientIdentifier
      // encodes as [0].
      return 1;
    }


    /**
    * Compares this object with the given object
    *
    * @param object object to compare to
    * @return true if the object are the same; false otherwise.
    */
    public boolean equals (Object object){
        if (this == object)  return true;
        byte[] otherKeyIdentifier=null;
        // Also accepts an X.509 SubjectKeyIdentifier extension and compares only its bytes. The
        // reverse comparison may not hold, so equals is not symmetric.
        if (object instanceof SubjectKeyID) otherKeyIdentifier=((SubjectKeyID)object).getKeyIdentifier();
        else if(object instanceof SubjectKeyIdentifier){otherKeyIdentifier=((SubjectKeyIdentifier)object).get();}
        else return false;

        if(keyIdentifier==null || otherKeyIdentifier==null){
          // Equal only when both identifiers are null; if just one is null, they are not equal.
          if(!(keyIdentifier==null && otherKeyIdentifier==null)) return false;
        }
        else
          return  CryptoUtils.equalsBlock(keyIdentifier,otherKeyIdentifier);

        return true;
    } // equals

    /**
     * Decodes the content of the given ASN.1 object and initializes this
     * SubjectKeyID instance with this data.
     *
     * @param o the object to decode from
     */
    public void decode (iaik.asn1.ASN1Object o) throws iaik.asn1.CodingException {
      // Takes the value of whatever object is given; it must be the bytes of an OCTET STRING.
      if (!(o.getValue() instanceof byte[])) {
        throw new iaik.asn1.CodingException("SubjectKeyID must be an OCTET STRING!");
      }
      keyIdentifier=(byte[]) o.getValue();
    } // decode


}
