/*
 * Builds log-ready text describing CRLs by issuer and update dates, for a single CRL or for
 * collections and lists of collections, where the plural forms call the single-CRL form for each
 * element.
 */
package pl.pelritec.procertum.util.crl;

import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.List;

/**
 * Klasa formatująca informacje o liście CRL do postaci stringów.
 * Dodatkowo zastępuje wartość null w parametrze każdej z publicznych metod tekstem &lt;null&gt; lub null,
 * dzięki czemu wynik można bezpiecznie przekazać do logowania.
 */
public class CrlFormatter {

	public static String getIssuerAndThisUpdate(X509CRL crl) {
		if (null == crl)
			return "<null>";

		return "issuer: " + crl.getIssuerX500Principal().toString() + "; thisUpdate: " + crl.getThisUpdate();
	}

	public static String getIssuerThisUpdateNextUpdate(X509CRL crl) {
		if (null == crl)
			return "<null>";

		return "issuer: " + crl.getIssuerX500Principal().toString()
				+ "; thisUpdate: " + crl.getThisUpdate()
				+ "; nextUpdate: " + crl.getNextUpdate();
	}

	/**
	 * A null collection gives "null", an empty one "[]", and a null element "<null>"; two CRLs
	 * give "[issuer: X; thisUpdate: T1; issuer: Y; thisUpdate: T2]".
	 */
	public static String getIssuerAndThisUpdate(Collection<X509CRL> subjectCrls) {
		if (null == subjectCrls)
			return "null";

		StringBuilder result = new StringBuilder();
		result.append("[");

		boolean isFirstCrl = true;
		for (X509CRL crl : subjectCrls) {			
			if(!isFirstCrl)				
				result.append("; ");
			
			result.append(getIssuerAndThisUpdate(crl));
			isFirstCrl = false;
		}
		result.append("]");
		
		return result.toString();
	}
	
	public static String getIssuerAndThisUpdate(List<Collection<X509CRL>> crls) {
		if (null == crls)
			return "null";

		StringBuilder result = new StringBuilder();
		result.append("[");

		boolean isFirstCrl = true;
		for (Collection<X509CRL> crl : crls) {			
			if(!isFirstCrl)				
				result.append("; ");
			
			// Resolves to the Collection overload, so each inner collection appears as its own
			// bracketed group, as in "[[...]; []]".
			result.append(getIssuerAndThisUpdate(crl));
			isFirstCrl = false;
		}
		result.append("]");
		
		return result.toString();
	}
}
