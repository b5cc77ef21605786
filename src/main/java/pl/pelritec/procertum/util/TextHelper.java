package pl.pelritec.procertum.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class TextHelper {
	
	/**
	 *  dodaje spacje po n znakach do ciagu znakow
	 */
	public static String addSpaces(String text, int groupSize) {
		// Inserts a space after every groupSize characters, never a trailing one. For example,
		// "123456789" with 4 gives "1234 5678 9", and "12345678" gives "1234 5678". A groupSize of
		// zero or less returns the text unchanged.
		StringBuffer sb = new StringBuffer(text);
		if (groupSize > 0) {
			int len = sb.length();
			if (len > 0) {
				// Shortening an exact multiple by one avoids a space after the last group.
				if (len % groupSize == 0) len--;
			}
			for (int i=1; i<=len/groupSize;i++) {
				// Each earlier insertion shifts later positions by one, hence the added i-1.
				sb.insert(i*groupSize+(i-1), " ");
			}
		}
		
		return sb.toString();
	}

	/**
	 * Podstawia wartosc parametru do tresci komunikatow
	 * Parametry wystepuja pod numerem 0...n
	 */
	public static String replaceParams(String text, String[] params) {
		// Placeholders are "%" plus the array index, and null values appear as the text "null". A
		// null params array returns text unchanged.
		if (params != null) {
			for (int i=params.length-1; i>=0; i--) {
				if (params[i] != null) {
					text = text.replace("%" + i, params[i]);
				} else {
					text = text.replace("%" + i, "null");
				}
			}
		}
		return text;
	}

	/**
	 * Usuwa niepotrzebne spacje z parametrów
	 */
	public static String[] deepTrim(String[] sourceArray) {
		// Neither the array nor any element may be null.
		List<String> result = new ArrayList<String>();

		for (String string : sourceArray) {
			result.add(string.trim());
		}
		
		return result.toArray(new String[]{});
	}
	
	/**
	 * Joins the elements of the provided <code>Iterator</code> <code>Collection</code>
	 * into a single String containing the provided elements.
	 * 
	 * No delimiter is added before or after the list. Null objects or empty
	 * strings within the iteration are represented by empty strings.
	 */
	public static String join(Iterator iterator, String separator) {

		// handle null, zero and one elements before building a buffer
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return "";
		}
		Object first = iterator.next();
		if (!iterator.hasNext()) {
			return ObjectUtils.toString(first);
		}

		// two or more elements
		StringBuffer buf = new StringBuffer(256);
		// Java default is 16, probably too small
		if (first != null) {
			buf.append(first);
		}

		// A null separator joins elements with nothing between them.
		while (iterator.hasNext()) {
			if (separator != null)
				buf.append(separator);
			Object obj = iterator.next();
			if (obj != null)
				buf.append(obj);
		}
		return buf.toString();
	}

	@SuppressWarnings("rawtypes")
	public static String join(Collection collection, String separator) {
		if (collection == null)
			return null;
		return join(collection.iterator(), separator);
	}
}
