/*
 * Uses a PublicKey as an originator key identifier of type 4. Converting to and from ASN.1 goes
 * through a SecurityProvider: the one given at construction, or the default provider looked up at
 * each call. decode treats the ASN.1 value as a SubjectPublicKeyInfo, takes its algorithm
 * identifier to pick a KeyFactory and rebuilds the key from the DER bytes. equals compares encoded
 * keys byte by byte, while hashCode uses the public value Y for ESDH keys and a hash of the
 * encoding for all others.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.interfaces.DHPublicKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

public class OriginatorPublicKey implements KeyIdentifier {
  
  private PublicKey publicKey;
  
  private SecurityProvider provider;
  
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append(publicKey.getAlgorithm() + "key:\n");
    buff.append(publicKey);
    return buff.toString();
  }
  
  public ASN1Object toASN1Object() throws CodingException {    
    // The provider is resolved on each call, so a key built without one follows whatever the
    // default provider is at that moment.
    SecurityProvider curProvider = 
      (provider == null) ? SecurityProvider.getSecurityProvider() : provider;
    try {
    return curProvider.getASN1OriginatorPublicKey(publicKey);
    } catch (CMSException ex) {
      throw new CodingException("Cannot get ASN.1 representation of public key: " + ex.toString());
    }
  }
  
  public int hashCode() {
    // The algorithm name is compared ignoring case, and the key must then implement DHPublicKey
    // because of the cast; other keys hash their full encoding.
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH"))
      return ((DHPublicKey)publicKey).getY().hashCode();
    else
      return Util.calculateHashCode(publicKey.getEncoded());
  }
  
  public PublicKey getPublicKey() {
    return publicKey;
  } 
  
  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }
  
  public int getKeyIdType() {
    return 4;
  }
  
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof OriginatorPublicKey))
      return false;
    OriginatorPublicKey origPubKey = (OriginatorPublicKey)obj;
        
    // Two keys count as equal only when their encodings match byte for byte, whatever their
    // implementation classes are.
    return CryptoUtils.equalsBlock(publicKey.getEncoded(), origPubKey.getPublicKey().getEncoded());
  }
  
  public void decode(ASN1Object obj) throws CodingException {
    SecurityProvider curProvider = 
      (provider == null) ? SecurityProvider.getSecurityProvider() : provider;
    
    AlgorithmID alg = null;
    try {
      X509EncodedKeySpec encodedPublicKey =
        new X509EncodedKeySpec(DerCoder.encode(obj));
      alg = new AlgorithmID(obj.getComponentAt(0));
      publicKey = curProvider.getKeyFactory(alg).generatePublic(encodedPublicKey);
    } catch (NoSuchAlgorithmException nsaex) {
      throw new CodingException("No KeyFactory for "+alg.getAlgorithm().getName());
    } catch (InvalidKeySpecException ikspex) {
      throw new CodingException("Invalid key encoding: "+ikspex.getMessage());
    }
  }
  
   
  public OriginatorPublicKey(PublicKey pub) {
    // Only the key is required here; a null provider is replaced by the default provider whenever
    // encoding or decoding runs.
    if (pub == null)
      throw new IllegalArgumentException(
        "Cannot create a OriginatorPublicKey. Missing public key!");
    publicKey = pub;
  }
  
  public OriginatorPublicKey(ASN1Object obj, SecurityProvider provider) throws CodingException {
    this.provider = provider;
    decode(obj);
  }
  
  public OriginatorPublicKey(ASN1Object obj) throws CodingException {
    decode(obj);
  }
  
  /**
   * Default constructor.
   */
  public OriginatorPublicKey() {
  }
}
