/*
 * Checks whether X.509 certificates have been revoked against CRLs held in a main CRL store, an
 * optional cache store, or lists the caller supplies. Every verification call builds a new
 * RevocationChecker and delegates to it. That checker gets the certificate settings from
 * CertificateStoreFactory, both stores, the enabled flag and the disabled flag, all read at the
 * moment of the call. CRL addresses enter the main store in one of two ways: addURL stores an
 * address with no list until refreshCRLs downloads it, and loadCRL downloads at once. resetCRLs
 * empties both stores and registers the default addresses again.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.verification.RevocationCheckMode;
import pl.pelritec.procertum.util.crl.CrlUtils;


/**
 * Klasa sprawdza status certyfikatu (czy nie byl uniewazniony)
 * na podstawie list CRL.
 *
 */
class CrlRevocationChecker implements CrlVerifier {
    /**
     * Debug messages are built only when debug logging is on, so the string concatenation is
     * skipped otherwise.
     */
    private static final Logger log = LoggerFactory.getLogger(CrlRevocationChecker.class);
    /**
     * Maps each address (the URL's toString form) to its IAIK CRL, or to null while the list has
     * not been downloaded yet.
     */
    private CrlStore mainCrlStore = new CachingCrlStore("Magazyn główny CRL");
    /**
     * Handed to checkers on the store-based paths and emptied by resetCRLs; the getter and
     * clearCacheCrlStore both tolerate null.
     */
    private CrlStore crlCacheStore;
    /**
     * Defaults to true and is handed to checkers on the store-based paths;
     * verifyCertificateOnGivenCRLs and verifyCertificateOnGivenData pass false instead.
     */
    private boolean crlCheckEnabled = true;
    
    /**
     * resetCRLs feeds these to addURL in order; if one fails to parse as a URL, the loop stops
     * there and the store holds only the entries before it.
     */
    private static final String[] defaultCrlUrls = {
        "http://www.nccert.pl/arl/nccert.crl",
        "http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl",
        "http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl",
        "http://203.0.113.4/repozytorium/ca1.crl",
        "http://203.0.113.4/repozytorium/CA_OLD_ca1.crl",
        "http://crl.ca-repository.example/ca.crl",
        "http://www.kir.com.pl/certyfikacja_kluczy/rootozk.crl",
        "http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl",
        "http://www.kir.com.pl/certyfikacja_kluczy/SZAFIR31.crl",
        "http://203.0.113.16/repozytorium/ca2.crl",
        "http://203.0.113.16/repozytorium/rootcaroot.crl",
        "http://203.0.113.16/repozytorium/calevel3.crl"
    };
    /**
     * Sprawdzenie czy dzialanie sprawdzania CRL jest zablokowane
     */
    private boolean isCheckingDisabled() {
        // Always false; it goes in as the last constructor argument of every RevocationChecker
        // built here.
        return false;
    }
    
    /**
     * Throws UnsupportedOperationException for any argument.
     */
    protected Set<X509CRL> findCrls(X509Certificate cert, Date validTimestamp) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Only registers the address, stored with a null CRL; no download happens until refreshCRLs.
     * If the main store is null the call returns without doing anything.
     */
    @Override
    public synchronized void addURL(String url) throws MalformedURLException, CrlException {
        if (log.isDebugEnabled()) {
            log.debug("Dodawanie adresu listy CRL (" + url + ")");
        }
        
        // Rejects null as well as whitespace-only input such as "   " before any parsing.
        if ((url == null) || (url.trim().length() == 0)) {
            throw new IllegalArgumentException("url is null or empty");
        }

        // Parsing happens before the store is touched, so a malformed address (for example one
        // with no protocol) throws MalformedURLException and leaves the store unchanged.
        URL aURL = new URL(url);
        
        CrlStore store = getMainCrlStore();
        if (store == null) {
        	return;
        }
        // Keys use the URL's toString form, the same form loadCRL uses, so both entry routes
        // produce matching keys for the same address.
        store.addCrl(aURL.toString(), null);
    }
    
    /**
     * Odswierza wszystkie listy CRL dodane do checkera.
     * 
     * @throws CrlException wyjatek jest rzucany jesli przynajmniej jedna lista CRL
     *                      nie zostala prawidlowo odswiezona. W wiadomosci tegoż
     *                      wyjatku znajduja sie adresy URL wszystkich list CRL,
     *                      ktore nie zostaly prawidlowo odswiezone, kazdy URL
     *                      w oddzielnej linii.
     */
    @Override
    public synchronized void refreshCRLs() throws CrlException {
        if (log.isDebugEnabled()) {
            log.debug("Odświeżanie magazynu CRL");
        }
        
        // A null main store means there is nothing to refresh and nothing to report.
        CrlStore store = getMainCrlStore();
        if (store == null) {
            return;
        }
        
        // Collects each address that failed, one per line, to form the exception message.
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = store.getKeys().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Null keys are skipped and are not reported as failures.
            if (key == null) {
                continue;
            }
            
            try {
                // U nas iaik.x509.X509CRL, a zwracany java.security.cert.X509CRL (populacja konstruktora iaik*)
                java.security.cert.X509CRL x509crl = CrlUtils.download(new String[] { key });
                if (null != x509crl) {
                    store.addCrl(key, new iaik.x509.X509CRL(x509crl.getEncoded()));
                    // On success the loop moves on, so the address is not added to the failure
                    // text; a null download or any exception falls through and is appended.
                    continue;
                }
            } catch (Exception e) {
                log.warn("Błąd w trakcie pobierania listy CRL z '" + key + "'", e);
            }
            sb.append(key + "\n");
        }
        
