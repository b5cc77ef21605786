package iaik.xsect.com.fourthpass;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ClassAliasLookup {

	private static Hashtable classAliases;

	// Rotates every 7-bit character above 11 by 11 positions within the ASCII range.
	private static final String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = chars.length - 1; i >= 0; i--) {
			char c = chars[i];
			if ((c > '\u000b') && ((c | 0x7f) == 127))
				chars[i] = ((char) (c + '\013' & 0x7F));
		}
		return new String(chars);
	}

	public static Method getMethodWithAlias(Class clazz,
			String methodName, Class[] parameterTypes)
			throws NoSuchMethodException {
		try {
			return clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			StringBuffer buffer = new StringBuffer(clazz
					.getName());
			buffer.append('/');
			buffer.append(methodName);
			buffer.append('(');
			if (parameterTypes != null)
				for (int i = 0; i < parameterTypes.length; ++i) {
					Class parameterType = parameterTypes[i];
					if (parameterType != null) {
						buffer.append('L');
						buffer.append(parameterType.getName().replace(
								'.', '/'));
						buffer.append(';');
					}
				}
			buffer.append(')');

			String alias = unscramble(buffer.toString());
			alias = (String) classAliases.get(alias);
			if (alias != null) {
				return clazz.getMethod(alias, parameterTypes);
			}
			throw e;
		}
	}

	public static Class loadClass(String className)
			throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			String alias = unscramble(className);
			alias = (String) classAliases.get(alias);
			if (alias != null) {
				return Class.forName(alias);
			}
			throw e;
		}
	}
	
	static {
		
		Hashtable hashtable = new Hashtable();
		hashtable.put("", "iaik.xml.filter.impl.dsig.e");
		
		hashtable.put("", "iaik.xsect.com.fourthpass.b");
		
		hashtable.put("", "iaik.xml.filter.impl.dsig.b");
		
		hashtable.put("", "iaik.xml.filter.impl.dsig.a");
		
		hashtable.put("", "iaik.xml.filter.impl.dsig.f");
		
		hashtable.put("", "iaik.xml.filter.impl.dsig.d");
		
		hashtable.put("", "iaik.xsect.com.fourthpass.a");
		
		hashtable.put("", "iaik.xml.filter.impl.dsig.c");
		
        hashtable.put("",
              "iaik.xml.filter.impl.dsig.g");
		classAliases = hashtable;
	}
}
