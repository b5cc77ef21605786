// Stand-in for IAIK's iaik.asn1.structures.ChoiceOfTime: called members only, written from the callers; dates via Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Time ::= CHOICE { UTCTime, GeneralizedTime }; UTCTime for 1950-2049 unless told otherwise. */
public class ChoiceOfTime {
  private Date date;
  private ASN encodingType;

  public ChoiceOfTime(Date date) {
    this.date = date;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int y = c.get(Calendar.YEAR);
    encodingType = y >= 1950 && y < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  public ChoiceOfTime(Date date, ASN encodingType) {
    this.date = date;
    this.encodingType = encodingType;
  }

  /** An invalid time gives IllegalArgumentException. */
  public ChoiceOfTime(ASN1Object time) {
    try {
      byte[] der = DerCoder.encode(time);
      if (time.isA(ASN.GeneralizedTime)) {
        date = org.bouncycastle.asn1.ASN1GeneralizedTime.getInstance(der).getDate();
      } else if (time.isA(ASN.UTCTime)) {
        date = org.bouncycastle.asn1.ASN1UTCTime.getInstance(der).getAdjustedDate();
      } else {
        throw new IllegalArgumentException("Not a time: " + time.getAsnType());
      }
      encodingType = time.getAsnType();
    } catch (java.text.ParseException e) {
      throw new IllegalArgumentException("Invalid time: " + e.getMessage(), e);
    }
  }

  public Date getDate() {
    return date;
  }

  public void setEncodingType(ASN encodingType) {
    this.encodingType = encodingType;
  }

  public ASN1Object toASN1Object() {
    SimpleDateFormat f = new SimpleDateFormat(encodingType == ASN.UTCTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = f.format(date);
    return encodingType == ASN.UTCTime ? new UTCTime(s) : new GeneralizedTime(s);
  }

  public String toString() {
    return date.toString();
  }
}
