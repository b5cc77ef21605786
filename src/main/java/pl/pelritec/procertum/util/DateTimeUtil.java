package pl.pelritec.procertum.util;

import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.pki.timestamp.DeltaTime;

/**
 * Klasa udostępniająca metody pomocnicze obsługi daty i czasu.
 */
public class DateTimeUtil {

	/**
	 * Metoda konwertuje podany obiekt {@link pl.pelritec.pki.timestamp.DeltaTime} do postaci tekstowej.
	 * Postać tekstowa zawiera cztery odrębne pola: liczbę dni, godzin, minut i sekund.
	 * 
	 * @param deltaTime
	 * @return Tekstowa reprezentacja (String) obiektu {@link pl.pelritec.pki.timestamp.DeltaTime}
	 */
	public static String formatDeltaTime(DeltaTime deltaTime) {

		if ( null == deltaTime ) {
			throw new IllegalArgumentException("'deltaTime' mustn't be null");
		}

		StringBuilder buff = new StringBuilder();
		buff.append("DD GG:MM:SS = ");
		// leftPad only pads to two characters and never truncates, so 123 days stays "123" and 7
		// hours becomes "07".
		buff.append( StringUtils.leftPad( deltaTime.getDeltaDays().toString(), 2, '0' ) + " ");
		buff.append( StringUtils.leftPad( deltaTime.getDeltaHours().toString(), 2, '0' ) + ":");
		buff.append( StringUtils.leftPad( deltaTime.getDeltaMinutes().toString(), 2, '0' ) + ":");
		buff.append( StringUtils.leftPad( deltaTime.getDeltaSeconds().toString(), 2, '0' ));
		
		return buff.toString();
	}
	
	/**
	 * Manual demo that prints one formatted sample value.
	 */
	public static void main(String[] args) {
		
		DeltaTime dt = new DeltaTime( new BigInteger("1"), 
				new BigInteger("0"), 
				new BigInteger("1"),
				new BigInteger("0") );
		
		System.out.println( formatDeltaTime(dt) );
	}

	/**
	 * Metoda dodaje podany czas delta do daty startDate. 
	 * 
	 * @param startDate - data początkowa.
	 * @param cautionPeriod - okres delta.
	 * @return Obiekt java.util.Date będący wynikiem dodania okresu cautionPeriod do daty startDate (startDate + cautionPeriod).
	 */
	public static Date calculateCautionDate(Date startDate, DeltaTime cautionPeriod) {
		
		if( null == startDate ) {
			throw new IllegalArgumentException("'startDate' mustn't be null");
		}
		if( null == cautionPeriod ) {
			throw new IllegalArgumentException("'cautionPeriod' mustn't be null");
		}
		
		Date result;
		
		// Each component is converted with intValue(), which keeps only the low 32 bits, so a
		// value beyond int range wraps. The four components are added one after another to the
		// running result.
		result = org.apache.commons.lang.time.DateUtils.addDays(startDate, cautionPeriod.getDeltaDays().intValue());
		result = org.apache.commons.lang.time.DateUtils.addHours(result, cautionPeriod.getDeltaHours().intValue());
		result = org.apache.commons.lang.time.DateUtils.addMinutes(result, cautionPeriod.getDeltaMinutes().intValue());
		result = org.apache.commons.lang.time.DateUtils.addSeconds(result, cautionPeriod.getDeltaSeconds().intValue());

		return result;
	}
}
