package be.brarivex.utils;

public class HexUtils {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, no separators; null gives null.
	 */
	public static String ByteArray2Hex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
		}
		return sb.toString();
	}
}
