// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }. By default a date from 1950
 * to 2049 is written as UTCTime, any other as GeneralizedTime.
 */
public class ChoiceOfTime {
  private Date date;
  private ASN encodingType;

  /** The given date, with the default encoding type for its year. */
  public ChoiceOfTime(Date date) {
    this.date = date;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int year = c.get(Calendar.YEAR);
    encodingType = year >= 1950 && year < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  /** Decodes a UTCTime or GeneralizedTime. */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.UTCTime) && !obj.isA(ASN.GeneralizedTime)) throw new CodingException("Not a time: " + obj.getAsnType());
    date = (Date) obj.getValue();
    encodingType = obj.getAsnType();
  }

  /** Returns the date. */
  public Date getDate() { return date; }

  /** Sets the type to write: ASN.UTCTime or ASN.GeneralizedTime. */
  public void setEncodingType(ASN type) {
    if (!type.equals(ASN.UTCTime) && !type.equals(ASN.GeneralizedTime)) throw new IllegalArgumentException("Not a time type: " + type);
    encodingType = type;
  }

  /** Returns the UTCTime or GeneralizedTime. */
  public ASN1Object toASN1Object() {
    try {
      return ASN.create(encodingType, date);
    } catch (InstantiationException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
