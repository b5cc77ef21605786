/*
 * Holds a duration as separate seconds, minutes, hours and days counts, and encodes it as an ASN.1
 * SEQUENCE of four INTEGERs in that order. The four-part constructor carries any excess upward at
 * once, while decoding keeps the values exactly as read. The makeDelta helpers build carried
 * copies from plain int values, and both compare and the static add work on those copies.
 * calculateDeltaTime builds a delta from two instants and returns null when the second is earlier.
 */
package pl.pelritec.pki.timestamp;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class DeltaTime extends Asn1Structure{
	
	
	/**
	 * The four fields are encoded and decoded in this order: seconds, minutes, hours, days.
	 */
	private BigInteger deltaSeconds;
	
	private BigInteger deltaMinutes;
	
	private BigInteger deltaHours;
	
	private BigInteger deltaDays;

	/**
	 * Arguments run from the largest unit to the smallest, the reverse of the encoded order, and
	 * are carried at once, so new DeltaTime(0, 0, 59, 125) holds 0 days, 1 hour, 1 minute and 5
	 * seconds.
	 */
	public DeltaTime(BigInteger day, BigInteger hours, BigInteger minutes, BigInteger seconds)
	{
		deltaSeconds = seconds;
		deltaMinutes = minutes;
		deltaHours = hours;
		deltaDays = day;
		normalize();
	}
	
	/**
	 * Takes the four INTEGERs exactly as decoded and never calls normalize, so a decoded value may
	 * still hold, for example, 90 seconds.
	 */
	public DeltaTime(ASN1Object obj)
	{
		decode(obj);
	}
	
	public BigInteger getDeltaSeconds() {
		return deltaSeconds;
	}
	
	public BigInteger getDeltaMinutes() {
		return deltaMinutes;
	}

	public BigInteger getDeltaHours() {
		return deltaHours;
	}
	
	public BigInteger getDeltaDays() {
		return deltaDays;
	}
	
	@Override
	public void decode(ASN1Object obj) {
		// Components are read by position, seconds at index 0 through days at index 3; each must
		// be an INTEGER or the cast fails.
		deltaSeconds = (BigInteger) ((INTEGER)obj.getComponentAt(0)).getValue();
		deltaMinutes = (BigInteger) ((INTEGER)obj.getComponentAt(1)).getValue();
		deltaHours = (BigInteger) ((INTEGER)obj.getComponentAt(2)).getValue();
		deltaDays = (BigInteger) ((INTEGER)obj.getComponentAt(3)).getValue();
	}

	
	@Override
	public ASN1Object toASN1Object() {

		// Written in the same seconds-first order that decode reads back.
		SEQUENCE toReturn = new SEQUENCE();
		toReturn.addComponent(new INTEGER(deltaSeconds));
		toReturn.addComponent(new INTEGER(deltaMinutes));
		toReturn.addComponent(new INTEGER(deltaHours));
		toReturn.addComponent(new INTEGER(deltaDays));
		return toReturn;
	}

	
	/**
	 * Compares days, then hours, minutes and seconds, returning 1, -1 or 0. Both values are
	 * compared as normalized copies, so the ordering matches total duration.
	 */
	public int compare(DeltaTime object2)
	{
		return compare(this, object2);
	}
	
	
	public static int compare(DeltaTime time1, DeltaTime time2)
	{
		time1 = makeDelta(time1);
		time2 = makeDelta(time2);
		// Fields are compared as int values, from days down to seconds, and the first unequal
		// field decides the result.
		if (time1.getDeltaDays().intValue() > time2.getDeltaDays().intValue()) {
			return 1;
		}
		if (time1.getDeltaDays().intValue() < time2.getDeltaDays().intValue()) {
			return -1;
		}

		if (time1.getDeltaHours().intValue() > time2.getDeltaHours().intValue()) {
			return 1;
		}
		if (time1.getDeltaHours().intValue() < time2.getDeltaHours().intValue()) {
			return -1;
		}
		
		if (time1.getDeltaMinutes().intValue() > time2.getDeltaMinutes().intValue()) {
			return 1;
		}
		if (time1.getDeltaMinutes().intValue() < time2.getDeltaMinutes().intValue()) {
			return -1;
		}
		
		if (time1.getDeltaSeconds().intValue() > time2.getDeltaSeconds().intValue()) {
			return 1;
		}
		if (time1.getDeltaSeconds().intValue() < time2.getDeltaSeconds().intValue()) {
			return -1;
		}
		
		return 0;
	}
	
	
	public void add(DeltaTime addedDelta)
	{
		// Changes this instance: each unit is summed on its own and normalize then carries the
		// excess, so 40 s plus 30 s gives 1 min 10 s.
		deltaDays = deltaDays.add(addedDelta.getDeltaDays());
		deltaHours = deltaHours.add(addedDelta.getDeltaHours());
		deltaMinutes = deltaMinutes.add(addedDelta.getDeltaMinutes());
		deltaSeconds = deltaSeconds.add(addedDelta.getDeltaSeconds());
		normalize();
	}
	
	public static DeltaTime add(DeltaTime delta1, DeltaTime delta2)
	{
		// Sums the fields as ints and builds a new carried result through makeDelta, leaving both
		// arguments unchanged.
		return makeDelta(delta1.getDeltaDays().intValue() + delta2.getDeltaDays().intValue(),
						 delta1.getDeltaHours().intValue() + delta2.getDeltaHours().intValue(),
						 delta1.getDeltaMinutes().intValue() + delta2.getDeltaMinutes().intValue(),
						 delta1.getDeltaSeconds().intValue() + delta2.getDeltaSeconds().intValue());
	}
	
	
	public static DeltaTime makeDelta(DeltaTime toMake)
	{
		// Carries seconds into minutes, minutes into hours and hours into days on int values, and
		// returns a new object without changing toMake; 90 seconds becomes 1 minute 30 seconds.
		int sec = toMake.getDeltaSeconds().intValue();
		int minutes = 0;
		if (sec > 59)
		{
			while (sec > 59)
			{
				minutes++;
				sec -= 60;
			}
		}
		
		minutes += toMake.getDeltaMinutes().intValue();
		int hours = 0;
		if (minutes > 59)
		{
			while (minutes > 59)
			{
				hours++;
				minutes -= 60;
			}
		}
		
		hours += toMake.getDeltaHours().intValue();
		int day = toMake.getDeltaDays().intValue();
		if (hours > 23)
		{
			while (hours > 23)
			{
				day++;
				hours -= 24;
			}
		}
	 
		return new DeltaTime(BigInteger.valueOf(day), BigInteger.valueOf(hours), BigInteger.valueOf(minutes), BigInteger.valueOf(sec));
	}
	
	/**
	 * Same carrying as the DeltaTime overload but from plain ints, e.g. makeDelta(0, 23, 59, 60)
	 * gives 1 day and 0 hours, 0 minutes, 0 seconds.
	 */
	public static DeltaTime makeDelta(int days, int hours, int minutes, int seconds)
	{
		int sec = seconds;
		int minut = 0;
		if (sec > 59)
		{
			while (sec > 59)
			{
				minut++;
				sec -= 60;
			}
		}
		
		minut += minutes;
		int hoursLower = 0;
		if (minut > 59)
		{
			while (minut > 59)
			{
				hoursLower++;
				minut -= 60;
			}
		}
		
		hoursLower += hours;
		int day = days;
		if (hoursLower > 23)
		{
			while (hoursLower > 23)
			{
				day++;
				hoursLower -= 24;
			}
		}
	 
		return new DeltaTime(BigInteger.valueOf(day), BigInteger.valueOf(hoursLower), BigInteger.valueOf(minut), BigInteger.valueOf(sec));
		
	}
	
	private void normalize()
	{
		int sec = 60;
		int minut = 0;	
		// Only a value above the limit is reduced, by repeated subtraction, so a value of 59 or
		// less, including a negative one, stays as it is.
		if (deltaSeconds.intValue() > 59)
		{
			while (deltaSeconds.intValue() > 59)
			{
				minut++;
				deltaSeconds = deltaSeconds.subtract(BigInteger.valueOf(sec));
			}
		}
		// Carried minutes are added before minutes are checked, so a seconds carry can push
		// minutes over 59 and on into hours.
		deltaMinutes = deltaMinutes.add(BigInteger.valueOf(minut));
		
		int minutLower = 60;
		int hoursLower = 0;
		if (deltaMinutes.intValue() > 59)
		{
			while (deltaMinutes.intValue() > 59)
			{
				hoursLower++;
				deltaMinutes = deltaMinutes.subtract(BigInteger.valueOf(minutLower));
			}
		}
		deltaHours = deltaHours.add(BigInteger.valueOf(hoursLower));
		int hours = 24;
		int hdays = 0;
		if (deltaHours.intValue() > 23)
		{
			while (deltaHours.intValue() > 23)
			{
				deltaHours = deltaHours.subtract(BigInteger.valueOf(hours));
				hdays++;
			}
		}
		deltaDays = deltaDays.add(BigInteger.valueOf(hdays));
	}


    /**
     * Returns null when futureCal is earlier than oldCal; otherwise the Date overload does the
     * work on the two instants.
     */
    public static DeltaTime calculateDeltaTime(Calendar oldCal, Calendar futureCal){
        if(futureCal.before(oldCal)){
            return null;
        }
        else{
            return calculateDeltaTime(oldCal.getTime(), futureCal.getTime());
        }
    }

    public static DeltaTime calculateDeltaTime(Date oldDate, Date futureDate){
        if(futureDate.before(oldDate)){
            return null;
        }
        else{
            // Milliseconds are truncated to whole seconds; a difference of 90061500 ms gives 90061
            // s, 1501 min, 25 h and 1 day, then remainders of 1 s, 1 min and 1 h.
            long diff = futureDate.getTime() - oldDate.getTime();
            long sec = diff / 1000;
            long min = sec / 60;
            long hor = min / 60;
            // Days are not reduced further, so any number of days passes through unchanged.
            long day = hor / 24;


            long sec2 = sec % 60;
            long min2 = min % 60;
            long hor2 = hor % 24;

            BigInteger deltaSeconds = BigInteger.valueOf(sec2);
            BigInteger deltaMinutes = BigInteger.valueOf(min2);
            BigInteger deltaHours = BigInteger.valueOf(hor2);
            BigInteger deltaDays = BigInteger.valueOf(day);

            return new DeltaTime(deltaDays, deltaHours, deltaMinutes, deltaSeconds);
        }
    }

    @Override
    public String toString(){

        // The text starts with a newline and separates the fields with tabs, seconds first.
        StringBuffer sb = new StringBuffer();
        sb.append("\n");sb.append("delta_seconds: ");sb.append(deltaSeconds.toString());
        sb.append("\t");sb.append("delta_minutes: ");sb.append(deltaMinutes.toString());
        sb.append("\t");sb.append("delta_hours: ");sb.append(deltaHours.toString());
        sb.append("\t");sb.append("delta_days: ");sb.append(deltaDays.toString());
        return sb.toString();
    }
}
