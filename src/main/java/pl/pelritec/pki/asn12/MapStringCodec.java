/*
 * Encodes a map with String keys into one flat string and decodes it back. Each entry becomes
 * label?value% when the value is a String, or label?k=v,k=v,% when it is a nested map.
 * getComponents splits on %, then ?, then , and = to rebuild it. Both methods are static and
 * synchronized on the class.
 */
package pl.pelritec.pki.asn12;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class MapStringCodec
{
	public static synchronized String getString(Map data)
	{
		// Null or empty input gives null rather than an empty string.
		if ((data == null) || (data.isEmpty()))
			return (null);
		StringBuffer outputS = new StringBuffer();
		Set labels = data.keySet();
		for (Iterator i = labels.iterator(); i.hasNext();)
		{
			Object nextObj = i.next();
			String nextLabel = (String) nextObj;
			outputS.append(nextLabel);
			outputS.append('?');
			Object contents = data.get(nextLabel);
			// A value that is neither a String nor a Map still writes label?% with nothing after
			// the ?, and getComponents then drops that entry.
			if (contents instanceof String)
			{
				outputS.append((String) contents);
			}
			else if (contents instanceof Map) {
				Map subData = (Map) contents;
				Set labels2 = subData.keySet();
				for (Iterator i2 = labels2.iterator(); i2.hasNext();)
				{
					Object nextObj2 = i2.next();
					String nextLabel2 = (String) nextObj2;
					outputS.append(nextLabel2);
					outputS.append('=');
					Object contents2 = subData.get(nextLabel2);
					if (contents2 instanceof String)
						outputS.append((String) contents2);
					outputS.append(',');
				}
			}
			outputS.append('%');
		}
		return (outputS.toString());
	}
	
	public static synchronized Map getComponents(String input)
	{
		HashMap results = new HashMap();
		// StringTokenizer skips empty tokens, so doubled separators are ignored; for example
		// "a?x%b?k=v,%" yields a -> "x" and b -> {k="v"}.
		StringTokenizer tokenizer2 = new StringTokenizer(input, "%");
		while (tokenizer2.hasMoreTokens())
		{
			String entry = tokenizer2.nextToken().trim();
			StringTokenizer tokenizer3 = new StringTokenizer(entry, "?");
			if (tokenizer3.hasMoreTokens())
			{
				String label = tokenizer3.nextToken().trim();
				Object value = null;
				if (tokenizer3.hasMoreTokens())
				{
					value = tokenizer3.nextToken().trim();
					StringTokenizer tokenizer4 = new StringTokenizer((String) value, ",");
					Hashtable values2 = new Hashtable();
					while (tokenizer4.hasMoreTokens())
					{
						String entry2 = tokenizer4.nextToken().trim();
						StringTokenizer tokenizer5 = new StringTokenizer(entry2, "=");
						if (tokenizer5.hasMoreTokens())
						{
							String label2 = tokenizer5.nextToken();
							String value2 = null;
							if (tokenizer5.hasMoreTokens())
								value2 = tokenizer5.nextToken();
							if ((label2 != null) && (value2 != null))
								values2.put(label2, value2);
						}
					}
					// If no k=v pair was found, the raw text stays as a String value, so a String
					// value holding k=v text comes back as a Hashtable.
					if (!values2.isEmpty())
						value = values2;
				}
				if ((label != null) && (value != null))
					results.put(label, value);
			}
		}
		return (results);
	}
}
