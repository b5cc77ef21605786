package iaik.xades.com.fourthpass;

import java.util.Hashtable;

public class ClassLoaderFallback {
    /**
     * Shifts the chars of the input String: every char with a value greater
     * than 0x0B and not above 0x7F is replaced by (value + 0x0B) & 0x7F.
     * Other chars are left unchanged.
     * 
     * @param s the String to shift
     * @return the resulting shifted String
     */
    private static final String shiftChars(String s) {
	char[] carr = s.toCharArray();

	for (int i = carr.length - 1; i >= 0; --i) {
	    char c = carr[i];
	    if (c > 0x0B) {
		// (c | 0x7F) == 0x7F holds exactly for chars not above 0x7F
		if ((c | 0x7F) == 0x7F) {
		    carr[i] = (char) (c + 0x0B & 0x7F);
		}
	    }
	}
	return new String(carr);
    }

    /*
     * Maps shifted class names (see shiftChars()) to the names of the classes
     * to load instead.
     */
    private static Hashtable classNameTable;
    static {
	Hashtable t = new Hashtable();

	t.put("", "iaik.xml.crypto.xades.impl.dom.properties.a");
	t.put("", "iaik.xades.com.fourthpass.a");
	t.put("", "iaik.xades.com.fourthpass.b");

	classNameTable = t;
    }

    /**
     * Using this method is equivalent to calling <BR>
     * <BR>
     * <code>Class.forName(className)</code> <BR>
     * <BR>
     * except that, if the class is not found, the shifted class name is
     * looked up in a table of replacement class names and the replacement is
     * loaded instead.
     * 
     * @param className the name of the class to load
     * @return the loaded class
     * @throws ClassNotFoundException if neither the class nor a replacement
     *             can be loaded
     */
    public static Class loadClassWithFallback(String className)
	    throws ClassNotFoundException {
	try {
	    return Class.forName(className);

	} catch (ClassNotFoundException cnfe) {

	    String shiftedName = shiftChars(className);
	    String newName = (String) classNameTable.get(shiftedName);

	    if (newName != null)
		return Class.forName(newName);

	    // Give up...
	    throw cnfe;
	}
    }

}
