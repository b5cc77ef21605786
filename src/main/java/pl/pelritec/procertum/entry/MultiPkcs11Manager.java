package pl.pelritec.procertum.entry;

import iaik.asn1.CodingException;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.utils.RFC2253NameParserException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class MultiPkcs11Manager jest jest nakładką metod o tych samych nazwach i sygnaturach,
 * jak w Pkcs11Manager, ale obsługującą
 * więcej niż jeden moduł Pkcs#11.
 */
public class MultiPkcs11Manager {

    /**
     * Loger.
     */
    private static final Logger logger = LoggerFactory.getLogger(MultiPkcs11Manager.class);

    /**
     * Keys keep constructor order, and that order sets the order of results and of private key
     * lookups. A value stays null until certificates are fetched.
     */
    protected Map<String, List<CertificateEntry>> pkcs11s = null;

    /**
     * Wartość przekazywana jako parametr metody setSelectedSlot, gdy nie chcemy wybierać slotu.
     */
    public static long NO_SLOT_SELECTED = -1;

    /**
     * Wybrany slot.
     */
    private long selectedSlot = NO_SLOT_SELECTED;

    protected Map<String, Pkcs11Manager> uniPkcs11Cache = new LinkedHashMap<String, Pkcs11Manager>();

    /**
     * When false, every call creates a fresh manager and finalizes it once that call is done.
     */
    private boolean cacheInstances = true;

    /**
     * Konstruktor
     *
     * @param libraryNames lista drivera
     */
    public MultiPkcs11Manager(String[] libraryNames) {
        pkcs11s = new LinkedHashMap<String, List<CertificateEntry>>();
        
        // Duplicate library names collapse into one key. An empty array leaves every result empty.
        for (int i = 0; i < libraryNames.length; i++) {
             pkcs11s.put(libraryNames[i],null);
        }

    }

    private Pkcs11Manager getOrCreateSession(String pkcs11Name) {

        Pkcs11Manager retVal;

        // The selected slot is applied only when a manager is created. Cached managers keep the
        // slot they were created with.
        if (true == cacheInstances && uniPkcs11Cache.containsKey(pkcs11Name)) {
            retVal = uniPkcs11Cache.get(pkcs11Name);
        } else {
            retVal = Pkcs11Manager.getInstance(pkcs11Name);
            if (NO_SLOT_SELECTED != selectedSlot)
            {
                retVal.setSelectedSlot(selectedSlot);
            }
            if (true == cacheInstances) {
                uniPkcs11Cache.put(pkcs11Name, retVal);
            }
        }

        return retVal;

    }

    /**
     * Pobiera wszystkie certyfikaty z wszystkich drivrerów.
     *
     * @return lista wszystikch certyfikatów.
     * @throws TokenException w przypadku problemów z tokenem PKCS#11
     */
    public List<X509Certificate> getCertificates() throws TokenException {

        Pkcs11Manager pkcs11Manager;
        List<CertificateEntry> certificateEntries;

        // Every call refreshes every driver's list. A TokenException aborts the call, and lists
        // for drivers already processed stay updated.
        for (String key : pkcs11s.keySet()) {

            pkcs11Manager = getOrCreateSession(key);
            try {
                certificateEntries = pkcs11Manager.getCertificatesExt();
                // Replacing the value of an existing key is not a structural change, so iterating
                // keySet does not throw ConcurrentModificationException.
                pkcs11s.put(key, certificateEntries);
            } finally {
                if (false == cacheInstances) {
                    pkcs11Manager.finalize(null);
                }
            }
        }

        // Order follows the drivers, then each driver's own order. A certificate present in two
        // drivers appears twice.
        List<X509Certificate> retVal = new ArrayList();
        for (List<CertificateEntry> ceList : pkcs11s.values()) {
            for (CertificateEntry ce : ceList) {
                retVal.add(ce.getCertificate());
            }
        }

        return retVal;
    }

    /**
     * Pobiera wszystkie certyfikaty ze wszystkich drivrerów.
     *
     * @return lista wszystikch certyfikatów.
     * @throws TokenException w przypadku problemów z tokenem PKCS#11
     */
    public List<CertificateEntry> getCertificatesExt() throws TokenException {

        Pkcs11Manager pkcs11Manager;
        List<CertificateEntry> certificateEntries;

        for (String key : pkcs11s.keySet()) {

            pkcs11Manager = getOrCreateSession(key);
            try {
                certificateEntries = pkcs11Manager.getCertificatesExt();
                pkcs11s.put(key, certificateEntries);
            } finally {
                if (false == cacheInstances) {
                    pkcs11Manager.finalize(null);
                }
            }
        }

        List<CertificateEntry> retVal = new ArrayList();
        for (List<CertificateEntry> ceList : pkcs11s.values()) {
            retVal.addAll(ceList);
        }

        return retVal;
    }

