/*
 * JAXB binding of a time span given in up to four unit fields, each an unbounded integer. The
 * units are returned separately and never summed, and an absent unit is null rather than zero. A
 * caller that wants one length must convert and add them itself; for example, 2 minutes and 30
 * seconds give 150 seconds.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A time span. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaTimeType", propOrder = {"deltaSeconds", "deltaMinutes", "deltaHours", "deltaDays"})
public class DeltaTimeType {
	@XmlElement(name = "DeltaSeconds")
	protected BigInteger deltaSeconds;
	@XmlElement(name = "DeltaMinutes")
	protected BigInteger deltaMinutes;
	@XmlElement(name = "DeltaHours")
	protected BigInteger deltaHours;
	@XmlElement(name = "DeltaDays")
	protected BigInteger deltaDays;

	public BigInteger getDeltaSeconds() { return deltaSeconds; }
	public BigInteger getDeltaMinutes() { return deltaMinutes; }
	public BigInteger getDeltaHours() { return deltaHours; }
	public BigInteger getDeltaDays() { return deltaDays; }
}
