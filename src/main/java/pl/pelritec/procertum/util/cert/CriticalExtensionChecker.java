package pl.pelritec.procertum.util.cert;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.qualified.QCStatements;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Sprawdzanie rozszerzeń krytycznych w certyfikatach pod kątem ich obsługiwania przez używaną bibliotekę.
 * 
 * Obsługiwane rozszerzenia to: KeyUsage, ExtendedKeyUsage, CertificatePolicies, QCStatements, BasicConstraints.
 * 
 * Klasa sprawdza również czy wszystkie rozszerzenia deklarowane jako krytyczne w danym certyfikacie
 * (metoda X509Certificate.getCriticalExtensionOIDs()) posiadają
 * swoją implementację.
 * 
 */
public class CriticalExtensionChecker {

	private static final Logger log = LoggerFactory.getLogger(CriticalExtensionChecker.class);
	
	/** 
	 * Czy są sprawdzane rozszerzenia krytyczne pod kątem ich obsługiwania przez bibliotekę? 
	 */
	private static boolean unsupportedCheckingEnabled;
	
	/** 
	 * Lista obsługiwanych rozszerzeń 
	 */
    private static final String[] supportedOids;
    
    
	static { 
		ConfigManager cm = ConfigManager.getInstance();
		
		Boolean defValBoolean = Boolean.TRUE;
		String ucce = "pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled";
		
		try {
			// A missing setting gives "true". Boolean.valueOf is true only for "true" in any case,
			// so any other text turns checking off. If reading throws, TRUE stays.
			defValBoolean = Boolean.valueOf(cm.getProperty(ucce, defValBoolean.toString()));
		} catch (Exception ex) {
			log.warn("Błąd w czasie odczytu '" + ucce + "' z pliku ustawień", ex);
		}
		
		// Set only here, once per class load; nothing below changes it, so a changed setting takes
		// effect only after a restart.
		unsupportedCheckingEnabled = defValBoolean;
		if (log.isDebugEnabled())
			log.debug(ucce + " = " + unsupportedCheckingEnabled);
		
	    // utworz liste obslugiwanych rozszerzen
        String[] tmpOids = {
	        KeyUsage.oid.getID(), 
	        ExtendedKeyUsage.oid.getID(), 
	        CertificatePolicies.oid.getID(), 
	        QCStatements.oid.getID(), 
	        BasicConstraints.oid.getID()
	    };
	    // Compared as dotted ID strings against ext.getObjectID().getID(); an extension is
	    // supported only if its ID is in this list.
	    supportedOids = tmpOids;
	}
	
	
	
