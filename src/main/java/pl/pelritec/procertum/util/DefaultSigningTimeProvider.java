package pl.pelritec.procertum.util;

import java.util.Date;

/**
 * The default source of the XAdES signing time, named by pl.pelritec.procertum.xades.signingTimeProviderClass:
 * SignatureUtil calls its static getTime() by reflection. Here it is the system clock.
 */
public class DefaultSigningTimeProvider {

	public static Date getTime() {
		return new Date();
	}
}
