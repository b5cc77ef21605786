/*
 * Constructing the class prints every charset name the JVM supports, in sorted name order; main is
 * empty and prints nothing.
 */
package be.brarivex.utils.test;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

public class AvailableCharSets {

	public AvailableCharSets() {
		Map<String, Charset> charsets = Charset.availableCharsets();
		for (Iterator<String> it = charsets.keySet().iterator(); it.hasNext();) {
			String csname = it.next();
			System.out.println("Charset name = " + csname);
		}
	}

	public static void main(String[] args) {
	}

}
