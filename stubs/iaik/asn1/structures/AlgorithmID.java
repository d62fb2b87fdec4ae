// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Hashtable;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }, with
 * a table OID -> readable name -> JCA implementation name. Two IDs are equal if their OIDs are.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /** Known algorithms by OID: {oid, readable name, implementation name[, raw implementation name]}. */
  private static final Hashtable<ObjectID, String[]> KNOWN = new Hashtable<>();

  static {
    String[][] t = {
      {"1.3.14.3.2.26", "SHA-1", "SHA-1"},
      {"2.16.840.1.101.3.4.2.4", "SHA-224", "SHA-224"},
      {"2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256"},
      {"2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384"},
      {"2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512"},
      {"1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding"},
      {"1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA"},
      {"1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA"},
      {"1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA"},
      {"1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA"},
      {"1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA"},
      {"1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS"},
      {"1.2.840.113549.1.1.8", "MGF1", "MGF1"},
      {"1.2.840.10040.4.1", "DSA", "DSA"},
      {"1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA"},
      {"2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA"},
      {"2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding"},
      {"2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding"},
      {"2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding"},
      {"1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding"},
      {"1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding"},
      {"2.16.840.1.101.3.4.1.5", "AES128-WRAP", "AESWrap"},
      {"2.16.840.1.101.3.4.1.25", "AES192-WRAP", "AESWrap"},
      {"2.16.840.1.101.3.4.1.45", "AES256-WRAP", "AESWrap"},
      {"1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrap"},
      {"1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2Wrap"},
      {"1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrap"},
      {"1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST128Wrap"},
      {"1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK"},
      {"1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC"},
      {"1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS"},
      {"1.3.6.1.5.5.8.1.2", "hMAC-SHA1", "HmacSHA1"},
      {"1.2.840.113549.2.9", "hmacWithSHA256", "HmacSHA256"},
      {"1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2", "PBKDF2WithHmacSHA1"},
      {"1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES"},
      {"1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHA1AndDESede"},
      {"1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHA1AndRC2_40"},
      {"1.2.840.10046.2.1", "dhpublicnumber", "ESDH"},
      {"1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH"},
      {"1.2.840.113549.1.9.16.3.10", "SSDH", "SSDH"},
    };
    for (String[] r : t) KNOWN.put(new ObjectID(r[0], r[1]), r);
  }

  public static final AlgorithmID sha1 = known("1.3.14.3.2.26");
  public static final AlgorithmID sha224 = known("2.16.840.1.101.3.4.2.4");
  public static final AlgorithmID sha256 = known("2.16.840.1.101.3.4.2.1");
  public static final AlgorithmID sha384 = known("2.16.840.1.101.3.4.2.2");
  public static final AlgorithmID sha512 = known("2.16.840.1.101.3.4.2.3");
  public static final AlgorithmID rsaEncryption = known("1.2.840.113549.1.1.1");
  public static final AlgorithmID sha256WithRSAEncryption = known("1.2.840.113549.1.1.11");
  public static final AlgorithmID mgf1 = known("1.2.840.113549.1.1.8");
  public static final AlgorithmID des_EDE3_CBC = known("1.2.840.113549.3.7");
  public static final AlgorithmID rc2_CBC = known("1.2.840.113549.3.2");
  public static final AlgorithmID aes128_wrap = known("2.16.840.1.101.3.4.1.5");
  public static final AlgorithmID cms_3DES_wrap = known("1.2.840.113549.1.9.16.3.6");
  public static final AlgorithmID cms_rc2_wrap = known("1.2.840.113549.1.9.16.3.7");
  public static final AlgorithmID cms_idea_wrap = known("1.3.6.1.4.1.188.7.1.1.6");
  public static final AlgorithmID cms_cast5_wrap = known("1.2.840.113533.7.66.15");
  public static final AlgorithmID hMAC_SHA1 = known("1.3.6.1.5.5.8.1.2");
  public static final AlgorithmID hMAC_SHA256 = known("1.2.840.113549.2.9");
  public static final AlgorithmID pbkdf2 = known("1.2.840.113549.1.5.12");
  public static final AlgorithmID pbeWithMD5AndDES_CBC = known("1.2.840.113549.1.5.3");
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = known("1.2.840.113549.1.12.1.3");
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = known("1.2.840.113549.1.12.1.6");
  public static final AlgorithmID esdh = known("1.2.840.10046.2.1");
  public static final AlgorithmID esdhKeyAgreement = known("1.2.840.113549.1.9.16.3.5");
  public static final AlgorithmID ssdhKeyAgreement = known("1.2.840.113549.1.9.16.3.10");

  /** Registry of algorithm IDs by Java name, filled by subclasses. */
  protected static Hashtable algorithms = new Hashtable();

  private ObjectID algorithm;
  private ASN1Object parameter;
  /** {oid, readable name, implementation name[, raw name]}, null if unknown. */
  private String[] info;
  private boolean nullParameters = true;
  private boolean upperCase;

  private static AlgorithmID known(String oid) {
    String[] r = KNOWN.get(new ObjectID(oid));
    return new AlgorithmID(oid, r[1], r[2]);
  }

  /** An empty AlgorithmID, to be filled by {@link #decode}. */
  public AlgorithmID() { }

  /**
   * An AlgorithmID with OID, readable name and JCA implementation name; the OID becomes known.
   * If {@code upperCase}, toString() gives the name in upper case.
   */
  public AlgorithmID(String oid, String name, String implementationName, boolean upperCase) {
    this(oid, name, implementationName);
    this.upperCase = upperCase;
  }

  /** An AlgorithmID with OID, readable name and JCA implementation name; the OID becomes known. */
  public AlgorithmID(String oid, String name, String implementationName) {
    algorithm = new ObjectID(oid, name);
    String[] r = KNOWN.get(algorithm);
    info = new String[] {oid, name, implementationName, r != null && r.length > 3 ? r[3] : null};
    KNOWN.putIfAbsent(algorithm, info);
  }

  /** An AlgorithmID with OID and readable name; the implementation name comes from the table. */
  public AlgorithmID(String oid, String name) {
    algorithm = new ObjectID(oid, name);
    info = KNOWN.get(algorithm);
  }

  /** An AlgorithmID for the given OID with the given parameters (may be null). */
  public AlgorithmID(ObjectID oid, ASN1Object parameter) {
    algorithm = oid;
    this.parameter = parameter;
    info = KNOWN.get(oid);
  }

  /** An AlgorithmID for the given OID, without parameters. */
  public AlgorithmID(ObjectID oid) { this(oid, null); }

  /** Decodes an AlgorithmID from its ASN.1 SEQUENCE. */
  public AlgorithmID(ASN1Object obj) throws CodingException { decode(obj); }

  /** Reads an AlgorithmID (its SEQUENCE) from the stream. */
  public AlgorithmID(InputStream is) throws IOException {
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new IOException("Cannot decode AlgorithmID: " + e.getMessage());
    }
  }

  /** Decodes SEQUENCE { OID, parameters OPTIONAL }; NULL parameters count as absent. */
  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) throw new CodingException("AlgorithmID must be a SEQUENCE");
    algorithm = (ObjectID) obj.getComponentAt(0);
    info = KNOWN.get(algorithm);
    parameter = null;
    nullParameters = false;
    if (obj.countComponents() > 1) {
      ASN1Object p = obj.getComponentAt(1);
      if (p.isA(ASN.NULL)) nullParameters = true;
      else parameter = p;
    }
  }

  /** Returns the SEQUENCE with the parameters. */
  public ASN1Object toASN1Object() { return toASN1Object(true); }

  /**
   * Returns the SEQUENCE; with {@code withParameters} false the parameters field is left out,
   * else absent parameters are written as NULL unless switched off with
   * {@link #encodeAbsentParametersAsNull}.
   */
  public ASN1Object toASN1Object(boolean withParameters) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (withParameters) {
      if (parameter != null) {
        seq.addComponent(parameter);
      } else if (nullParameters) {
        try {
          seq.addComponent(ASN.create(ASN.NULL, null));
        } catch (InstantiationException e) {
          throw new IllegalStateException(e.toString());
        }
      }
    }
    return seq;
  }

  /** Whether absent parameters are encoded as NULL (the default) or left out. */
  public void encodeAbsentParametersAsNull(boolean asNull) { nullParameters = asNull; }

  /** Returns the algorithm's OID. */
  public ObjectID getAlgorithm() { return algorithm; }

  /** Returns the parameters, null if absent. */
  public ASN1Object getParameter() { return parameter; }

  /** Sets the parameters (null for none). */
  public void setParameter(ASN1Object parameter) { this.parameter = parameter; }

  /** Sets the parameters from the DER encoding of the given JCA parameters. */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException("Cannot encode " + params.getAlgorithm() + " parameters: " + e.getMessage());
    }
  }

  /** Returns the readable name of the algorithm. */
  public String getName() { return info != null ? info[1] : algorithm.getName(); }

  /** Returns the full JCA name (e.g. "AES/CBC/PKCS5Padding", "SHA256withRSA", "AESWrap"). */
  public String getImplementationName() throws NoSuchAlgorithmException {
    if (info == null || info[2] == null) throw new NoSuchAlgorithmException("No implementation known for " + algorithm);
    return info[2];
  }

  /** Returns the bare JCA engine name (e.g. "AES", "DESede", "DESedeWrap"). */
  public String getRawImplementationName() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return info.length > 3 && info[3] != null ? info[3] : n.indexOf('/') < 0 ? n : n.substring(0, n.indexOf('/'));
  }

  /** Returns a MessageDigest for this digest algorithm, from the given provider if installed. */
  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(getImplementationName(), provider);
    } catch (NoSuchProviderException e) {
      return MessageDigest.getInstance(getImplementationName());
    }
  }

  /** Returns the mask generation function engine for this (MGF) algorithm. */
  public MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider) throws NoSuchAlgorithmException {
    return MaskGenerationAlgorithm.getInstance(getImplementationName(), provider);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() { return algorithm.hashCode(); }

  public String toString() {
    String n = getName();
    return upperCase ? n.toUpperCase() : n;
  }
}
