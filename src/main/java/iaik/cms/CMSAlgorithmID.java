package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * CMSAlgorithmID contains some IAIK specific algorithm IDs and those of PKCS7.
 *
 *
 */
public class CMSAlgorithmID extends AlgorithmID {

  /**
   * PWRI-KEK algorithm ID.
   */
  public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9",
      "PWRI-KEK", "PWRI-KEK");

  /**
   * AlgorithmId containing AES 128 bit in CBC mode with PKCS padding.
   */
  public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2",
      "AES128-CBC", "AES/CBC/PKCS5Padding");

  /**
   * AlgorithmId containing AES 192 bit in CBC mode with PKCS padding.
   */
  public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22",
      "AES192-CBC", "AES/CBC/PKCS5Padding");

  /**
   * AlgorithmId containing AES 256 bit in CBC mode with PKCS padding.
   */
  public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42",
      "AES256-CBC", "AES/CBC/PKCS5Padding");

  /**
   * ZLIB-COMPRESSION compression algorithm.
   */
  public static CMSAlgorithmID zlib_compress = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /**
   * CMS HMAC with 3DES key wrap.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC");

  /**
   * The RSASSA-PSS algorithm id.
   */
  public static CMSAlgorithmID rsassaPss = new CMSAlgorithmID(
	      "1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

  /**
   * CMSAlgorithmID containing OID, asn.1 name and Java name.
   *
   * @param oid
   *    the object id of the algorithm
   * @param name
   *    the asn.1 name of the algorithm
   * @param javaName
   *    the standard java name of the algorithm
   * @param upperCase
   *    if true the parameter name string in the ToString() method will be
   *    printed in upper case letters.
   */
  public CMSAlgorithmID(String oid, String name, String javaName, boolean upperCase) {
    // Unlike the three-string constructor, this one does not register the ID in the algorithms
    // table.
    super(oid, name, javaName, upperCase);
  }

  /**
   * CMSAlgorithmID containing OID, asn.1 name and Java name.
   *
   * @param oid
   *    the object id of the algorithm
   * @param name
   *    the asn.1 name of the algorithm
   * @param javaName
   *    the standard java name of the algorithm
   */
  public CMSAlgorithmID(String oid, String name, String javaName) {
    super(oid, name, javaName);
    // Registers this ID under its Java name in the algorithms table. The three AES entries all
    // share "AES/CBC/PKCS5Padding", so a later one replaces the earlier under that key.
    algorithms.put(javaName, this);
  }

  /**
   * CMSAlgorithmID containing OID and asn.1 name.
   *
   * @param oid
   *    the object id of the algorithm
   * @param name
   *    the asn.1 name of the algorithm
   */
  public CMSAlgorithmID(String oid, String name) {
    super(oid, name);
  }

  /**
   * CMSAlgorithmID containing the aglorithm's OID and parameters.
   *
   * @param oid
   *    the object id of the algorithm
   * @param parameter
   *    the parameter to this algorithm
   */
  public CMSAlgorithmID(ObjectID oid, ASN1Object parameter) {
    super(oid, parameter);
  }

  /**
   * CMSAlgorithmID containing the aglorithm's OID.
   *
   * @param oid
   *    the object id of the algorithm
   */
  public CMSAlgorithmID(ObjectID oid) {
    super(oid);
  }

  /**
   * Constructs the CMSAlgorithmID from its ASN1 object.
   *
   * @param asn
   *    containing the ASN.1 code
   * @exception CodingException
   *    if parsing or decoding fails.
   */
  public CMSAlgorithmID(ASN1Object asn) throws CodingException {
    super(asn);
  }

  /**
   * Empty CMSAlgorithmID. Does nothing.
   */
  public CMSAlgorithmID() {
  }
}