	/**
	 * Czy uruchomione jest sprawdzanie nieobsługiwanych rozszerzeń krytycznych?
	 * 
	 * Wartość wczytywana jest z pliku ustawień "pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled"
	 * 
	 * @return wartość sprawdzana
	 */
	public static synchronized boolean isUnsupportedCriticalExtensionsCheckingEnabled() {
		log.debug("Sprawdzam 'unsupportedCriticalExtensionsCheckingEnabled': " + unsupportedCheckingEnabled);
		return unsupportedCheckingEnabled;
	}
	
	
	/**
	 * Sprawdzenie czy certyfikat posiada <b>jakiekolwiek</b> nieobsługiwane przez bibliotekę rozszerzenia krytyczne.
	 * 
	 * <ul>
	 * <li>Jeśli obsługa nieobsługiwanych rozszerzeń krytycznych wyłączona, funkcja zawsze zwraca <code>false</code>.
	 * <li>Jeśli <code>cert</code> jest <code>null</code> lub sprawdzanie się nie powiedzie, zostanie
	 * zgłoszony wyjątek {@link IllegalArgumentException}
	 * </ul>
	 * 
	 * @param cert certyfikat do sprawdzenia
	 * 
	 * @return <code>true</code> - jeśli certyfikat posiada co najmniej jedno nieobsługiwane rozszerzenie krytyczne
	 * 
	 * @throws java.security.cert.CertificateEncodingException błąd w trakcie odczytu zakodowanej składowej certyfikatu
	 * 
	 * @throws IllegalArgumentException gdy 
	 * <ul>
	 * <li>parametr <code>cert</code> jest <code>null</code>
	 * <li>błąd w trakcie odczytu ze struktury certyfikatu
	 * </ul>
	 */
	public static boolean hasUnsupportedCriticalExtension(X509Certificate cert) 
	    throws CertificateEncodingException 
	{
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
		
		if (null == cert)
			throw new IllegalArgumentException("'cert' mustn't be null");
		
		// sprawdzaj tylko jesli sprawdzanie wlaczone
		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled())
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			return false;
		}
		
        boolean retBool = false;
        
        // A null or empty set means no critical extensions, and the result stays false.
        Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        if (criticalOids != null)
	        for (String oid : criticalOids) {
	        	if ( isUnsupportedCriticalExtension(cert, oid) ) {
	        		// znaleziono chociaz jeden
	        		retBool = true;
	        		// Stops at the first unsupported OID; later OIDs are not examined.
	        		break;
	        	}
	        }

        return retBool;
	}
	
	
	/**
	 * Sprawdzenie czy certyfikat nie posiada żadnych nieobsługiwanych przez bibliotekę rozszerzeń krytycznych.
	 * Jeśli posiada zostanie zgłoszony wyjątek.
	 * 
	 * <ul>
	 * <li>Jeśli obsługa nieobsługiwanych rozszerzeń krytycznych wyłączona, nie jest zgłaszany żaden wyjątek.
	 * </ul>
	 * 
	 * @param cert certyfikat do sprawdzenia 
	 * @throws java.security.cert.CertificateEncodingException błąd w trakcie odczytu zakodowanej składowej certyfikatu
	 * @throws CodedException jeśli certyfikat posiada nieobsługiwane rozszerzenie krytyczne
	 */
    public static void checkUnsupportedCriticalExceptions(final X509Certificate cert)
        throws CertificateEncodingException, CodedException 
    {
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
		
		if (null == cert)
			throw new IllegalArgumentException("'cert' mustn't be null");
		
		// sprawdzaj tylko jesli sprawdzanie wlaczone
		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled())
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			return;
		}

		
	    // po kolei szukaj nieznanych	
		if ( hasUnsupportedCriticalExtension(cert) )
			throw new CodedException(ErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION, 
					CertificateStrings.getSubjectAndSerialNumberString(cert));
    }
    
    
    /**
     * Sprawdzenie czy kolekcja certyfikatów <code>certs</code> nie zawiera certyfikatu posiadającego
     * nieobsługiwane przez bibliotekę rozszerzenie krytyczne.
     * 
	 * <ul>
	 * <li>Jeśli obsługa nieobsługiwanych rozszerzeń krytycznych wyłączona, nie jest zgłaszany żaden wyjątek.
	 * <li>Jeśli <code>certs</code> jest <code>null</code> lub sprawdzanie się nie powiedzie,
	 * zostanie zgłoszony wyjątek {@link IllegalArgumentException}
	 * </ul>
     * 
     * @param certs sprawdzane certyfikaty
     * @throws java.security.cert.CertificateEncodingException błąd w trakcie odczytu zakodowanej składowej certyfikatu
	 * @throws CodedException jeśli certyfikat posiada nieobsługiwane rozszerzenie krytyczne
	 * @throws IllegalArgumentException jeśli 'certs' jest <code>null</code> lub
	 * elementy kolekcji są null lub sprawdzanie się nie powiedzie
     */
    public static void checkUnsupportedCriticalExtensions(final Collection<X509Certificate> certs)
        throws CertificateEncodingException, CodedException 
    {
	    if (certs == null) {
			if (log.isDebugEnabled())
				log.debug("'certs' is null");
			// A null collection is rejected even when checking is off.
			throw new IllegalArgumentException("'certs' is null");    	
	    }
	    
	    // sprawdz czy nie ma null w istniejacej kolekcji
	    if (certs.contains(null))
			throw new IllegalArgumentException("'certs' collection mustn't contain null");

		if (log.isDebugEnabled())
			log.debug("Sprawdzanie czy w certyfikatach (" + certs.size() + ") występują nieobsługiwane rozszerzenia krytyczne");
		
		// sprawdzaj tylko jesli sprawdzanie wlaczone
		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled())
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			return;
		}
		
		
	    // dla kazdego certyfikatu z listy sprawdzaj
	    for (X509Certificate cert : certs) {
	    	checkUnsupportedCriticalExceptions(cert);
	    }
    }
    
    
	/**
	 * Sprawdzenie czy certyfikat posiada nieobsługiwane rozszerzenie krytyczne.
	 *
	 * @param cert sprawdzany certyfikat 
	 * @param oid identyfikator sprawdzanego rozszerzenia
	 * @return <code>true</code> jeśli certyfikat posiada nieobsługiwane rozszerzenie krytyczne, <code>false</code> w przeciwnym wypadku
     * @throws java.security.cert.CertificateEncodingException błąd w trakcie odczytu zakodowanej składowej certyfikatu
	 * @throws IllegalArgumentException jeśli <code>cert</code> jest <code>null</code> lub błąd w trakcie
	 * sprawdzania certyfikatu
	 */
	public static boolean isUnsupportedCriticalExtension(final X509Certificate cert, final String oid) 
	    throws CertificateEncodingException 
	{
		boolean retBool = false;
	
	    if(cert==null || oid==null){
	    	
			if (log.isDebugEnabled())
				log.debug("'cert' or 'oid' is null");
	        throw new IllegalArgumentException("'cert' or 'oid' is null");
	    }
		
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie czy biblioteka obsługuje podane rozszerzenie krytyczne (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ", oid: " + oid + ")");
		
		// sprawdzaj tylko jesli sprawdzanie wlaczone
		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (log.isDebugEnabled())
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			return false;
		}
		
	    // The check runs on the IAIK form of the certificate, so "supported" means the library can
	    // decode the extension. Conversion repeats on every call, once per critical OID from the
	    // loop above.
	    iaik.x509.X509Certificate x509cert = CertificateConverter.convert(cert);
	    ObjectID extOid = new ObjectID(oid);
	    V3Extension ext = null;
	    try {
	        ext = x509cert.getExtension(extOid);
	    } catch(X509ExtensionInitException ex) {
	    	
			if (log.isDebugEnabled())
				log.debug("Nie można odczytać rozszerzenia z certyfikatu(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + 
					"; oid: " + oid + ")", ex);

	        // An extension the library cannot decode counts as unsupported only when it is marked
	        // critical; a non-critical one that fails to decode is ignored.
	        if(ex.isCriticalExtension()) {
	            return true;
	        }
	        return false;
	    }

	    // jesli nie istnieje to nie nalezy do nieznanych
	    if (null == ext) { 
	    	retBool = false; // rozszerzenie nie istnieje, zatem nie moze byc nieznane (i krytyczne)
	    } else { // sprawdz dalej
	    	retBool = isCriticalUnsupported(ext);
	    }
	    
	    return retBool;
	}
	
	
	/**
	 * Czy rozszerzenie jest krytyczne i nieobsługiwane?
	 * 
	 * Obsługiwane rozszerzenia to:
	 * <ul>
	 *   <li> KeyUsage,</li>
	 *   <li> ExtendedKeyUsage,</li>
	 *   <li> CertificatePolicies,</li>
	 *   <li> QCStatements,</li>
	 *   <li> BasicConstraints.</li>
	 * </ul>
	 *
	 * @param ext testowane rozszerzenie
	 * @return <code>true</code> - rozszerzenie jest krytyczne i nieobsługiwane, <code>false</code> - w innym wypadku
	 */
	private static boolean isCriticalUnsupported(final V3Extension ext) {
		// Checked only when assertions are enabled; the one caller passes a non-null extension.
		assert ext != null : "'ext' mustn't be null";
		
		boolean retBool = true;
		
        if (!(ext.isCritical())) {
		    retBool = false;
        } else {
            // rozszerzenie obslugiwane przez biblioteke
			if (Arrays.asList(supportedOids).contains(ext.getObjectID().getID())) {
			    retBool = false;
			}
		}
        
        return retBool;
	}
	
	
}
