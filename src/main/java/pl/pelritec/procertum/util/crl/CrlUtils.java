package pl.pelritec.procertum.util.crl;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.DeltaCRLIndicator;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Klasa narzędzi związanych z listami CRL.
 * Zapewnia m.in. operacje pobierania list CRL.
 */
public class CrlUtils {

	private static final Logger log = LoggerFactory.getLogger(CrlUtils.class);
	private static String downloadedSuffix = "_CrlDownloaded.crl";
	
	/**
	 * Sprawdza czy dana lista certyfikatów jest listą delta.
	 * @param crl Lista certyfikatów do sprawdzenia
	 * @return True jeśli jest to lista delta CRL
	 */
	public static boolean isDelta(X509CRL crl)
	{
		// Only the presence of the delta CRL indicator extension is tested, not its value. A null
		// crl throws NullPointerException.
		return crl.getExtensionValue(DeltaCRLIndicator.oid.getID()) != null;
	}
	
	/**
	 * Pobiera listę CRL z punktu dystrybucji zapisanego w rozszerzeniu certyfikatu.
	 * 
	 * @param distributionPointLocation adresy punktu dystrybucji w formacie URL
	 * @return Pobrana lista CRL lub null
	 * @throws IOException Błąd odczytu pliku
	 * @throws CRLException Nie udało się pobrać zgodnie z podanymi parametrami
	 */
	public static X509CRL download(String[] distributionPointLocation) throws IOException, CRLException {
		
		if(log.isDebugEnabled())
			log.debug("Pobieranie CRL z lokalizacji: " + Arrays.toString(distributionPointLocation));
		
		DistributionPoint distributionPoint = new DistributionPoint(distributionPointLocation);
		X509CRL crl = distributionPoint.loadCrl();
		if(log.isDebugEnabled())
			log.debug("Pobrano CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl));
		// Keeps a copy of every downloaded CRL before returning it. A failed write is only logged
		// at debug level and does not affect the returned CRL.
		saveDownloadedCrl(crl);
		return crl;
	}
	
	private static void saveDownloadedCrl(X509CRL crl) {
		if(null == crl) {
			log.debug("crl is null");
			return;
		}

			// Saving happens only when the directory property is not blank. Files are named by the
			// current millisecond time plus downloadedSuffix.
			if( false == ConfigManager.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir").trim().equals("") ) 
			{
			try {
				String fileName = FilenameUtils.concat(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir"), System.currentTimeMillis()+downloadedSuffix);
				File uptodateCrlFile = new File(fileName);
				FileUtils.writeByteArrayToFile(uptodateCrlFile, crl.getEncoded()); 
			} catch (Exception e) {
				if(log.isDebugEnabled())
					log.debug("Błąd zapisu CRL do pliku na potrzeby logowania", e);
			}			
		}			
	}
	
	/**
	 * Sprawdza czy data mieści się w terminie ważności listy uaktualnień.
	 * 
	 * @param date data do sprawdzenia, jeżeli podano null to używa aktualnej daty systemowej
	 * @return true jeżeli data mieści się w terminie ważności listy uaktualnień
	 * @throws CRLException CRL uszkodzony lub nie zawierający potrzebnych danych
	 */
	public static boolean matchDate(X509CRL crl, Date date) throws CRLException {

		// A null date means the current system time. thisUpdate must be present but is not
		// compared. Only date strictly before nextUpdate gives true.
		if(null == date)
			date = new Date();

		if(crl.getNextUpdate() == null)
			throw new CRLException("Brak 'nextUpdate' w CRL (CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");

		if(crl.getThisUpdate() == null)
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");

		return date.before(crl.getNextUpdate());
	}

	/**
	 * Sprawdza, czy CRL jest wystawiona w okresie ważności certyfikatu.
	 * Data wystawienia CRL musi być po dacie startu okresu ważności certyfikatu oraz przed datą końca
	 * okresu ważności certyfikatu. Sprawdzenie bieżącej ważności CRL nie wchodzi w zakres tej funkcji. 
	 * @param crl Lista CRL do sprawdzenia
	 * @param certVerified Certyfikat do którego sprawdzane jest CRL
	 * @return True jeśli CRL wystawione w okresie ważności certyfikatu
	 * @throws CRLException CRL uszkodzony lub nie zawierający potrzebnych danych
	 */
	public static boolean isCrlIssuedWithinCertValidity(X509CRL crl, X509Certificate certVerified) throws CRLException {
		
		if (null == crl)
			throw new IllegalArgumentException("'crl' mustn't be null");
		
		if (null == certVerified)
			throw new IllegalArgumentException("'certVerified' mustn't be null");
		
		if (null == crl.getThisUpdate())
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
					+ CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
		
		// Both bounds are exclusive: thisUpdate equal to notBefore or to notAfter gives false.
		if (!crl.getThisUpdate().after(certVerified.getNotBefore())) {
			log.debug("Lista CRL jest wystawiona przed okresem ważności weryfikowanego certyfikatu( certyfikat:" 
					+ CertificateStrings.getSubjectAndSerialNumberString(certVerified) + "; CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) +")");
			return false;
		}
		
		if (!crl.getThisUpdate().before(certVerified.getNotAfter())) {
			log.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu( certyfikat:" 
					+ CertificateStrings.getSubjectAndSerialNumberString(certVerified) + "; CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) +")");
			return false;
		}
		
		return true;
		
	}

	/**
	 * Sprawdza, czy CRL jest aktualną listą CRL (na podstawie bieżacego czasu systemowego).
	 * @param crl Lista CRL do sprawdzenia
	 * @return True jeśli lista CRL jest aktualna
	 * @throws CRLException CRL uszkodzony lub nie zawierający potrzebnych danych
	 */
	public static boolean isCurrentCrl(X509CRL crl) throws CRLException {

		if (null == crl)
			throw new IllegalArgumentException("'crl' mustn't be null");

		if (null == crl.getNextUpdate())
			throw new CRLException("Brak 'nextUpdate' w CRL (CRL: "
					+ CrlFormatter.getIssuerAndThisUpdate(crl) + ")");

		if (null == crl.getThisUpdate())
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
					+ CrlFormatter.getIssuerAndThisUpdate(crl) + ")");

		Date now = new Date();
		
		// Both ends are inclusive: now equal to thisUpdate or nextUpdate still counts as current.
		// This differs from matchDate, where a date equal to nextUpdate gives false.
		if(crl.getThisUpdate().after(now)) {
			log.debug("Lista CRL nie jest jeszcze ważna lub czas systemowy jest nieprawidłowy (czas bieżący: " + now + "; CRL: " + CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + ")");
			return false;
		}
		
		if(now.after(crl.getNextUpdate())) {
			log.debug("Lista CRL jest przeterminowana lub czas systemowy jest nieprawidłowy (czas bieżący: " + now + "; CRL: " + CrlFormatter.getIssuerThisUpdateNextUpdate(crl) + ")");
			return false;
		}

		return true;
		
	}

	/**
	 * Sprawdza, czy CRL została wydana po dacie podanej jako parametr.
	 * @param crl Lista CRL do sprawdzenia
	 * @param date Data referencyjna
	 * @return True jeśli data wydania CRL jest po dacie referencyjnej 
	 * @throws CRLException CRL uszkodzony lub nie zawierający potrzebnych danych
	 */
	public static boolean isCrlIssuedAfter(X509CRL crl, Date date) throws CRLException {

		if (null == crl)
			throw new IllegalArgumentException("'crl' mustn't be null");

		if (null == date)
			throw new IllegalArgumentException("'date' mustn't be null");
		
		if (null == crl.getThisUpdate())
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
					+ CrlFormatter.getIssuerAndThisUpdate(crl) + ")");

		// Strict comparison: thisUpdate equal to date gives false.
		return crl.getThisUpdate().after(date);
	}

	/**
	 * Sprawdza, czy CRL jest wystawiona przed końcem okresu ważności certyfikatu, którego status sprawdzany jest na liście CRL.
	 * Data wystawienia CRL musi być przed datą końca okresu ważności certyfikatu.
	 * Sprawdzenie bieżącej ważności CRL nie wchodzi w zakres tej funkcji. 
	 * @param crl Lista CRL do sprawdzenia
	 * @param certVerified Certyfikat którego status sprawdzany jest na liście CRL
	 * @return True jeśli CRL wystawiona przed końcem okresu ważności certyfikatu
	 * @throws CRLException CRL uszkodzony lub nie zawierający potrzebnych danych
	 */
	public static boolean isCrlIssuedBeforeCertExpiration(iaik.x509.X509CRL crl, iaik.x509.X509Certificate certVerified) throws CRLException {
		
		if (null == crl)
			throw new IllegalArgumentException("'crl' mustn't be null");
		
		if (null == certVerified)
			throw new IllegalArgumentException("'certVerified' mustn't be null");
		
		if (null == crl.getThisUpdate())
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
					+ CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
		
		// Exclusive bound: thisUpdate equal to notAfter gives false.
		if (!crl.getThisUpdate().before(certVerified.getNotAfter())) {
			log.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu( certyfikat:" 
					+ CertificateStrings.getSubjectAndSerialNumberString(certVerified) + "; CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) +")");
			return false;
		}
		
		return true;
	}
	
	/**
	 * A null crl throws NullPointerException, unlike the IllegalArgumentException of the other
	 * methods. A failure to parse the extension is logged as a warning and yields null instead of
	 * an exception.
	 */
	public static AuthorityKeyIdentifier getAki(iaik.x509.X509CRL crl) {
		
		if(null == crl)
			throw new NullPointerException("'crl' can't be null");
		
		AuthorityKeyIdentifier uaki = null;
		
		try {
			uaki = (AuthorityKeyIdentifier)crl.getExtension(AuthorityKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			log.warn("Błąd podczas odczytywania rozszerzenia AKI z CRL (" + CrlFormatter.getIssuerAndThisUpdate(crl) + ")", e);
		}
		
		if(log.isDebugEnabled())
			log.debug("Zwracam AKI z CRL (AKI:" + uaki + "; crl: " + CrlFormatter.getIssuerAndThisUpdate(crl) + ")");
		
		return uaki;
	}
}
