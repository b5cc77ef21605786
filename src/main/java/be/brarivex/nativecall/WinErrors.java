package be.brarivex.nativecall;

import be.brarivex.utils.OperatingSystem;

/**
 * The calling thread's last Windows error as left by the native library. Off Windows there is none
 * (0), and the native library is not asked.
 */
public class WinErrors {

	public static int getLastError() {
		return OperatingSystem.isWindows() ? new LowLevelCalls().getLastError() : 0;
	}

	public static String getLastErrorHex() {
		return String.format("0x%08X", getLastError());
	}

	public static String getLastErrorMessage() {
		int error = getLastError();
		return error == 0 ? "No Windows error" : new LowLevelCalls().formatMessage(error);
	}
}
