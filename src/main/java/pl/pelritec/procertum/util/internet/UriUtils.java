package pl.pelritec.procertum.util.internet;

import iaik.xml.crypto.utils.URI;

import java.io.UnsupportedEncodingException;

public class UriUtils {

	/**
	 * Znaki, ktore nie sa kodowane procentowo w sciezce URI
	 */
	protected static final String PATH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=$,";
	
	/**
	 *  Koduje ciag tekstowy w UTF-8; kazdy bajt spoza validChars jest
	 *  zastepowany znakiem '%' i jego wartoscia szesnastkowa.
	 * @param tx Ciag tekstowy do zakodowania
	 * @param validChars Znaki, ktore nie sa kodowane
	 * @return Zakodowany ciag
	 */
	private static String percentEncode(String tx, String validChars){
		StringBuffer result = new StringBuffer ();
		byte [] buff;
		try {
			buff = tx.getBytes("UTF8");
			for (int i=0; i<buff.length; i++) {
				// The mask maps the signed byte to 0..255, so every non-ASCII UTF-8 byte fails
				// c<128 and is encoded. For example, "ł" (C5 82) becomes "%c5%82", in lowercase
				// hex.
				int c = ((int)buff[i])&0x00ff;
                                
				if ((c<128) && (validChars.indexOf((char)c) != -1)){
					result.append((char)c);
                                    
				}
				else{
					result.append('%');
					if (c < 0x10) {
						result.append('0');
					}
					result.append(Integer.toHexString(c));
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result.toString();
	}
	
	/**
	 * Sklada URI z podanych czesci; sciezka jest kodowana procentowo,
	 * fragment jest pomijany.
	 * @param scheme np. https, http
	 * @param authority nazwa domeny lub adres IP wraz z portem
	 * @param path sciezka do pliku
	 * @param query parametry dopisywane po znaku "?"
	 * @param fragment nie jest dolaczany do wyniku
	 * @return zlozony URI
	 */
	public static String completeURI (String scheme, String authority, String path, String query, String fragment) {
		String result = "";
		// The fragment is passed in but never appended below. A null scheme also drops "://".
		URI uri = new URI (scheme, authority, path, query, fragment);
		if (null != uri.getScheme()) {
			result += uri.getScheme() + "://";
		}
                
		if (null != uri.getAuthority()) {                
			result += uri.getAuthority();
                        
		}
		if (null != uri.getPath()) {
                    // The unescaped path is re-encoded here, so escapes already present in the
                    // input are not encoded twice.
                    result += percentEncode(uri.getPathUnescaped(),PATH_CHARS);
                }
		if (null != uri.getQuery()) {
			result += "?" + uri.getQuery();
		}
		return result;
	}
	
	/**
	 * Zwraca nazwę pliku z URI (ostatni element zdekodowanej sciezki).
	 * @param url URI zawierajacy nazwę pliku
	 * @return nazwa pliku lub pusty ciag, gdy URI jest nieprawidlowy
	 */
	public static String getFileName (java.net.URI url) {
		URI uri = null;
		try {
			// toASCIIString hands the parser an ASCII-only string, and any parse failure gives "".
			uri = new URI(url.toASCIIString());
		} catch (Exception e) {
			return "";
		}
                    String tmp = uri.getPathUnescaped();
			// A path without '/' is returned whole, and one ending in '/' gives "". "/a/b%20c.txt"
			// gives "b c.txt" here and "b%20c.txt" from getRawFileName.
			int lio = tmp.lastIndexOf("/");
			if (-1!=lio) {
				tmp = tmp.substring(lio+1);
			}
			return tmp;
	}
	
	
	/**
	 * Same as getFileName, but percent escapes are kept.
	 */
	public static String getRawFileName (java.net.URI url) {
            URI uri = null;
            try {
                uri = new URI(url.toASCIIString());
            } catch (Exception e) {
                return "";
            }
            String tmp = uri.getPath();
            int lio = tmp.lastIndexOf("/");
            if (-1!=lio) {
                tmp = tmp.substring(lio+1);
            }
            return tmp;
	}
	/**
	 * Zwraca pelna, zdekodowana sciezke wraz z hostem
	 * (bez query oraz fragmentu)
	 * @param url URI, z ktorego kopiujemy hosta i sciezke
	 * @return sciezka wraz z hostem lub pusty ciag, gdy URI jest nieprawidlowy
	 */
	public static String getFullPath(java.net.URI url) {
		URI uri = null;
		try {
			uri = new URI(url.toASCIIString());
		} catch (Exception e) {
			return "";
		}
		String res = "";
		String tmp;
		tmp = uri.getAuthorityUnescaped();
		if (null != tmp) res += tmp;
		tmp = uri.getPathUnescaped();
		if (null != tmp) res += tmp;
		return res;
	}
	
	
	/**
	 * Same as getFullPath, but escapes are kept.
	 */
	public static String getRawFullPath(java.net.URI url) {
            URI uri = null;
            try {
                uri = new URI(url.toASCIIString());
            } catch (Exception e) {
                return "";
            }
            String res = "";
            String tmp;
            tmp = uri.getAuthority();
            if (null != tmp) res += tmp;
            tmp = uri.getPath();
            if (null != tmp) res += tmp;
            return res;
	}

}
