// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ASN.1 OBJECT IDENTIFIER, equal by value; getValue() and toString() give the dotted form. Names
 * given to the constructor are remembered, so parsed OIDs get them too.
 */
public class ObjectID extends ASN1Object {
  private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

  /** id-data (RFC 5652). */
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data");
  /** id-signedData (RFC 5652). */
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "CMS signedData");
  /** id-envelopedData (RFC 5652). */
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData");
  /** id-digestedData (RFC 5652). */
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "CMS digestedData");
  /** id-encryptedData (RFC 5652). */
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "CMS encryptedData");
  /** id-ct-authData (RFC 5652). */
  public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "CMS authData");
  /** id-ct-receipt (RFC 2634). */
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "ESS receipt");
  /** id-contentType (RFC 5652). */
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  /** id-messageDigest (RFC 5652). */
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  /** id-signingTime (RFC 5652). */
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  /** id-countersignature (RFC 5652). */
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
  /** id-aa-signingCertificate (RFC 2634). */
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  /** id-aa-contentIdentifier (RFC 2634). */
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
  /** id-aa-contentReference (RFC 2634). */
  public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "contentReference");
  /** id-aa-contentHint (RFC 2634). */
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "contentHint");
  /** id-aa-mlExpandHistory (RFC 2634). */
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "mlExpansionHistory");
  /** smimeCapabilities (RFC 8551 / RFC 2985). */
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  /** id-aa-encrypKeyPref (RFC 8551). */
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "SMIMEEncryptionKeyPreference");

  private final String id;
  private final String name;
  private final BigInteger[] arcs;

  /** An OID in dotted form with a readable name. */
  public ObjectID(String oid, String name) {
    super(ASN.OBJECT_ID);
    String[] p = oid.split("\\.");
    if (p.length < 2) throw new IllegalArgumentException("Invalid OID: " + oid);
    arcs = new BigInteger[p.length];
    for (int i = 0; i < p.length; i++) arcs[i] = new BigInteger(p[i]);
    id = oid;
    this.name = name;
    if (name != null) NAMES.putIfAbsent(oid, name);
  }

  /** An OID in dotted form. */
  public ObjectID(String oid) { this(oid, null); }

  /** Returns the readable name, or the dotted form if none is known. */
  public String getName() { return name != null ? name : NAMES.getOrDefault(id, id); }

  /** Returns the name without its qualifier (e.g. "compressedData" for "CMS compressedData"), or the dotted form. */
  public String getShortName() {
    String n = getName();
    return n.substring(n.lastIndexOf(' ') + 1);
  }

  public Object getValue() { return id; }

  public boolean equals(Object o) { return o instanceof ObjectID && ((ObjectID) o).id.equals(id); }

  public int hashCode() { return id.hashCode(); }

  public String toString() { return id; }

  void writeContents(OutputStream out) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      BigInteger v = i == 1 ? arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]) : arcs[i];
      for (int s = (v.bitLength() - 1) / 7; s >= 0; s--)
        b.write(v.shiftRight(7 * s).intValue() & 0x7f | (s > 0 ? 0x80 : 0));
    }
    b.writeTo(out);
  }

  /** Parses the contents octets of an OID. */
  static ObjectID decode(byte[] c) throws CodingException {
    if (c.length == 0 || (c[c.length - 1] & 0x80) != 0) throw new CodingException("Invalid OBJECT IDENTIFIER");
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    for (byte x : c) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(x & 0x7f));
      if ((x & 0x80) != 0) continue;
      if (sb.length() == 0) {
        int first = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
        sb.append(first).append('.').append(v.subtract(BigInteger.valueOf(40L * first)));
      } else {
        sb.append('.').append(v);
      }
      v = BigInteger.ZERO;
    }
    return new ObjectID(sb.toString());
  }
}
