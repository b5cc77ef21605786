/*
 * Parses the string "0" into a Byte and prints its int value.
 */
package be.brarivex.utils.test;

public class ByteConversion {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		Byte b = new Byte("0");
		System.out.println("a=" + b.intValue());

	}

}
