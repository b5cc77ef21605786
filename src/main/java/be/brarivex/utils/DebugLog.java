/*
 * A static flag, off by default, gates println for the whole process; setDebug and setEnabled both
 * write that one flag.
 */
package be.brarivex.utils;

public class DebugLog {

	
	private static boolean enabled = false;

	public static void setDebug(boolean debugMode) {
		enabled = debugMode;
	}

	public static void setEnabled(boolean enabled) {
		DebugLog.enabled = enabled;
	}

	public static boolean getEnabled() {
		return DebugLog.enabled;
	}

	public static void println(String message) {
		if (enabled) {
			System.out.println("+++ DEBUG +++ " + message);
		}
	}
	
}
