/*
 * Loads the oids resource bundle once, at class initialization, into two lookup maps. One maps
 * each bundle key (an OID) to its name, and the other maps the name back to the OID; both getters
 * return null for unknown input.
 */
package pl.pelritec.pki.asn12;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class OidRegistry
{
	private static ResourceBundle oidBundle = ResourceBundle.getBundle("pl.pelritec.pki.util.oids");

	private static Map oidNames = new HashMap();
	private static Map oidCodes = new HashMap();
	static
	{
		Enumeration keys = oidBundle.getKeys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			oidNames.put(key, oidBundle.getString(key));
			// If two keys share a name, the reverse map keeps whichever key the enumeration gives
			// last.
			oidCodes.put(oidBundle.getString(key), key);
		}
	}

	private OidRegistry()
	{
	}

	public static String getOID(String name)
	{
		return (String) oidCodes.get(name);
	}

	public static String getOIDName(String oid)
	{
		return (String) oidNames.get(oid);
	}

}
