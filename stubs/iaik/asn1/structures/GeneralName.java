// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A GeneralName (RFC 5280). The name is a String for rfc822Name, dNSName,
 * uniformResourceIdentifier and iPAddress (in text form), a Name for directoryName, an ObjectID
 * for registeredID, and the ASN.1 SEQUENCE for otherName, x400Address and ediPartyName.
 * Equal if the encodings are.
 */
public class GeneralName {
  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  /** The universal type of each implicitly tagged choice (null: [4] is explicit). */
  private static final ASN[] TYPES = {ASN.SEQUENCE, ASN.IA5String, ASN.IA5String, ASN.SEQUENCE, null,
    ASN.SEQUENCE, ASN.IA5String, ASN.OCTET_STRING, ASN.OBJECT_ID};

  private final int type;
  private final Object name;

  /** A name of the given type (one of the constants) and value (see the class comment). */
  public GeneralName(int type, Object name) {
    if (type < 0 || type > 8) throw new IllegalArgumentException("Invalid GeneralName type " + type);
    this.type = type;
    this.name = name;
  }

  /** Decodes a GeneralName (a context-specific [0]..[8]). */
  GeneralName(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC)) throw new CodingException("GeneralName must be context-specific");
    CON_SPEC cs = (CON_SPEC) obj;
    type = cs.getAsnType().getTag();
    if (type < 0 || type > 8) throw new CodingException("Invalid GeneralName type " + type);
    if (TYPES[type] != null) cs.forceImplicitlyTagged(TYPES[type]);
    ASN1Object v = (ASN1Object) cs.getValue();
    switch (type) {
      case directoryName: name = new Name(v); break;
      case rfc822Name: case dNSName: case uniformResourceIdentifier: name = v.getValue(); break;
      case iPAddress:
        try {
          name = InetAddress.getByAddress((byte[]) v.getValue()).getHostAddress();
        } catch (java.net.UnknownHostException e) {
          throw new CodingException("Invalid iPAddress: " + e.getMessage());
        }
        break;
      default: name = v;
    }
  }

  /** Returns the type (one of the constants). */
  public int getType() { return type; }

  /** Returns the name (see the class comment for its class). */
  public Object getName() { return name; }

  /** Returns the context-specific tagged value. */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      switch (type) {
        case directoryName: return new CON_SPEC(type, ((Name) name).toASN1Object());
        case rfc822Name: case dNSName: case uniformResourceIdentifier:
          return new CON_SPEC(type, ASN.create(ASN.IA5String, name), true);
        case iPAddress:
          return new CON_SPEC(type, ASN.create(ASN.OCTET_STRING, InetAddress.getByName((String) name).getAddress()), true);
        default: return new CON_SPEC(type, (ASN1Object) name, true);
      }
    } catch (ClassCastException | InstantiationException | java.net.UnknownHostException e) {
      throw new CodingException("Invalid value for GeneralName type " + type + ": " + e.getMessage());
    }
  }

  /** The DER encoding, or null if it cannot be encoded. */
  byte[] encoding() {
    try {
      return DerCoder.encode(toASN1Object());
    } catch (CodingException e) {
      return null;
    }
  }

  public boolean equals(Object o) {
    return o instanceof GeneralName && Arrays.equals(encoding(), ((GeneralName) o).encoding());
  }

  public int hashCode() { return Arrays.hashCode(encoding()); }

  public String toString() { return "[" + type + "] " + name; }
}
