/*
 * Holds a time-stamp token as an opaque ASN.1 value for use as a signed attribute. Either decode
 * or the ASN.1 constructor stores the given object as is. toASN1Object hands that same object back
 * without re-encoding it. Two instances are equal when their tokens have identical DER encodings
 * or when both lack one.
 */
package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;

public class SignatureTimeStampToken extends AttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && SignatureTimeStampToken.debug;
    
  public static final ObjectID oid = new ObjectID
    ("1.2.840.113549.1.9.16.2.14", "timeStampToken");
  
  private ASN1Object token;
  
  public String toString() {
    StringBuffer sb = new StringBuffer();      
    sb.append (token);
    return sb.toString();
  }

  public ASN1Object toASN1Object() {
    if(token == null)
      throw new NullPointerException("Missing time stamp token!");
    
    return this.token;
  }

  public int hashCode() {
    // Returns the same value for every instance, which keeps it in line with equals whatever the
    // tokens hold.
    return oid.hashCode();
  }

  public ObjectID getAttributeType() { return oid; }

  public boolean equals (Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof SignatureTimeStampToken))
      return false;

    SignatureTimeStampToken other = (SignatureTimeStampToken)obj;
    if((token != null) && (other.token != null)) {
      return CryptoUtils.equalsBlock(DerCoder.encode(token), 
          DerCoder.encode(other.token));
    } else if((token == null) && (other.token == null)) {
      return true;
    } else {
      return false;
    }
  }

  public void decode (ASN1Object block) {
    this.token = block;
  }
  
  public SignatureTimeStampToken(ASN1Object timestampToken) {
    this();
    decode(timestampToken);
  }
 
  public SignatureTimeStampToken() {}

}
