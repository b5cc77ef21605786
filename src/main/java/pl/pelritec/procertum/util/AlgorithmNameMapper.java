package pl.pelritec.procertum.util;

/**
 * Niniejsza klasa dokonuje translacji uri do nazw algorytmów.
 */
public class AlgorithmNameMapper {

	/**
	 * Exact, case-sensitive match. A null argument throws NullPointerException. Several URIs map
	 * to the same name, such as both RSA URIs. The returned names do not follow one scheme
	 * ("HMAC/SHA1" versus "HmacSHA256"), so keep each string as callers expect it.
	 */
	public static String getAlgorithmName(String algorithm)
	{
		// encryption methods
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc") )
			return "TripleDES";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5") )
			return "RSA";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p") )
			return "RSA";
		// end of encryption methods
		
		// key transport & wrap methods
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes") )
			return "TripleDES";
		// end of key transport & wrap methods
		
		// key wrap methods
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") )
			return "AES128";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256") )
			return "AES256";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192") )
			return "AES192";
		// end of key wrap methods
		
		// messages digest algorithms
		if( algorithm.equals("http://www.w3.org/2000/09/xmldsig#sha1") )
			return "SHA1";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#sha256") )
			return "SHA256";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#sha512") )
			return "SHA512";
		// end of messages digest algorithms
		
		// MAC Algorithms
		if( algorithm.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1") )
			return "HMAC/SHA1";
		if( algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256") )
			return "HmacSHA256";
		if( algorithm.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512") )
			return "HmacSHA512";
		// end of MAC Algorithms
		// Block Encryption
		
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc") )
			return "AES128";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc") )
			return "AES192";
		if( algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc") )
			return "AES256";
		// An unrecognised URI is returned unchanged, so callers cannot tell a known name from an
		// unknown URI by type alone.
		return algorithm; // algoritm nierozpoznany
	}
}
