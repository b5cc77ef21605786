/*
 * Encodes a mixed ASCII and accented string as UTF-8, then prints both lengths and the
 * ByteArray2Hex result.
 */
package be.brarivex.utils.test;

import be.brarivex.utils.HexUtils;

public class HexUtilsTest {

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		try {

			String message = "abcdefghijklmnopqrstuvwxyz  ABCDEFGHIJKLMNOPQRSUVWXYZe"
			    + "\u00E9"
			    + "j^"
			    + "\u00A8"
			    + "$"
			    + "\u00F9"
			    + "%=~";

			// Three characters above U+007F take two bytes each, so the bytes exceed the chars by
			// three.
			byte[] bytes = message.getBytes("UTF8");
			System.out.println("message length =" + message.length());
			System.out.println("encoded length =" + bytes.length);

			String encoded = HexUtils.ByteArray2Hex(bytes);
			System.out.println("hex =" + encoded);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