        // Throws only after every key has been tried. With three keys where only the second fails,
        // the first and third are already replaced and the message is that one address followed by
        // a newline.
        if (sb.length() != 0) {
            log.warn("Wystąpił błąd w odświeżaniu jednej lub więcej list CRL");
            throw new CrlException(ErrorCode.UNI_CRL_NOT_ALL_REFRESHED, sb.toString());
        }
        
        if (log.isDebugEnabled()) {
            log.info("Odświeżono wszystkie listy CRL");
        }
       
    }

    @Override
    public RevocationReason verifyCertificate(X509Certificate certificate, Date dataWskazujacaNaMomentWydaniaCertyfikatuPrzezCertImpl) throws CertificateException, CrlException {
        // A new checker per call means changes to the flag or stores affect only later calls; the
        // middle Date argument is passed as null.
        RevocationChecker revocationChecker = new RevocationChecker(getSettings(), getCacheCrlStore(), getMainCrlStore(), getCrlCheckEnabled(), isCheckingDisabled());
        return  revocationChecker.verifyCertificate(certificate, (Date) null, dataWskazujacaNaMomentWydaniaCertyfikatuPrzezCertImpl);
    }
    
    
    private CertificateStore getSettings() {
        // Fetched from the factory on every call rather than cached.
        return CertificateStoreFactory.getInstance();
    }
    
    /**
     * Only logs when the store is absent; callers handle the null themselves, mostly by returning.
     */
    private CrlStore getMainCrlStore() {
        if (mainCrlStore == null) {
            if (log.isDebugEnabled()) {
                log.debug("Magazyn główny CRL nie jest ustawiony");
            }
        }
        return mainCrlStore;
    }
    
    private CrlStore getCacheCrlStore() {
        if (crlCacheStore == null) {
            if (log.isDebugEnabled()) {
                log.debug("Magazyn cache CRL nie jest ustawiony");
            }
        }
        return crlCacheStore;
    }

    public boolean getCrlCheckEnabled() {
        return crlCheckEnabled;
    }

    /**
     * Not synchronized; it affects checkers created after the change.
     */
    public void setCrlCheckEnabled(boolean crlCheckEnabled) {
        this.crlCheckEnabled = crlCheckEnabled;
    }

    @Override
    public RevocationReason verifyCertificate(X509Certificate certyfikat, String miejscePrzechowywaniaCRLCertyfikatu, Date dataWskazujacaWujecieCertyfikatuKtorySiePFX) throws MalformedURLException, CertificateException, CrlException {
        RevocationChecker revocationChecker = new RevocationChecker(getSettings(), getCacheCrlStore(), getMainCrlStore(), getCrlCheckEnabled(), isCheckingDisabled());
        // The CRL location string is passed through unchanged to the checker.
        return revocationChecker.verifyCertificate(certyfikat, miejscePrzechowywaniaCRLCertyfikatu, dataWskazujacaWujecieCertyfikatuKtorySiePFX);
    }
    
    @Override
    public RevocationReason verifyCertificate(X509Certificate zawartoscPolaSubjectWCertyfikacieEndEntity, Date dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, Collection<java.security.cert.X509CRL> myPrivateList) throws CertificateException, CrlException {
        RevocationChecker revocationChecker = new RevocationChecker(getSettings(), getCacheCrlStore(), getMainCrlStore(), getCrlCheckEnabled(), isCheckingDisabled());
        // Passes null as the second argument, with the caller's CRL collection last.
        return revocationChecker.verifyCertificate(zawartoscPolaSubjectWCertyfikacieEndEntity, null, dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, myPrivateList);
    }
    
    @Override
    public RevocationReason verifyCertificate(X509Certificate zawartoscPolaSubjectWCertyfikacieEndEntity, Date dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, Date dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy, Collection<java.security.cert.X509CRL> myPrivateList) throws CertificateException, CrlException {
        RevocationChecker revocationChecker = new RevocationChecker(getSettings(), getCacheCrlStore(), getMainCrlStore(), getCrlCheckEnabled(), isCheckingDisabled());
        return revocationChecker.verifyCertificate(zawartoscPolaSubjectWCertyfikacieEndEntity, dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy, myPrivateList);
    }

    @Override
    public RevocationReason verifyCertificateOnGivenCRLs(X509Certificate zawartoscPolaSubjectWCertyfikacieEndEntity, Collection<java.security.cert.X509CRL> myPrivateList, Date dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, Date dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy) throws CertificateException, CrlVerificationException {
        // Both stores are null and the enabled flag is false, so the checker gets no stored CRLs,
        // only the given collection.
        RevocationChecker revocationChecker = new RevocationChecker(getSettings(), null, null, false, isCheckingDisabled());
        return revocationChecker.verifyCertificate(zawartoscPolaSubjectWCertyfikacieEndEntity, myPrivateList, dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy);
    }
    
    @Override
    public void loadCRL(String urlString) throws IOException, CRLException, CrlException {
        if (log.isDebugEnabled()) {
            log.debug("Dodawanie listy CRL (" + urlString + ")");
        }
        if ((urlString == null) || (urlString.trim().length() == 0)) {
            throw new IllegalArgumentException("url is null or empty");
        }
        URL url = new URL(urlString);
        
        // A null store returns before any download is tried.
        CrlStore crlStore = getMainCrlStore();
        if (crlStore == null) {
        	return;
        }
        
        java.security.cert.X509CRL downloaded = CrlUtils.download(new String[]{ url.toString() });
        // A failed download surfaces as IOException, and the store keeps whatever entry it had for
        // the address before.
        if (downloaded == null) {
            throw new IOException("Nie udało się pobrać listy CRL z '" + url + "'");
        }
        iaik.x509.X509CRL x509 = new iaik.x509.X509CRL(downloaded.getEncoded());
        crlStore.addCrl(url.toString(), x509);
    }
    
    /**
     * Resetuje listy CRL (cache i glowny do domyslnej listy CRLi)
     */
    @Override
    public synchronized void resetCRLs() throws MalformedURLException, CrlException {
        if (log.isDebugEnabled()) {
            log.debug("Resetowanie CRLi");
        }
        
        // Both stores are emptied before the defaults go in, so addresses added earlier do not
        // survive a reset.
        clearMainCrlStore();
        clearCacheCrlStore();
        
        for (String url : defaultCrlUrls) {
            addURL(url);
        }
    }
    
    private void clearMainCrlStore() {
        CrlStore crlStore = getMainCrlStore();
        if (null == crlStore) {
            return;
        }
        
        crlStore.clear();
    }
    
    private void clearCacheCrlStore() {
        CrlStore crlStore = getCacheCrlStore();
        if (null == crlStore) {
            return;
        }
        
        crlStore.clear();
    }

	@Override
	public RevocationReason verifyCertificateOnGivenData(X509Certificate zawartoscPolaSubjectWCertyfikacieEndEntity, Date dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, Date dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy, Date dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacyRownowazny, RevocationCheckMode sprawdzacCzyPrzedPoZmiana, RevocationCheckMode wartoscSprawdzacCzyPrzedPoZmiana, List<X509Certificate> listaCertyfikatow, List<Collection<java.security.cert.X509CRL>> listaCRLConstantSet, List<Collection<byte[]>> listaOCSPConstantSet) throws CertificateException, CrlVerificationException {
		// Same isolation as verifyCertificateOnGivenCRLs: no stores and a false flag, with all
		// revocation data coming from the given lists.
		RevocationChecker revocationChecker = new RevocationChecker(getSettings(), null, null, false, isCheckingDisabled());
        return revocationChecker.verifyCertificate(zawartoscPolaSubjectWCertyfikacieEndEntity, dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacy, dataWskazujacaWujecieCertyfikatuKtorySiePFXLubCzasBiezacy, dataWskazujacaNaMomentUniewaznieniaCertyfikatuLubCzasBiezacyRownowazny, sprawdzacCzyPrzedPoZmiana, wartoscSprawdzacCzyPrzedPoZmiana, listaCertyfikatow, listaCRLConstantSet, listaOCSPConstantSet);
	}

	@Override
	public RevocationReason verifyCertificateExt(X509Certificate cert, Date nazwaSlownikaParamJakieRodzajeSprawdzacDlaPrzedIPo, Date dataStempla, RevocationCheckMode sprawdzacCzyPrzedPoZmiana, RevocationCheckMode wartoscSprawdzacCzyPrzedPoZmiana, List<X509Certificate> listaCert, List<Collection<java.security.cert.X509CRL>> listaCRLs, List<Collection<byte[]>> listaOCSPResponse) throws CertificateException, CrlException {
		// Unlike verifyCertificateOnGivenData, this path passes both stores and the current
		// enabled flag along with the supplied lists.
		RevocationChecker revocationChecker = new RevocationChecker(getSettings(), getCacheCrlStore(), getMainCrlStore(), getCrlCheckEnabled(), isCheckingDisabled());
		return revocationChecker.verifyCertificate(cert, nazwaSlownikaParamJakieRodzajeSprawdzacDlaPrzedIPo, dataStempla, sprawdzacCzyPrzedPoZmiana, wartoscSprawdzacCzyPrzedPoZmiana, listaCert, listaCRLs, listaOCSPResponse);
	}
}
