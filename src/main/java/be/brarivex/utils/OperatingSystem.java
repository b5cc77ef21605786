/*
 * Platform helpers: a Windows check based on os.name, and a sorted dump of the system properties.
 */
package be.brarivex.utils;

import java.util.Map;
import java.util.TreeMap;

public class OperatingSystem {

	public static Boolean isWindows() {
		// A missing os.name counts as an empty string, so the result is false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * Prints every system property as name=value, sorted by name.
	 */
	public static void printSystemProperties() {
		for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
			System.out.println(e.getKey() + "=" + e.getValue());
		}
	}
}
