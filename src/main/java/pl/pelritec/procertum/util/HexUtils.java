package pl.pelritec.procertum.util;

import java.math.BigInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Zbiór metod narzędziowych związanych z operacjami przetwarzania heksadecymalnego reprezentowania wartości.
 * 
 */
public class HexUtils {

	/**
	 * Not instantiable; the class has static methods only.
	 */
	private HexUtils() {
		// Hidden constructor private
	}

	/**
	 * Konwertuje ciąg bajtów do heksadecymalnej reprezentacji ciągu znaków.
	 * 
	 * @param bytes
	 *            ciąg bajtów do konwersji.
	 * @return heksadecymalna reprezentacja ciągu bajtów.
	 */
	public static final String bytesToHex(final byte[] bytes) {
		// Two lower-case characters per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff". An empty
		// array gives "".
		final char[] hex = Hex.encodeHex(bytes);
		return new String(hex);
	}

	/**
	 * Konwertuje heksadecymalną reprezentację ciągu bajtów do ciągu bajtów.
	 * 
	 * @param hexBytes
	 *            heksadecymalna reprezentacja ciągu bajtów.
	 * @return zdekodowany ciąg bajtów.
	 */
	public static final byte[] hexToBytes(String hexBytes) {
		// Nieparzysta liczba znaków jest uzupełniana wiodącym zerem
		if (hexBytes.length() % 2 != 0) {
			// "abc" becomes "0abc", which decodes to {0x0a, 0xbc}. A null argument fails at
			// length() with NullPointerException.
			hexBytes = '0' + hexBytes;
		}
		byte[] bytes = null;
		try {
			bytes = Hex.decodeHex(hexBytes.toCharArray());
		} catch (DecoderException e) {
			// Characters that are not hex become an unchecked IllegalArgumentException.
			throw new IllegalArgumentException("Can't decode hex string: " + e.getMessage());
		}
		return bytes;
	}

	/**
	 * Konwertuje dużą wartość całkowitą do liczby zapisanej w postaci
	 * heksadecymalnej.
	 * 
	 * @param bi
	 *            liczba do przekodowania.
	 * @return liczba heksadecymalna.
	 */
	public static String biToHex(BigInteger bi) {
		// toByteArray is two's complement and keeps a sign byte. So 255 gives "00ff", 1 gives "01"
		// and -1 gives "ff".
		byte[] bytes = bi.toByteArray();
		return bytesToHex(bytes);
	}
}
