/*
 * Converts between millisecond timestamps or Dates and IAIK GeneralizedTime values by formatting
 * and parsing text with one shared pattern, so getDate reads back what getGeneralizedTime writes.
 */
package pl.pelritec.pki.asn12;

import iaik.asn1.GeneralizedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GeneralizedTimes
{
	public static final String DEFAULT_PATTERN = "yyyyMMddHHmmssZ";
	
        private GeneralizedTimes()
        {
        }

        public static GeneralizedTime getGeneralizedTime(long ticks)
        {
                // The pattern ends with a numeric zone offset such as +0100, and the time is
                // rendered in the JVM default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_PATTERN);
                Date date = new Date(ticks);
                String dateStr = sdf.format(date);
                return new GeneralizedTime(dateStr);
        }


        public static Date getDate(GeneralizedTime time) throws ParseException
        {
                SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_PATTERN);
                String str = (String) time.getValue();
                return sdf.parse(str);
        }
}
