/*
 * Returns a new TimeStampClient on every call; no instance is cached.
 */
package pl.pelritec.procertum.timestamp;

public class TimeStampServiceFactory {

	public static TimeStampService getInstance() {
		return new TimeStampClient();
	}
	
}
