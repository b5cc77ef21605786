package pl.pelritec.procertum.util;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.timestamp.TimeStampService;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;

/**
 * Klasa udostępnia operacje na znacznikach czasu.
 */
public class TimestampTokens {

	/**
	 * Rozszerzenia plików ze znacznikiem czasu.
	 */
	public final static String[] TIMESTAMP_FILE_EXTS = { "tsr" };

	/**
	 * Metoda zwraca wartość zahashowanych danych znacznikiem czasu. 
	 * @param input Hash algorytmu dla którego ma być stemplowany.
	 * @return Znacznik czasu dla danych, które zostały przekazane jako hash.
	 */
	public static byte[] getTimestampTokenFromHash(byte[] input, ProcertumProperties properties) throws IOException, CodedException {
		TimeStampService service = TimeStampServiceFactory.getInstance();
		
		byte[] timestampTokenValueDER = null;
		X509Certificate certificate;
		PrivateKey privateKey;
		
		// Falls back to a built-in TSA address when the property is unset.
		service.setTSAURL(properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl"));
				
		// Values are cast directly, so a property of the wrong type throws ClassCastException.
		certificate = (X509Certificate) properties.get("pl.pelritec.procertum.tst.clide.certificate");
		privateKey = (PrivateKey) properties.get("pl.pelritec.procertum.tst.clide.privateKey");
		
		// Certificate and key must be set together. Neither selects an unauthenticated request,
		// both select an authenticated one, and one alone throws IllegalArgumentException.
		if (certificate == null && privateKey == null) {
			timestampTokenValueDER = service.getTimeStampFromHash(input);
		} else if (certificate != null && privateKey != null) {
			timestampTokenValueDER = service.getTimeStampTokenFromHashAuth(input, certificate, privateKey);
		} else {
			throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
		}
		
		return timestampTokenValueDER;
	}

}
