/*
 * Represents a content-identifier attribute value as a raw byte string carried in an OCTET STRING.
 * The bytes are either supplied directly, read back by decode, or built by the private helper from
 * an encoded key or name, a time and random bytes. Public-key constructors use the key's encoded
 * form, while Name and GeneralNames constructors use the DER encoding of the name. Equality and
 * hashing both work on the identifier bytes.
 */
package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.SecurityProvider;
import java.security.PublicKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

public class ContentIdentifier extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && ContentIdentifier.debug;
    
  public static final ObjectID oid = ObjectID.contentIdentifier;
  
  /**
   * Stays null after the no-argument constructor until decode runs; toASN1Object refuses to encode
   * in that state.
   */
  private byte[] identifier;
  
  public String toString() {
    StringBuffer sb = new StringBuffer();      
    sb.append (Util.toString(identifier));
    return sb.toString();
  }

  public ASN1Object toASN1Object() {
    if(identifier == null)
      throw new NullPointerException("Identifier must not be null!");
    
    return new OCTET_STRING(this.identifier);
  }
  
  
  /**
   * Concatenates the encoded key or name, the DER-encoded time and the random bytes, in that
   * order. For example, a 40-byte name, a T-byte time encoding and 16 random bytes give a buffer
   * of 56 + T bytes, with the time at offset 40 and the random bytes at offset 40 + T.
   */
  private static byte[] createIdentifier(byte[] encodedName, Date date, byte[] random, 
      SecurityProvider provider) {
    // A missing date falls back to the current time.
    if(date == null)
      date = new Date();
    
    // Without caller-supplied randomness, 16 bytes are drawn from the given provider's
    // SecureRandom, or from the default provider when none is given. Supplied random bytes are
    // used as is, at whatever length they have.
    if(random == null) {
      SecurityProvider sProvider = provider;
      if(sProvider == null) {
        sProvider = SecurityProvider.getSecurityProvider();
      }
      
      random = new byte[16];
      sProvider.getSecureRandom().nextBytes(random);
    }
    
    ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
    // Fixes the time encoding to GeneralizedTime before the DER encoding is taken.
    choiceOfTime.setEncodingType(ASN.GeneralizedTime);
    ASN1Object timeObj = choiceOfTime.toASN1Object();
    byte[] timeBytes = DerCoder.encode(timeObj);
    
    byte[] buff = new byte[encodedName.length + timeBytes.length + random.length];
    
    System.arraycopy(encodedName, 0, buff, 0, encodedName.length);
    System.arraycopy(timeBytes, 0, buff, encodedName.length, timeBytes.length);
    System.arraycopy(random, 0, 
        buff, encodedName.length + timeBytes.length, random.length);
    
    return buff;
  }
  
  public int hashCode() {
    return Util.calculateHashCode(identifier);
  }

  public ObjectID getAttributeType() { return oid; }

  public byte[] get() {return this.identifier; }

  public boolean equals (Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof ContentIdentifier))
      return false;

    ContentIdentifier other = (ContentIdentifier)obj;
    
    if((identifier != null) && (other.identifier != null)) {
      return CryptoUtils.equalsBlock(identifier, other.identifier);
    } else if((identifier == null) && (other.identifier == null)) {
      return true;
    } else {
      return false;
    }
  }

  public void decode (ASN1Object block) {
    // Takes the raw bytes of the OCTET STRING value; no length or content check is made.
    this.identifier = (byte[])block.getValue();
  }
 
  public ContentIdentifier(byte[] identifier) {
    this();
    if(identifier == null)
      throw new IllegalArgumentException("Cannot create ContentIdentifier. Missing identifier value!");
    
    this.identifier = identifier;
  }
  
  public ContentIdentifier(PublicKey pubKey, Date date, byte[] random) {
    this();
    byte[] encodedPubKey = pubKey.getEncoded();
    identifier = createIdentifier(encodedPubKey, date, random, null);
  }
  
  public ContentIdentifier(PublicKey pubKey, SecurityProvider provider) {
    this();
    byte[] encodedPubKey = pubKey.getEncoded();
    identifier = createIdentifier(encodedPubKey, null, null, provider);
  }
  
  public ContentIdentifier(PublicKey pubKey) {
    this(pubKey, null, null);
  }
  
  public ContentIdentifier(Name subject, Date date, byte[] random) throws CodingException {
    this();
    byte[] encodedName = DerCoder.encode(subject.toASN1Object());
    identifier = createIdentifier(encodedName, date, random, null);
  }
  
  public ContentIdentifier(Name subject, SecurityProvider provider) throws CodingException {
    this();
    byte[] encodedName = DerCoder.encode(subject.toASN1Object());
    identifier = createIdentifier(encodedName, null, null, provider);
  }
  
  public ContentIdentifier(Name subject) throws CodingException {
    this(subject, null, null);
  }
  public ContentIdentifier(GeneralNames subject, Date date, byte[] random) throws CodingException {
    this();
    byte[] encodedName = DerCoder.encode(subject.toASN1Object());
    identifier = createIdentifier(encodedName, date, random, null);
  }
  
  public ContentIdentifier(GeneralNames subject, SecurityProvider provider) throws CodingException {
    this();
    byte[] encodedName = DerCoder.encode(subject.toASN1Object());
    identifier = createIdentifier(encodedName, null, null, provider);
  }
  
  public ContentIdentifier(GeneralNames subject) throws CodingException {
    // Resolves to the provider constructor with no provider, so the current time and
    // default-provider randomness are used, as in the Name variant.
    this(subject, null);
  }
  
  public ContentIdentifier(ASN1Object contentIdentifierObj) {
    this();
    decode(contentIdentifierObj);
  }
  
  public ContentIdentifier() {}

}
