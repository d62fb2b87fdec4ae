// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

/**
 * The universal types without a class of their own (BOOLEAN, ENUMERATED, UTCTime,
 * GeneralizedTime) and values of unknown tags. The contents octets are kept as read, so a parsed
 * value is written back unchanged. getValue() gives Boolean, BigInteger, java.util.Date, or the
 * contents octets for an unknown tag.
 */
final class Primitive extends ASN1Object {
  private final byte[] content;
  private final Object value;

  Primitive(ASN type, byte[] content) throws CodingException {
    super(type);
    this.content = content;
    value = type.cls != ASN.UNIVERSAL ? content : interpret(type.tag, content);
  }

  /** A value of type BOOLEAN, ENUMERATED, UTCTime or GeneralizedTime from its Java value. */
  static Primitive create(ASN type, Object v) throws CodingException {
    byte[] c;
    switch (type.tag) {
      case 1: c = new byte[] { (byte) (((Boolean) v) ? 0xff : 0) }; break;
      case 10: c = toBig(v).toByteArray(); break;
      default:
        SimpleDateFormat f = new SimpleDateFormat(type.tag == 23 ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        c = f.format((Date) v).getBytes(StandardCharsets.US_ASCII);
    }
    return new Primitive(type, c);
  }

  static BigInteger toBig(Object v) {
    return v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue());
  }

  private static Object interpret(int tag, byte[] c) throws CodingException {
    switch (tag) {
      case 1:
        if (c.length != 1) throw new CodingException("Invalid BOOLEAN");
        return c[0] != 0;
      case 10:
        if (c.length == 0) throw new CodingException("Invalid ENUMERATED");
        return new BigInteger(c);
      case 23: case 24: return parseTime(tag == 23, new String(c, StandardCharsets.US_ASCII));
      default: return c;
    }
  }

  /** Parses UTCTime (YYMMDDhhmm[ss]) or GeneralizedTime (YYYYMMDDhh[mm[ss[.f]]]), with Z, +hhmm, -hhmm or no zone (UTC). */
  private static Date parseTime(boolean utc, String s) throws CodingException {
    try {
      String t = s, zone = "Z", frac = "";
      int z = Math.max(t.indexOf('Z'), Math.max(t.indexOf('+'), t.indexOf('-')));
      if (z >= 0) { zone = t.substring(z); t = t.substring(0, z); }
      int d = Math.max(t.indexOf('.'), t.indexOf(','));
      if (d >= 0) { frac = t.substring(d + 1); t = t.substring(0, d); }
      if (utc) t = (Integer.parseInt(t.substring(0, 2)) < 50 ? "20" : "19") + t;
      while (t.length() < 14) t += "00";
      LocalDateTime ldt = LocalDateTime.of(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)),
        Integer.parseInt(t.substring(6, 8)), Integer.parseInt(t.substring(8, 10)), Integer.parseInt(t.substring(10, 12)),
        Integer.parseInt(t.substring(12, 14)));
      long ms = ldt.toInstant(zone.equals("Z") ? ZoneOffset.UTC : ZoneOffset.of(zone)).toEpochMilli();
      if (!frac.isEmpty()) ms += Math.round(Double.parseDouble("0." + frac) * 1000);
      return new Date(ms);
    } catch (RuntimeException e) {
      throw new CodingException("Invalid time: " + s);
    }
  }

  public Object getValue() { return value instanceof byte[] ? ((byte[]) value).clone() : value; }

  void writeContents(OutputStream out) throws IOException { out.write(content); }
}