    /**
     * Zwraca klucz prywatny dla danego certyfikatu.
     *
     * @param certificate x509
     * @param userPin     pin
     * @return klucz
     * @throws CodingException                          //w razie cos e le
     * @throws TokenException                           //w razie cos e le
     * @throws iaik.utils.RFC2253NameParserException    //w razie cos e le
     * @throws java.io.IOException                      //w razie cos e le
     * @throws java.security.NoSuchAlgorithmException   //w razie cos e le
     * @throws java.security.cert.CertificateException  //w razie cos e le
     */
    public PrivateKey getPrivateKey(final X509Certificate certificate,
                                    final char[] userPin)
            throws CodingException,
            TokenException,
            RFC2253NameParserException,
            IOException, NoSuchAlgorithmException, CertificateException {

        PrivateKey retVal = null;
        // Relies on the lists filled by an earlier getCertificates or getCertificatesExt call. The
        // first driver that holds the certificate and returns a key wins, otherwise the result is
        // null.
        for (String pkcs11Name : pkcs11s.keySet()) {
            List<CertificateEntry> certificateEntries = pkcs11s.get(pkcs11Name);
            if (certificateEntries != null && containsCertificate(certificateEntries, certificate)) {
                retVal = getOrCreateSession(pkcs11Name).getPrivateKey(certificate, userPin);
                if (retVal != null) {
                     return retVal;
                }
                
            }

        }
        return retVal;
    }


    /**
     * Pobiera klucz prywatny  z tokena pkcs#11
     * na podstawie odpowiedniego dla nego klucza publicznego
     *
     * @param publicKey klucz publioczny
     * @param userPin   pin ze smartcarda
     * @return klucz prywatny
     * @throws TokenException
     */
    public PrivateKey getPrivateKey(final PublicKey publicKey,
                                    final char[] userPin)
            throws TokenException, IOException, NoSuchAlgorithmException, CertificateException {
        PrivateKey retVal = null;

        // Every driver is asked in order, whatever its certificate list holds, so no earlier
        // listing is needed.
        for (Map.Entry<String, List<CertificateEntry>> pkcs11Entry : pkcs11s.entrySet()) {
            retVal = getOrCreateSession(pkcs11Entry.getKey()).getPrivateKey(publicKey, userPin);
            if (retVal != null) {
                return retVal;
            }
        }
        return retVal;
    }


    private boolean containsCertificate(List<CertificateEntry> list, X509Certificate certificate) {
        for (CertificateEntry certificateEntry : list) {
            // Compares with X509Certificate.equals, which matches on the encoded certificate.
            if (certificateEntry.getCertificate().equals(certificate)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Metoda nic nie robi.
     */
    @Deprecated
    public void doneUsingPrivateKey() {
    }

    /**
     * Zwalnia wszystkie zbuforowane instancje modułów PKCS#11.
     */
    public void finalize(Object privateKey) {
        // Only cached managers are released. They stay in the cache and are returned again by
        // later lookups.
        Collection<Pkcs11Manager> values = uniPkcs11Cache.values();
        for (Pkcs11Manager pkcs11 : values) {
            try
            {
                pkcs11.finalize(null);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
        }
    }

    public boolean isCachePkcs11Instances() {
        return cacheInstances;
    }

    /**
     * Switching to false leaves existing cache entries in place, but lookups then ignore them and
     * always create new managers.
     */
    public void setCachePkcs11Instances(boolean cachePkcssllInstances) {
        this.cacheInstances = cachePkcssllInstances;
    }



    /**
     * Informacje o tokenie i bibliotece
     * @return lista obiektow TokenInfo ze wszystkich modułów
     * @throws TokenException w przypadku btedu podczas komunikacji z tokenem
     * @throws KeyOperationException  w przypadku błędu modułu PKCS#11
     */
    public List<TokenInfo> getTokenInfoList() throws TokenException, KeyOperationException {
        List<TokenInfo> retVal = new ArrayList<TokenInfo>();
        for (String pkcs11Name : pkcs11s.keySet()) {
            Pkcs11Manager session = getOrCreateSession(pkcs11Name);
            try {
                // Token infos from all drivers are joined in driver order.
                retVal.addAll(session.getTokenInfoList());
            } finally {
                if (false == cacheInstances) {
                    session.finalize(null);
                }
            }
        }

        return retVal;
    }

    public void setSelectedSlot(long selectedSlot) {
        // Affects only managers created after this call, because cached ones are reused unchanged.
        this.selectedSlot = selectedSlot;
    }
}
