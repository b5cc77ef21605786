/*
 * Static byte-array helpers: one builds a reversed copy, the other tests for equal length and
 * contents.
 */
package be.brarivex.utils;

public class ByteArrays {

	public static byte[] reverseByteArray(byte[] inputs) {
		byte[] outputs = new byte[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			// Length 3: output 0 takes input 2.
			outputs[i] = inputs[inputs.length - 1 - i];
		}
		return outputs;
	}

	public static boolean equals(byte[] data1, byte[] data2) {
		if (data1.length != data2.length) {
			return false;
		}
		int len = data1.length;
		for (int i = 0; i < len; i++) {
			if (data1[i] != data2[i]) {
				return false;
			}
		}
		return true;
	}

}
