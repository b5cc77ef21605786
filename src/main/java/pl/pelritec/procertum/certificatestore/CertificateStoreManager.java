/*
 * Keeps an ordered list of named key stores and a shared certificate cache. It uses them to answer
 * certificate, issuer and private-key lookups and to build certification paths. Lookups that take
 * a caller collection search it first, then the cache, then each store in insertion order; hits
 * from the store-scanning find helpers are copied into the cache. Path builders climb through
 * issuer lookups until they reach a self-issued certificate, then check path length and policies.
 * The store-based builder can pull a missing chain over XKMS and retry. reset() empties the cache
 * and reloads the standard stores; the list and the cache are each guarded by locking on
 * themselves.
 */
package pl.pelritec.procertum.certificatestore;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang.ClassUtils;
import pl.pelritec.pki.asn12.PolicyOidReader;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.keys.KeyPairUtils;
import pl.pelritec.procertum.util.keystore.KeyStoreFactory;
import pl.pelritec.procertum.util.keystore.KeyStoreFactoryException;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.procertum.util.certpolicies.CertPolicyChecker;
import pl.pelritec.procertum.util.certpolicies.exception.CertPolicyException;
import pl.pelritec.xkms.verification.CertificateVerificationResult;
import pl.pelritec.xkms.verification.XkmsCertificateVerifier;

/**
 * Klasa obsługująca zbiór magazynów certyfikatów. Wspiera tworzenie ścieżki certyfikacji
 * na postawie tego zbioru.
 *
 */
class CertificateStoreManager implements CertificateStore {

    /**
     * The fields that follow hold the shared state. The certificate cache is filled only through
     * addCertificateToCache and emptied only by clearCertificateCache. The store list sets the
     * order that every store scan follows. Where code holds both locks it takes the stores lock
     * first and the cache lock second (for example findIssuerInStores and removeCertificateStore);
     * keeping that order avoids two threads waiting on each other.
     */
    private static final Logger logger = LoggerFactory.getLogger(CertificateStoreManager.class);

    /**
     * Kolekcja certyfikaów pobranych z magazynu
     */
    private Vector<X509Certificate> certificateCache = new Vector<X509Certificate>();

    /**
     * Kolekcja magazynów certyfikatów
     */
    private List<StoreEntry> stores = new ArrayList<StoreEntry>();
    /**
     * Provider CryptoAPI obsługujący magazyny klucza na danej maszynie.
     */
    private Provider cryptoApiProvider;

    /**
     * false, gdy nie udało się załadować providera CryptoAPI
     */
    private boolean cryptoApiAvailable = true;

    /**
     * Pobieranie magazynu o podanym aliasie
     *
     * @param alias alias magazynu
     * @return Magazyn certyfikatów
     */
    private StoreEntry getStoreByAlias(String alias) {
        // Linear search in insertion order that returns the first entry with an equal alias, or
        // null. It takes no lock itself. addCertificateStore calls it while holding the stores
        // lock so that the duplicate check and the add form one step.
        for (StoreEntry se : stores) {
            // Stored aliases are never null because addCertificateStore rejects a null alias. A
            // null argument therefore just fails to match. The comparison is case-sensitive, so
            // "root" and "ROOT" are different stores.
            if (se.getAlias().equals(alias)) {
                return se;
            }
        }
        return null;
    }

    /**
     * Dodanie certyfikatu do kolekcji, jeśli w kolekcji nie ma jeszcze takiego certyfikatu.
     *
     * @param cert           certyfikat, który ma zostać dodany
     * @param certCollection kolekcja certyfikatów, do której ma być dodany certyfikat
     * @throws CertificateEncodingException błąd kodowania certyfikatu
     */
    private void addIfAbsent(X509Certificate cert, Collection<X509Certificate> certCollection)
            throws CertificateEncodingException {
        // A null certificate or a null collection is ignored silently instead of raising, which
        // lets callers pass lookup results without checking them first.
        if (cert == null) {
            return;
        }
        if (certCollection == null) {
            return;
        }
        // Locking the target collection makes the presence check and the add one step.
        // containsCertificate locks the same monitor again, which Java allows because monitors are
        // reentrant.
        synchronized (certCollection) {
            if (false == containsCertificate(cert, certCollection)) {
                certCollection.add(cert);
            }
        }
    }

    /**
     * Sprawdzanie czy kolekcja zawiera podany certyfikat
     *
     * @param cert           certyfikat , którego obecności w kolekcji ma być sprawdzona
     * @param certCollection kolekcja certyfikatów
     * @return true - gdy kolekcja zawiera podany certyfikat; false - w przeciwnym przypadku
     * @throws CertificateEncodingException błąd kodowania certyfikatu
     */
    private boolean containsCertificate(X509Certificate cert,
                                        Collection<X509Certificate> certCollection) throws CertificateEncodingException {
        if (null == cert || null == certCollection) {
            return false;
        }
        synchronized (certCollection) {
            for (X509Certificate tmp : certCollection) {
                // Equality is decided on the full DER encoding, not on object identity. A
                // certificate parsed by the JDK and the same one re-parsed as an iaik object count
                // as equal. Each element is re-encoded on every call, so the cost grows linearly
                // with the collection.
                if (Arrays.equals(cert.getEncoded(), tmp.getEncoded())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wyszukanie w kolekcji certyfikatów, którego wystawcą w polu subject jest obiekt podany jako parametr
     *
     * @param subject             obiekt wystawcy, którego poszukuje się wśród certyfikatów w kolekcji
     * @param certificateCollection kolekcja, w której wyszukuje się certyfikat
     * @return kolekcja znalezionych certyfikatów
     * @throws iaik.asn1.CodingException błąd kodowania certyfikatu
     */
    private Collection<X509Certificate> findBySubject(Principal subject,
                                                      Collection<X509Certificate> certificateCollection)
            throws CodingException {
        // Both arguments are required. A null raises IllegalArgumentException instead of returning
        // an empty result.
        if (subject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        // Any principal that is not already an iaik Name is cast to X500Principal and rebuilt from
        // its DER encoding. A different Principal implementation fails here with
        // ClassCastException.
        if (false == subject instanceof Name) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }
        Vector<X509Certificate> result = new Vector<X509Certificate>();
        synchronized (certificateCollection) {
            Iterator<X509Certificate> it = certificateCollection.iterator();
            while (it.hasNext()) {
                X509Certificate crt = it.next();
                // Each certificate's subject is re-parsed into a Name so that both sides of
                // X500Utils.equals have the same type. Every match is collected, so the result may
                // be empty but is never null.
                if (X500Utils.equals(
                        new Name(crt.getSubjectX500Principal().getEncoded()), (Name) subject)) {
                    result.add(crt);
                }
            }
        }

        return result;
    }

    /**
     * Wyszukanie w kolekcji certyfikatów, którego wystawcą w polu issuer jest obiekt podany
     * jako parametr i numer seryjny jest równy podanemu
     *
     * @param issuer              obiekt wystawcy, którego poszukuje się wśród certyfikatów w kolekcji
     * @param serialNo            numer seryjny szukanego certyfikatu
     * @param certificateCollection kolekcja, w której wyszukuje się certyfikat
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws iaik.asn1.CodingException błąd kodowania certyfikatu
     */
    private X509Certificate findByIssuerAndSerial(Principal issuer, BigInteger serialNo,
                                                  Collection<X509Certificate> certificateCollection)
            throws CodingException {
        // Issuer, serial and collection are all required. A missing one raises
        // IllegalArgumentException, not a null result.
        if (issuer == null) {
            throw new IllegalArgumentException("Parameter issuer is null");
        }
        if (serialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("certificateCollection is null");
        }
        if (false == issuer instanceof Name) {
            issuer = new Name(((X500Principal) issuer).getEncoded());
        }
        X509Certificate result = null;
        synchronized (certificateCollection) {
            Iterator<X509Certificate> it = certificateCollection.iterator();
            while (it.hasNext()) {
                X509Certificate crt = it.next();
                // Both the issuer name and the serial number must match. The loop stops at the
                // first hit in iteration order, which for a Vector is insertion order.
                if (X500Utils.equals(
                        new Name(crt.getIssuerX500Principal().getEncoded()),
                        (Name) issuer)
                        && serialNo.equals((crt.getSerialNumber()))) {
                    result = crt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wyszukanie w kolekcji certyfikatów, którego wystawcą w polu subject jest obiekt podany
     * jako parametr i numer seryjny jest równy podanemu
     *
     * @param subject             obiekt wystawcy, którego poszukuje się wśród certyfikatów w kolekcji
     * @param serialNo            numer seryjny szukanego certyfikatu
     * @param certificateCollection kolekcja, w której wyszukuje się certyfikat
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws iaik.asn1.CodingException błąd kodowania certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                             błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findBySubjectAndSerial(Principal subject, BigInteger serialNo,
                                                   Collection<X509Certificate> certificateCollection)
            throws CodingException, CodedException {
        if (subject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }
        if (serialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        if (false == subject instanceof Name) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }
        X509Certificate result = null;
        synchronized (certificateCollection) {
            Name crtSub;
            for (X509Certificate crt : certificateCollection) {
                try {
                    // Any failure while re-parsing a certificate's subject is wrapped as a
                    // CODING_ERROR, so one unreadable certificate in the collection aborts the
                    // whole search.
                    crtSub = new Name(crt.getSubjectX500Principal().getEncoded());
                } catch (Exception e) {
                    throw new CodedException(e, ErrorCode.CODING_ERROR, "X500Principal");
                }
                // This compares the subject name, not the issuer name, together with the serial
                // number. The first certificate that satisfies both conditions is returned.
                if (X500Utils.equals(crtSub, (Name) subject)
                        && serialNo.equals((crt.getSerialNumber()))) {
                    result = crt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wyszukanie w kolekcji certyfikatów, którego identyfikator podmiotu subject key identifier
     * jest równy podanemu
     *
     * @param subjectKeyIdentifier identyfikator podmiotu
     * @param certificateCollection  kolekcja, w której wyszukuje się certyfikat
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws java.security.cert.CertificateEncodingException
     *                                  błąd kodowania certyfikatu
     * @throws pl.pelritec.procertum.certificatestore.CertificateStoreException
     *                                  błąd magazynu certyfikatów
     */
    private X509Certificate findBySubjectKeyIdentifier(byte[] subjectKeyIdentifier,
                                                       Collection<X509Certificate> certificateCollection)
            throws CertificateEncodingException, CertificateStoreException {
        // The identifier bytes and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (subjectKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        X509Certificate result = null;
        try {
            synchronized (certificateCollection) {
                for (X509Certificate crt : certificateCollection) {
                    // Each certificate is re-parsed as an iaik certificate so its Subject Key
                    // Identifier extension can be read as an object. Certificates without that
                    // extension are skipped, and the stored key identifier is compared byte for
                    // byte.
                    iaik.x509.X509Certificate crtTest = new iaik.x509.X509Certificate(crt.getEncoded());
                    SubjectKeyIdentifier ski =
                            (SubjectKeyIdentifier) crtTest.getExtension(SubjectKeyIdentifier.oid);
                    if (ski != null) {
                        if (Arrays.equals(subjectKeyIdentifier, ski.get())) {
                            result = crt;
                            break;
                        }
                    }
                }
            }
        } catch (X509ExtensionInitException e) {
            // A malformed extension is reported with a store-specific error code and aborts the
            // search of the remaining certificates.
            throw new CertificateStoreException(
                    e,
                    ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR,
                    e.getMessage());
        }
        return result;
    }

    /**
     * Wyszukanie certyfikatu na podstawie jego odcisku
     *
     * @param digest           odcisk certyfikatu
     * @param certificateCollection kolekcja, w której wyszukuje się certyfikat
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws java.security.NoSuchAlgorithmException
     *                                     błąd algorytmu kryptografi
     * @throws java.security.cert.CertificateEncodingException
     *                                     błąd kodowania certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                     błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findByDigest(byte[] digest,
                                         Collection<X509Certificate> certificateCollection)
            throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
        // The digest and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (digest == null) {
            throw new IllegalArgumentException("Parameter digest is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate crt : certificateCollection) {
                // The thumbprint is SHA-1 over the DER encoding, so a matching input is a 20-byte
                // array. A digest of any other length, for example a 32-byte SHA-256 value, can
                // never satisfy Arrays.equals and returns null.
                byte[] crtDigest = DigestUtils.digest(crt.getEncoded(), "SHA1");
                if (Arrays.equals(digest, crtDigest)) {
                    result = crt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wyszukanie w kolekcji certyfikatu identyfikowanego przez podany identyfikator.
     *
     * @param certIdent      identyfikator certyfikatu
     * @param certificateCollection kolekcja, w której wyszukuje się certyfikat
     * @return znaleziony certyfikat lub null, gdy żden nie spełnia podanych kryteriów
     * @throws java.security.cert.CertificateEncodingException
     *                                  błąd kodowania certyfikatu
     */
    private X509Certificate findByIdentifier(CertificateIdentifier certIdent,
                                             Collection<X509Certificate> certificateCollection)
            throws CertificateEncodingException {
        // The identifier and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (certIdent == null) {
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        }
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate crt : certificateCollection) {
                // identifiesCert works on iaik certificates, so each candidate is re-parsed from
                // its encoding before the test. The first certificate the identifier accepts is
                // returned.
                iaik.x509.X509Certificate crtTest = new iaik.x509.X509Certificate(crt.getEncoded());
                if (certIdent.identifiesCert(crtTest)) {
                    result = crt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wyszukanie wśród certyfikatów w kolekcji certyfikatu, który jest certyfikatem wystawcy podanego jako parametr.
     *
     * @param cert           certyfikat właściciela, którego wystawcy się poszukuje
     * @param certCollection kolekcja, wśród której się poszukuje certyfikatu
     * @return znaleziony certyfikat wystawcy lub null, gdy żaden certyfikat w kolekcji nie jest
     *         certyfikatem wystawcy
     * @throws iaik.asn1.CodingException    błąd kodowania certyfikatu
     * @throws java.security.InvalidKeyException
     *                                      nieprawidłowy klucz podpisu
     * @throws java.security.NoSuchAlgorithmException
     *                                      błąd algorytmu kryptograficznego
     * @throws java.security.NoSuchProviderException
     *                                      błąd providera
     * @throws java.security.cert.CertificateException
     *                                      błąd certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                      błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findIssuer(X509Certificate cert,
                                       Collection<X509Certificate> certCollection)
            throws CodingException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, CodedException {
        // The certificate and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter cert is null");
        }
        if (certCollection == null) {
            throw new IllegalArgumentException("Parameter certCollection is null");
        }
        X509Certificate issuer = null;
        synchronized (certCollection) {
            for (X509Certificate check : certCollection) {
                // The argument order is candidate issuer first, then the certificate being
                // checked. The first candidate accepted wins, so when several certificates could
                // have issued it, the collection order decides.
                if (CertificateValidator.isLegalIssuer(check, cert)) {
                    issuer = check;
                    break;
                }
            }
        }
        return issuer;
    }

    /**
     * Wyszukanie w magazynach certyfikatów certyfikatu, który jest certyfikatem wystawcy podanego jako parametr.
     *
     * @param cert certyfikat właściciela, którego wystawcy się poszukuje
     * @return znaleziony certyfikat wystawcy lub null, gdy żaden certyfikat w magazynach nie jest
     *         certyfikatem wystawcy
     * @throws iaik.asn1.CodingException  błąd kodowania certyfikatu
     * @throws java.security.InvalidKeyException
     *                                    nieprawidłowy klucz podpisu
     * @throws java.security.KeyStoreException
     *                                    błąd magazynu kluczy
     * @throws java.security.NoSuchAlgorithmException
     *                                    błąd algorytmu kryptograficznego
     * @throws java.security.NoSuchProviderException
     *                                    błąd providera
     * @throws java.security.cert.CertificateException
     *                                    błąd certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                    błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findIssuerInStores(X509Certificate cert) throws CodingException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, CodedException {
        // Only the certificate is required here, because the search runs over the manager's own
        // stores.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter cert is null");
        }
        X509Certificate issuer = null;
        // The stores lock is held for the whole scan. addCertificateToCache then takes the cache
        // lock inside it, which follows the stores-then-cache lock order.
        synchronized (stores) {
            for (StoreEntry st : stores) {
                KeyStore keyStore = st.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // An alias can name a key entry that has no certificate, in which case
                    // getCertificate returns null and the entry is skipped. The cast assumes every
                    // stored certificate is X.509.
                    X509Certificate cacert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                    if (null == cacert) {
                        continue;
                    }
                    if (CertificateValidator.isLegalIssuer(cacert, cert)) {
                        issuer = cacert;
                        // Caching the issuer lets the next getIssuerCertificate call for the same
                        // certificate finish in the cache step without scanning the stores again.
                        addCertificateToCache(issuer);
                        return issuer;
                    }
                }
            }
        }
        return issuer;
    }

    /**
     * Pobieranie wszystkich certyfikatów przechowywanych przez magazyn certyfikatów
     *
     * @param alias alias magazynu certyfikatów
     * @return kolekcja wszystkich certyfikatów z magazynu
     * @throws java.security.KeyStoreException błąd magazynu kluczy
     */
    private Collection<X509Certificate> getCertificatesFromStore(String alias)
            throws KeyStoreException {

        logger.debug("Pobieranie wszystkich certyfikatów z magazynu '" + alias + "'");

        // A null alias raises IllegalArgumentException, but only after the debug line above has
        // been logged.
        if (alias == null) {
            throw new IllegalArgumentException("Parameter alias is null");
        }

        Vector<X509Certificate> certs = new Vector<X509Certificate>();
        // An unknown alias yields an empty collection, not null. This scan does not take the
        // stores lock and does not add anything to the cache.
        StoreEntry st = getStoreByAlias(alias);

        if (st != null) {
            KeyStore keyStore = st.getKeyStore();
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                X509Certificate crt = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                if (null == crt) {
                    continue;
                }
                certs.add(crt);
            }
        }

        logger.debug("Zwracanie wszystkich certyfikatów z magazynu '" + alias + "'");
        return certs;
    }

    /**
     * Wyszukuje w magazynach certyfikat, którego wystawcą w polu subject jest obiekt podany
     * jako parametr
     *
     * @param subject obiekt podmiotu, którego poszukuje się wśród certyfikatów w magazynach
     * @return kolekcja znalezionych certyfikatów
     * @throws iaik.asn1.CodingException  błąd kodowania certyfikatu
     * @throws java.security.KeyStoreException
     *                                    błąd magazynu kluczy
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                    błąd zdefiniowany w systemie kodów błędów
     */
    private Collection<X509Certificate> findBySubjectInStores(Principal subject)
            throws CodingException, KeyStoreException, CodedException {
        if (subject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }
        // Same conversion as in findBySubject: a principal that is not a Name must be an
        // X500Principal.
        if (false == subject instanceof Name) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }
        Vector<X509Certificate> result = new Vector<X509Certificate>();
        // Matches are collected from every store, not just the first one. A certificate present in
        // two stores therefore appears twice here; the public getCertificates overloads remove the
        // duplicates.
        synchronized (stores) {
            for (StoreEntry se : stores) {
                KeyStore keyStore = se.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) keyStore.getCertificate(
                            aliases.nextElement());
                    // alias może nie wskazywać na certyfikat (crt == null)
                    if (null != crt
                            && X500Utils.equals(new Name(crt.getSubjectX500Principal().getEncoded()),
                            (Name) subject)) {
                        result.add(crt);
                        // Every hit is also put into the cache, which ignores copies it already
                        // holds.
                        addCertificateToCache(crt);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wyszukuje w magazynach certyfikat, którego wystawcą w polu issuer jest obiekt podany
     * jako parametr i numer seryjny jest równy podanemu
     *
     * @param issuer   obiekt issuera, którego poszukuje się wśród certyfikatów w magazynach
     * @param serialNo numer seryjny szukanego certyfikatu
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws iaik.asn1.CodingException  błąd kodowania certyfikatu
     * @throws java.security.KeyStoreException
     *                                    błąd magazynu kluczy
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                    błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findByIssuerAndSerialInStores(Principal issuer, BigInteger serialNo)
            throws CodingException, KeyStoreException, CodedException {
        if (issuer == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }
        if (serialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }
        // The issuer principal is normalised to a Name before the loop so it can be compared with
        // each certificate's re-parsed issuer name.
        if (false == issuer instanceof Name) {
            issuer = new Name(((X500Principal) issuer).getEncoded());
        }
        synchronized (stores) {
            for (StoreEntry store : stores) {
                KeyStore st = store.getKeyStore();
                Enumeration<String> aliases = st.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) st.getCertificate(
                            aliases.nextElement());
                    if (null == crt) {
                        continue;
                    }
                    Name crtIssuer = new Name(crt.getIssuerX500Principal().getEncoded());
                    BigInteger crtSerial = crt.getSerialNumber();
                    // The name and the serial number must both match. The first such certificate
                    // in store order is cached and returned at once, so later stores are not
                    // searched.
                    if (X500Utils.equals(crtIssuer, (Name) issuer) && crtSerial.equals(serialNo)) {
                        addCertificateToCache(crt);
                        return crt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wyszukuje w magazynach certyfikat, którego subject jest obiektem podanym
     * jako parametr i numer seryjny jest równy podanemu
     *
     * @param subject  obiekt podmiotu, którego poszukuje się wśród certyfikatów w magazynach
     * @param serialNo numer seryjny szukanego certyfikatu
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws iaik.asn1.CodingException  błąd kodowania certyfikatu
     * @throws java.security.KeyStoreException
     *                                    błąd magazynu kluczy
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                    błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findBySubjectAndSerialInStores(Principal subject, BigInteger serialNo)
            throws CodingException, KeyStoreException, CodedException {
        if (subject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }
        if (serialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }
        // The subject principal is normalised to a Name before the loop, as in the other
        // name-based searches.
        if (false == subject instanceof Name) {
            subject = new Name(((X500Principal) subject).getEncoded());
        }
        synchronized (stores) {
            for (StoreEntry store : stores) {
                KeyStore ks = store.getKeyStore();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) ks.getCertificate(
                            aliases.nextElement());
                    if (null == crt) {
                        continue;
                    }
                    Name crtSub = new Name(crt.getSubjectX500Principal().getEncoded());
                    BigInteger crtSerial = crt.getSerialNumber();
                    // This compares the subject name and the serial number. The
                    // authority-key-identifier lookups use it with the directory name and serial
                    // number taken from that extension.
                    if (X500Utils.equals(crtSub, (Name) subject) && crtSerial.equals(serialNo)) {
                        addCertificateToCache(crt);
                        return crt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wyszukuje w magazynach certyfikat, którego identyfikator podmiotu subject key identifier
     * jest równy podanemu.
     *
     * @param subjectKeyIdentifier identyfikator podmiotu
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws java.security.KeyStoreException
     *                                  błąd magazynu kluczy
     * @throws java.security.cert.CertificateEncodingException
     *                                  błąd kodowania certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                  błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findBySubjectKeyIdentifierInStores(byte[] subjectKeyIdentifier)
            throws KeyStoreException, CertificateEncodingException, CodedException {
        // The identifier bytes are required. A null raises IllegalArgumentException.
        if (subjectKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");
        }
        synchronized (stores) {
            for (StoreEntry store : stores) {
                KeyStore ks = store.getKeyStore();
                try {
                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        // Each store entry is re-parsed as an iaik certificate to read its Subject
                        // Key Identifier. Entries whose certificate has no such extension are
                        // passed over.
                        iaik.x509.X509Certificate crt = new iaik.x509.X509Certificate(
                                ks.getCertificate(alias).getEncoded());
                        if (null != crt) {
                            SubjectKeyIdentifier ski =
                                    (SubjectKeyIdentifier) crt.getExtension(SubjectKeyIdentifier.oid);
                            if (ski != null) {
                                if (Arrays.equals(subjectKeyIdentifier, ski.get())) {
                                    // The iaik copy is what gets cached and returned, not the
                                    // store's own certificate object.
                                    addCertificateToCache(crt);
                                    return crt;
                                }
                            }
                        }
                    }
                } catch (X509ExtensionInitException e) {
                    // The catch sits inside the per-store loop but rethrows, so one malformed
                    // extension stops the search across all remaining stores.
                    throw new CertificateStoreException(
                            e,
                            ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR,
                            e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Wyszukuje w magazynach certyfikat, na podstawie jego odcisku.
     *
     * @param digest odcisk certyfikatu
     * @return znaleziony certyfikat lub null, gdy żaden nie spełnia podanych kryteriów
     * @throws java.security.KeyStoreException
     *                                     błąd magazynu kluczy
     * @throws java.security.cert.CertificateEncodingException
     *                                     błąd kodowania certyfikatu
     * @throws java.security.NoSuchAlgorithmException
     *                                     błąd algorytmu kryptografi
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                     błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findByDigestInStores(byte[] digest) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateEncodingException, CodedException {
        // The digest is required. A null raises IllegalArgumentException.
        if (digest == null) {
            throw new IllegalArgumentException("Parameter digest is null");
        }
        synchronized (stores) {
            for (StoreEntry se : stores) {
                KeyStore ks = se.getKeyStore();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) ks.getCertificate(
                            aliases.nextElement());
                    if (null == crt) {
                        continue;
                    }
                    // The same SHA-1-over-DER thumbprint as findByDigest, so a digest produced for
                    // the cache search also matches here.
                    byte[] crtDigest = DigestUtils.digest(crt.getEncoded(), "SHA1");
                    if (Arrays.equals(digest, crtDigest)) {
                        addCertificateToCache(crt);
                        return crt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wyszukuje w magazynach certyfikat, który jest identyfikowany przez podany
     * identyfikator.
     *
     * @param certIdent identyfikator certyfikatu
     * @return znaleziony certyfikat lub null, gdy żden nie spełnia podanych kryteriów
     * @throws java.security.KeyStoreException
     *                                  błąd magazynu kluczy
     * @throws java.security.cert.CertificateEncodingException
     *                                  błąd kodowania certyfikatu
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                  błąd zdefiniowany w systemie kodów błędów
     */
    private X509Certificate findByIdentifierInStores(CertificateIdentifier certIdent)
            throws KeyStoreException, CertificateEncodingException, CodedException {
        // The identifier is required. A null raises IllegalArgumentException.
        if (certIdent == null) {
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        }
        synchronized (stores) {
            for (StoreEntry se : stores) {
                KeyStore ks = se.getKeyStore();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) ks.getCertificate(
                            aliases.nextElement());
                    if (null == crt) {
                        continue;
                    }
                    // A store certificate is re-parsed only to run the identifier test. The cache
                    // and the caller receive the store's own certificate object.
                    iaik.x509.X509Certificate crtTest = new iaik.x509.X509Certificate(crt.getEncoded());
                    if (certIdent.identifiesCert(crtTest)) {
                        addCertificateToCache(crt);
                        return crt;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Sprawdza, czy podany certyfikat znajduje się w danym magazynie certyfikatów
     *
     * @param certificate szukany certyfikat
     * @param qualified   true - sprawdzane są tylko kwalifikowane magazyny certyfikatów
     * @return true - jeśli certyfikat znajduje się w magazynie
     * @throws java.security.KeyStoreException
     *                                  błąd magazynu kluczy
     * @throws java.security.cert.CertificateEncodingException
     *                                  błąd kodowania certyfikatu
     */
    private boolean containsInStores(X509Certificate certificate, boolean qualified)
            throws KeyStoreException, CertificateEncodingException {
        // Stores are scanned in insertion order, and the first exact match ends the search with
        // true.
        synchronized (stores) {
            for (StoreEntry se : stores) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Przeszukiwanie magazynu o aliasie " + se.getAlias());
                }
                // With qualified set, only stores added as qualified are searched. Using the
                // stores reset() creates, that means QROOT, QCA and, when XKMS is enabled,
                // XKMS-QCA. With qualified false, every store is searched.
                if (qualified && !se.isQualified()) {
                    continue;
                }
                KeyStore ks = se.getKeyStore();
                Enumeration<String> aliases = ks.aliases();

                while (aliases.hasMoreElements()) {
                    X509Certificate crt = (X509Certificate) ks.getCertificate(aliases.nextElement());
                    if (null == crt) {
                        continue;
                    }
                    // The test needs identical DER encodings; a certificate with the same subject
                    // and key but different bytes does not count. "false != x" is simply x being
                    // true.
                    if (false != Arrays.equals(certificate.getEncoded(), crt.getEncoded())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Znaleziono poszukiwany certyfikat w magazynie");
                        }
                        return true;
                    }
                }
            }
        }
        // The message names the store group by the qualified flag and the certificate by its
        // subject and serial number.
        if (logger.isDebugEnabled()) {
            logger.debug("Nie znaleziono poszukiwanego certyfikatu w magazynie "
                    + (qualified ? "kwalifikowanych" : "niekwalifikowanych") + " wystawców ("
                    + CertificateStrings.getSubjectAndSerialNumberString(certificate) + ")");
        }
        return false;
    }

    @Override
    public void addCertificateToCache(X509Certificate cert) throws CodedException {
        // A null certificate raises IllegalArgumentException instead of being ignored, unlike
        // addIfAbsent.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        try {
            synchronized (certificateCache) {
                // The duplicate check runs on encodings while the cache lock is held, so two
                // threads adding the same certificate store only one copy.
                if (false != containsCertificate(cert, certificateCache)) {
                    return;
                }
                // The cache keeps its own iaik object built from the encoding, not the caller's
                // instance.
                certificateCache.add(new iaik.x509.X509Certificate(cert.getEncoded()));
            }
        } catch (CertificateException e) {
            // Both the encoding error from the duplicate check and a parse error from the iaik
            // constructor are reported under the generic external-exception code.
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public void clearCertificateCache() {
        // Clearing only drops cached certificates; the stores are not touched.
        synchronized (certificateCache) {
            certificateCache.clear();
        }
    }

    @Override
    public void addCertificateStore(KeyStore keyStore, String alias)
            throws CertificateStoreException {
        // Stores added through this overload are not qualified, so containsInStores(..., true)
        // never searches them.
        addCertificateStore(keyStore, alias, false);
    }

    @Override
    public void addCertificateStore(KeyStore keyStore, String alias, boolean isQualified)
            throws CertificateStoreException {
        // The key store and the alias are both required. Either one missing raises
        // IllegalArgumentException.
        if (keyStore == null) {
            throw new IllegalArgumentException("Parameter keyStore is null");
        }
        if (alias == null) {
            throw new IllegalArgumentException("Parameter alias is null");
        }

        logger.debug("Dodawanie magazynu o aliasie " + alias);

        // The duplicate-alias check and the append run under one lock, so two concurrent adds of
        // the same alias cannot both succeed. For example, after reset() a call to
        // addCertificateStore(ks, "ROOT") fails with ALIAS_ALREADY_EXISTS.
        synchronized (stores) {
            if (getStoreByAlias(alias) != null) {
                throw new CertificateStoreException(
                        ErrorCode.UNI_CERTITICATE_STORE_MANAGER_ALIAS_ALREADY_EXISTS,
                        "'" + alias + "'");
            }
            // The new store goes to the end of the list and is therefore searched after every
            // store added before it.
            stores.add(new StoreEntry(alias, keyStore, isQualified));
        }
    }

    @Override
    public KeyStore getCertificateStore(String alias) {
        // A null alias raises IllegalArgumentException; an unknown alias returns null.
        if (null == alias) {
            throw new IllegalArgumentException("Parameter alias is null");
        }
        synchronized (stores) {
            StoreEntry se = getStoreByAlias(alias);
            if (null != se) {
                return se.getKeyStore();
            }
            return null;
        }
    }

    @Override
    public void removeCertificateStore(String alias) {
        if (alias == null) {
            throw new IllegalArgumentException("Parameter alias is null");
        }
        synchronized (stores) {
            // Removing an unknown alias is not an error and leaves the list unchanged.
            StoreEntry st = getStoreByAlias(alias);
            if (null != st) {
                stores.remove(st);
            }
            // Cached certificates carry no link to the store they came from, so the whole cache is
            // dropped even when only one store was removed or none matched.
            clearCertificateCache();
        }
    }

    @Override
    public Collection<X509Certificate> getCertificates(String alias) throws CodedException {
        try {
            // The only checked failure, a KeyStoreException, is wrapped under the generic
            // external-exception code.
            return getCertificatesFromStore(alias);
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public void removeCertificateStores() {
        synchronized (stores) {
            // The list and the cache are cleared together while the stores lock is held, so no
            // other scan can refill the cache from a store that is being dropped.
            stores.clear();
            clearCertificateCache();
        }
    }

    @Override
    public Collection<X509Certificate> getCertificates(Principal subject) throws CodedException {
        try {
            // Cache hits are placed first and store hits after them, with duplicates removed by
            // encoding. For example, a cache holding A and stores holding A twice plus B give [A,
            // B].
            Collection<X509Certificate> certs = null;
            Vector<X509Certificate> result = new Vector<X509Certificate>();
            synchronized (certificateCache) {
                // The cache lock is released before the store scan starts, so this method never
                // holds the cache lock and then asks for the stores lock.
                certs = findBySubject(subject, certificateCache);
            }
            // Dodanie do tablicy certyfikatów bez powtórzeń
            for (X509Certificate c : certs) {
                addIfAbsent(c, result);
            }
            certs = findBySubjectInStores(subject);
            // Dodanie do tablicy certyfikatów bez powtórzeń
            for (X509Certificate c : certs) {
                addIfAbsent(c, result);
            }
            return result;
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

    }

    @Override
    public Collection<X509Certificate> getCertificates(
            Collection<X509Certificate> certificateCollection, Principal subject)
            throws CodedException {
        try {
            Collection<X509Certificate> certs = null;
            Vector<X509Certificate> result = new Vector<X509Certificate>();
            // The caller's collection is searched first, and its hits are not added to the cache.
            // The cache and then the stores follow, with duplicates removed across all three
            // sources.
            certs = findBySubject(subject, certificateCollection);
            // Dodanie certyfikatów do tablicy certyfikatów bez powtórzeń
            for (X509Certificate c : certs) {
                addIfAbsent(c, result);
            }
            synchronized (certificateCache) {
                certs = findBySubject(subject, certificateCache);
            }
            for (X509Certificate c : certs) {
                addIfAbsent(c, result);
            }
            certs = findBySubjectInStores(subject);
            for (X509Certificate c : certs) {
                addIfAbsent(c, result);
            }
            return result;
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

    }

    @Override
    public X509Certificate getCertificate(Principal subject, BigInteger serialNo) {
        try {
            // The inner try turns the checked failures into CodedException. The outer try rethrows
            // that through sneakyThrow because this signature declares no checked exception.
            // Callers can still receive a CodedException.
            try {
                X509Certificate result;
                synchronized (certificateCache) {
                    // The principal is compared with each certificate's issuer name, together with
                    // the serial number. The cache is tried first and the stores only when it has
                    // no match.
                    result = findByIssuerAndSerial(subject, serialNo, certificateCache);
                }
                if (result == null) {
                    result = findByIssuerAndSerialInStores(subject, serialNo);
                }
                return result;
            } catch (CodingException e) {
                throw new CodedException(e, ErrorCode.CODING_ERROR);
            } catch (KeyStoreException e) {
                throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            } catch (SecurityException e) {
                throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
        } catch (CodedException e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection,
                                          Principal subject, BigInteger serialNo) throws CodedException {
        try {
            // A hit in the caller's collection is copied into the cache. Otherwise the cache is
            // searched and then the stores, whose helper caches its own hit.
            X509Certificate result = findByIssuerAndSerial(subject, serialNo, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = findByIssuerAndSerial(subject, serialNo, certificateCache);
                }
                if (result == null) {
                    result = findByIssuerAndSerialInStores(subject, serialNo);
                }
            }
            return result;
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.CODING_ERROR);
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public X509Certificate getCertificate(byte[] digest) throws CodedException {
        try {
            X509Certificate result;
            synchronized (certificateCache) {
                // The cache is searched first; the stores are scanned only when no cached
                // certificate has this SHA-1 thumbprint.
                result = findByDigest(digest, certificateCache);
            }
            if (result == null) {
                result = findByDigestInStores(digest);
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public X509Certificate getCertificate(
            Collection<X509Certificate> certificateCollection, byte[] digest) throws CodedException {
        try {
            X509Certificate result = null;
            // A hit in the collection is cached. Otherwise the cache is searched and then the
            // stores.
            result = findByDigest(digest, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = findByDigest(digest, certificateCache);
                }
                if (result == null) {
                    result = findByDigestInStores(digest);
                }
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }


    @Override
    public X509Certificate getCertificate(AuthorityKeyIdentifier authorityKeyIdentifier)
            throws CodedException {
        // The extension is required. A null raises IllegalArgumentException before any search.
        if (authorityKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        }
        try {
            X509Certificate result = null;
            byte[] id = null;
            // Wyszukiwanie z wykorzystaniem identyfikatora klucza publicznego (subject key id)
            if ((id = authorityKeyIdentifier.getKeyIdentifier()) != null) {
                synchronized (certificateCache) {
                    result = findBySubjectKeyIdentifier(id, certificateCache);
                }
                // A cached match that is not a CA certificate does not end the search. The stores
                // are then asked for a certificate with the same key identifier.
                if (null == result || false == CertificateValidator.isCaCert(result)) {
                    result = findBySubjectKeyIdentifierInStores(id);
                }
            }
            // Wszukiwanie z wykorzystaniem pary: subject distinguished name i numer seryjny
            if (null == result || false == CertificateValidator.isCaCert(result)) {
                Name authorityCertIssuer = null;
                GeneralNames gns =
                        authorityKeyIdentifier.getAuthorityCertIssuer();
                if (gns != null) {
                    Enumeration<?> en = gns.getNames();
                    if (en != null) {
                        while (en.hasMoreElements()) {
                            GeneralName gn = (GeneralName) en.nextElement();
                            // Only directoryName entries are used, and if several are present the
                            // last one wins. Other general-name types such as URIs are ignored.
                            if (gn.getType() == GeneralName.directoryName) {
                                authorityCertIssuer = (Name) gn.getName();
                            }
                        }
                    }
                }
                BigInteger authorityCertSerialNumber =
                        authorityKeyIdentifier.getAuthorityCertSerialNumber();
                // Both parts are needed. With either one absent this strategy is skipped and the
                // result of the first strategy stands.
                if (authorityCertIssuer != null && authorityCertSerialNumber != null) {
                    synchronized (certificateCache) {
                        // The cache is searched first for a certificate whose subject equals the
                        // directory name and whose serial equals the number. The stores follow
                        // when that yields nothing or a non-CA certificate.
                        result = findBySubjectAndSerial(authorityCertIssuer,
                                authorityCertSerialNumber, certificateCache);
                    }
                    if (null == result || false == CertificateValidator.isCaCert(result)) {
                        result = findBySubjectAndSerialInStores(
                                authorityCertIssuer, authorityCertSerialNumber);
                    }
                }
            }
            // The final filter lets only CA certificates out. Example: the key identifier matches
            // a non-CA certificate both in the cache and in the stores, and the extension has no
            // directory name. The result is then still non-CA, so null is returned.
            if (result != null) {
                if (false == CertificateValidator.isCaCert(result)) {
                    result = null;
                }
            }
            return result;
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection,
                                          AuthorityKeyIdentifier authorityKeyIdentifier) throws CodedException {
        if (authorityKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        }
        try {
            // Same two strategies as the overload without a collection, except that each one first
            // searches the caller's collection and caches a CA hit from it.
            X509Certificate result = null;
            byte[] id = null;
            // Wyszukiwanie z wykorzystaniem identyfikatora klucza publicznego (subject key id)
            if ((id = authorityKeyIdentifier.getKeyIdentifier()) != null) {
                result = findBySubjectKeyIdentifier(id, certificateCollection);
                // A collection hit counts only when it is a CA certificate; only then is it cached
                // and the cache and stores skipped.
                if (result != null && CertificateValidator.isCaCert(result)) {
                    this.addCertificateToCache(result);
                } else {
                    synchronized (certificateCache) {
                        result = findBySubjectKeyIdentifier(id, certificateCache);
                    }
                    if (result == null || false == CertificateValidator.isCaCert(result)) {
                        result = findBySubjectKeyIdentifierInStores(id);
                    }
                }
            }
            // Wszukiwanie z wykorzystaniem pary: subject distinguished name i numer seryjny
            if (null == result || false == CertificateValidator.isCaCert(result)) {
                Name authorityCertIssuer = null;
                // As in the other overload, non-directory names are ignored and the last
                // directoryName entry wins.
                if (authorityKeyIdentifier.getAuthorityCertIssuer() != null) {
                    Enumeration<?> en =
                            authorityKeyIdentifier.getAuthorityCertIssuer().getNames();
                    if (en != null) {
                        while (en.hasMoreElements()) {
                            GeneralName gn = (GeneralName) en.nextElement();
                            if (gn.getType() == GeneralName.directoryName) {
                                authorityCertIssuer = (Name) gn.getName();
                            }
                        }
                    }
                }
                BigInteger authorityCertSerialNumber =
                        authorityKeyIdentifier.getAuthorityCertSerialNumber();
                if (authorityCertIssuer != null && authorityCertSerialNumber != null) {
                    // The collection is tried first, then the cache, then the stores. At each step
                    // a missing or non-CA result moves the search on to the next source.
                    result = findBySubjectAndSerial(
                            authorityCertIssuer, authorityCertSerialNumber, certificateCollection);
                    if (result != null && CertificateValidator.isCaCert(result)) {
                        this.addCertificateToCache(result);
                    } else {
                        synchronized (certificateCache) {
                            result = findBySubjectAndSerial(authorityCertIssuer,
                                    authorityCertSerialNumber, certificateCache);
                        }
                        if (null == result || false == CertificateValidator.isCaCert(result)) {
                            result = findBySubjectAndSerialInStores(authorityCertIssuer,
                                    authorityCertSerialNumber);
                        }
                    }
                }
            }
            // Whatever the route, a non-CA result is turned into null.
            if (null != result) {
                if (false == CertificateValidator.isCaCert(result)) {
                    result = null;
                }
            }
            return result;
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }


    /**
     * Pobranie certyfikatu identyfikwanego przez CertIdentifier
     *
     * @param certIdent identyfikator certyfikatu
     * @return certyfikat
     * @throws pl.pelritec.procertum.exception.CodedException
     *                                  błąd zdefiniowany w systemie kodów błędów
     */
    @Override
    public X509Certificate getCertificate(CertificateIdentifier certIdent) throws CodedException {
        // The cache is searched first and the stores only when the identifier matches nothing
        // cached. A store hit is cached by findByIdentifierInStores.
        try {
            X509Certificate result;
            synchronized (certificateCache) {
                result = findByIdentifier(certIdent, certificateCache);
            }
            if (result == null) {
                result = findByIdentifierInStores(certIdent);
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Pobranie certyfikatu identyfikwanego przez CertIdentifier
     *
     * @param certificateCollection kolekcja certyfikatów, w której szukany będzie podany certyfikat
     * @param certIdent             identyfikator certyfikatu
     * @return certyfikat
     * @throws pl.pelritec.procertum.exception.CodedException
     *          błąd zdefiniowany w systemie kodów błędów
     */
    @Override
    public X509Certificate getCertificate(
            Collection<X509Certificate> certificateCollection, CertificateIdentifier certIdent)
            throws CodedException {
        try {
            X509Certificate result = null;
            // A collection hit is cached. Otherwise the cache is searched and then the stores.
            result = findByIdentifier(certIdent, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = findByIdentifier(certIdent, certificateCache);
                }
                if (result == null) {
                    result = findByIdentifierInStores(certIdent);
                }
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public X509Certificate getIssuerCertificate(X509Certificate cert) throws CodedException {
        // A null certificate raises IllegalArgumentException.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        X509Certificate issuer = null;
        try {
            // findIssuer locks the cache itself. A store hit is cached by findIssuerInStores, so
            // asking again for the same certificate is answered from the cache.
            issuer = findIssuer(cert, this.certificateCache);
            if (null == issuer) {
                issuer = findIssuerInStores(cert);
            }
            return issuer;
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificateCollection,
                                                X509Certificate cert) throws CodedException {
        // The collection and the certificate are both required. Either one missing raises
        // IllegalArgumentException.
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        X509Certificate issuer = null;
        try {
            // The search order is the caller's collection, then the cache, then the stores. A
            // collection hit is returned without being cached.
            issuer = findIssuer(cert, certificateCollection);
            if (null == issuer) {
                issuer = findIssuer(cert, this.certificateCache);
                if (null == issuer) {
                    issuer = findIssuerInStores(cert);
                }
            }
            return issuer;
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Wyszukuje w magazynach klucz prywatny stanowiący parę kluczy z kluczem podmiotu
     * podanego w certyfikacie jako parametr
     *
     * @param certificate certyfikat, z którym szukany klucz ma tworzyć parę
     * @param password    hasło chroniące klucze
     * @return klucz prywatny lub null, gdy nie znaleziono
     */
    @Override
    public PrivateKey getPrivateKey(X509Certificate certificate, char[] password)
            throws CodedException {
        // The certificate is formatted for the log before the null check below rejects a null
        // argument.
        if (logger.isDebugEnabled()) {
            logger.debug("Przeszukiwanie magazynów w poszukiwaniu klucza prywatnego ("
                    + CertificateStrings.getSubjectAndSerialNumberString(certificate) + ")");
        }
        if (certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        PrivateKey privateKey = null;
        try {
            // Stores are tried in insertion order while the stores lock is held. The first store
            // that yields a private key pairing with the certificate's public key ends the search.
            synchronized (stores) {
                for (StoreEntry se : stores) {

                    KeyStore ks = se.getKeyStore();
                    logger.debug("Przeszkiwanie magazynu o aliasie " + se.getAlias());
                    logger.debug("Szukanie aliasu obiektu zawierającego podany certyfikat");
                    // Step one finds the alias whose entry holds exactly this certificate. That is
                    // usually the key entry the certificate was stored with.
                    String certAlias = ks.getCertificateAlias(certificate);
                    if (null == certAlias) {
                        logger.debug("Żaden obiekt magazynu certyfikatów nie zawiera podanego certyfikatu");
                    } else {
                        logger.debug("Znaleziony obiekt (alias: " + certAlias
                                + ") zawierający podany certyfikat");
                        // Only key entries can hold a private key. getKey uses the caller's
                        // password, and an UnrecoverableKeyException there aborts the search of
                        // every remaining store, not just this one.
                        if (ks.isKeyEntry(certAlias)) {
                            Key key = ks.getKey(certAlias, password);
                            if (key != null) {
                                logger.debug("Znaleziony obiekt zawiera klucz");
                                if (key instanceof PrivateKey) {
                                    logger.debug("Klucz jest prywatny");
                                    // A private key is accepted only if KeyPairUtils confirms it
                                    // pairs with the certificate's public key. A key stored under
                                    // the right alias but from another pair is rejected.
                                    if (KeyPairUtils.isKeyPair(
                                            key, certificate.getPublicKey(), false)) {
                                        logger.debug("Klucze stanowią parę");
                                        privateKey = (PrivateKey) key;
                                    } else {
                                        logger.debug("Klucze nie stanowią pary");
                                    }
                                } else {
                                    logger.debug("Klucz nie jest prywatny");
                                }
                            } else {
                                logger.debug("Znaleziony obiekt nie zawiera klucza");
                            }
                        } else {
                            logger.debug("Znaleziony alias {} nie jest aliasem klucza", certAlias);
                        }
                    }

                    // Step two runs when step one found nothing. It tries every key entry of the
                    // store against the certificate's public key. The loop does not stop at a
                    // match, so when several aliases pair, the last one enumerated is kept.
                    if (null == privateKey) {
                        logger.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");

                        Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            logger.debug("Znaleziono alias: " + alias);
                            if (ks.isKeyEntry(alias)) {
                                Key key = ks.getKey(alias, password);
                                if (key != null) {
                                    logger.debug("Alias " + alias + " zawiera klucz");
                                } else {
                                    logger.debug("Alias " + alias + " nie zawiera klucza");
                                    continue;
                                }
                                if (key instanceof PrivateKey) {
                                    logger.debug("Klucz jest prywatny");
                                    if (KeyPairUtils.isKeyPair(
                                            key, certificate.getPublicKey(), false)) {
                                        logger.debug("Klucze stanowią parę");
                                        privateKey = (PrivateKey) key;
                                    } else {
                                        logger.debug("Klucze nie stanowią pary");
                                    }
                                } else {
                                    logger.debug("Klucz nie jest prywatny");
                                }
                            } else {
                                logger.debug("Znaleziony alias {} nie jest aliasem klucza", alias);
                            }
                        }
                    }

                    // Step three applies only to PKCS#11 token stores. It builds a
                    // certificate-to-alias map and looks the certificate up in it. Certificate
                    // equality is defined by the encoded form, so a different object holding the
                    // same certificate still finds its alias.
                    if (null == privateKey && ks instanceof TokenKeyStore) {
                        logger.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        Map<X509Certificate, String> certificates =
                                new HashMap<X509Certificate, String>();
                        Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            Certificate cert = ks.getCertificate(alias);
                            if (cert != null) {
                                certificates.put((X509Certificate) cert, alias);
                            }
                        }
                        String alias = certificates.get(certificate);
                        // The alias found in the map is used to read the key with the same
                        // password, followed by the same private-key and pairing checks as in the
                        // earlier steps.
                        Key key = ks.getKey(alias, password);
                        if (key != null) {
                            logger.debug("Alias " + alias + " zawiera klucz");
                            if (key instanceof PrivateKey) {
                                logger.debug("Klucz jest prywatny");
                                if (KeyPairUtils.isKeyPair(key, certificate.getPublicKey(), false)) {
                                    logger.debug("Klucze stanowią parę");
                                    privateKey = (PrivateKey) key;
                                } else {
                                    logger.debug("Klucze nie stanowią pary");
                                }
                            } else {
                                logger.debug("Klucz nie jest prywatny");
                            }
                        } else {
                            logger.debug("Alias " + alias + " nie zawiera klucza");
                        }
                    }

                    // A key found in any of the three steps ends the whole search. Otherwise the
                    // loop moves on to the next store.
                    if (null == privateKey) {
                        logger.debug("W magazynie certyfikatów o aliasie " + se.getAlias()
                                + " nie znaleziono poszukiwanego klucza");
                    } else {
                        logger.debug("W magazynie certyfikatów o aliasie " + se.getAlias()
                                + " znaleziono poszukiwany klucz");
                        return privateKey;
                    }
                }
            }
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UnrecoverableKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        // Reached only when no store produced a private key that pairs with the certificate's
        // public key.
        logger.debug("W magazynie certyfikatów nie znaleziono poszukiwanego klucza");
        return null;
    }

    @Override
    public boolean findCertificate(X509Certificate certificate) throws CodedException {
        // Without the qualified flag every store is searched, not just the qualified ones.
        return findCertificate(certificate, false);
    }

    @Override
    public boolean findCertificate(X509Certificate certificate, boolean qualified)
            throws CodedException {
        // The certificate is formatted for the log before the null check below.
        if (logger.isDebugEnabled()) {
            logger.debug("Wyszukiwanie w magazynach certyfikatu: "
                    + CertificateStrings.getSubjectAndSerialNumberString(certificate));
        }
        if (certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        boolean result;
        try {
            // Only a checked encoding or key store failure becomes a CodedException; the search
            // itself just returns true or false.
            result = containsInStores(certificate, qualified);
        } catch (CertificateEncodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        return result;
    }

    /**
     * Zwracanie ścieżki walidacji dla certyfikatu
     *
     * @param cert certyfikat, dla którego określana jest ścieżka walidacji
     * @return ścieżka walidacji certyfikatu
     */
    @Override
    public CertificationPath getCertificationPath(X509Certificate cert) {

        // The path is first built from the cache and stores. If that fails and an XKMS fetch
        // succeeds, it is built once more; a second failure propagates. When XKMS is disabled or
        // the fetch fails, the original exception is rethrown.
        try {
            try {
                return buildCertificationPath(cert);
            } catch (CertificateStoreException e) {
                if (fetchPathViaXkms(cert)) {
                    return buildCertificationPath(cert);
                } else {
                    throw e;
                }
            } catch (CodedException e) {
                if (fetchPathViaXkms(cert)) {
                    return buildCertificationPath(cert);
                } else {
                    throw e;
                }
            }
        } catch (CodedException e) {
            // The signature declares no checked exception, so the CodedException is rethrown
            // through sneakyThrow and reaches callers undeclared.
            throw sneakyThrow(e);
        }
    }


    private boolean fetchPathViaXkms(X509Certificate cert) {
        // With XKMS switched off in the configuration the retry path is skipped and the caller
        // rethrows its original error.
        if (!isXkmsEnabled())
            return false;

        // Policy identifiers found on the fetched certificates are added to this default set
        // further down.
        Set<String> trustedSet = CertPolicyChecker.getDefaultPolicySet();

        try {

            // The service address comes from a JVM system property, not from ConfigManager, and
            // falls back to a built-in default.
            String u = System.getProperty(
                    "pl.pelritec.procertum.certificatestoremanager.xkmsUrl",
                    "https://xkms.example/xkms");
            logger.info("Próba pobrania ścieżki certyfikatu przez XKMS {}", u);
            XkmsCertificateVerifier verifier = new XkmsCertificateVerifier();
            CertificateVerificationResult result = verifier.verifyCertificateXKMS(cert, u);

            if (result != null) {
                List<X509Certificate> certs = result.getCerts();
                if (certs != null) {
                    for (X509Certificate certificate : certs) {
                        // The target certificate itself, recognised by its public key, is skipped.
                        // So is any certificate already present in some store; everything else is
                        // written into one of the two XKMS stores.
                        if (!cert.getPublicKey().equals(certificate.getPublicKey())
                                && !findCertificate(certificate)) {
                            // The qualified flag of the whole verification result decides which
                            // store receives each certificate. The subject's friendly name becomes
                            // the alias, and setCertificateEntry replaces an existing trusted
                            // entry that already has that alias.
                            if (result.isIsQualified()) {
                                getCertificateStore("XKMS-QCA").setCertificateEntry(CertificateStrings.getSubjectFriendlyName(certificate), certificate);
                            } else {
                                getCertificateStore("XKMS-CA").setCertificateEntry(CertificateStrings.getSubjectFriendlyName(certificate), certificate);
                            }

                        }

                        try {
                            // The policy identifiers of every returned certificate, the target
                            // included, are read so that a later policy check accepts them. A
                            // certificate that cannot be converted is only logged.
                            Vector<String> ext = PolicyOidReader.getPoliciesOID(ESSUtil.convertCertificate(certificate));
                            // a null set: no policies configured, policy checks are off
                            if (ext != null && trustedSet != null) {

                                for (int i = 0; i < ext.size(); i++) {
                                    logger.info("Dodanie do zaufanych polityk certyfikacji: "
                                            + ext.get(i));
                                    trustedSet.add(ext.get(i));
                                }
                            }
                        } catch (CertificateException e) {
                            logger.error("", e);
                        }


                    }

                }

            }
            // Success means the service call completed without an exception, even when the result
            // was null or listed no certificates; the caller then simply rebuilds the path.
            return true;
        } catch (Exception e1) {
            // Any failure, including a missing XKMS store or a network error, is logged and
            // reported as false, so the caller rethrows the original path error.
            logger.error("Błąd pobierania ścieżki certyfikacji przez XKMS", e1);
        }
        return false;

    }

    public boolean isXkmsEnabled() {
        // BooleanUtils.toBoolean treats "true", "yes" and "on" in any letter case as enabled. A
        // missing property defaults to "false".
        return BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.xkmsEnabled", "false"));
    }

    public boolean isAdditionalKeyStoresEnabled() {
        // Same parsing as isXkmsEnabled. Either flag makes reset() create the two empty XKMS
        // stores.
        return BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores", "false"));
    }

    private CertificationPath buildCertificationPath(X509Certificate cert) throws CodedException {
        // A null certificate raises IllegalArgumentException before any logging.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: ["
                + cert.getSubjectDN().getName() + "]");

        X509Certificate trace = cert;
        CertificationPath result = new CertificationPath();
        try {
            while (null != trace) {
                // A certificate that is a legal issuer of itself is treated as the top of the
                // chain.
                if (CertificateValidator.isLegalIssuer(trace, trace)) {
                    logger.debug("Certyfikat jest certyfikatem końcowym");
                    // The root is marked qualified only when the exact certificate is present in a
                    // qualified store.
                    result.addRootCertificate(trace, this.findCertificate(trace, true));
                    break;
                }
                result.addCertificate(trace);
                logger.debug("Dodano do ścieżki certyfikat: {}",
                        trace.getSubjectX500Principal().toString());
                // When no issuer is found in the cache or stores, trace becomes null and the loop
                // ends with the path left without a root.
                trace = this.getIssuerCertificate(trace);
            }
            // Path-length constraints are checked before completeness, so a chain that violates
            // one fails here even if a root was reached.
            CertificateValidator.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        // For an incomplete path the issuer name of its topmost certificate is the certificate
        // that could not be found, and that name goes into the error.
        if (!result.isComplete()) {
            logger.error(
                    "Nie można zbudować pełnej ścieżki certyfikacji certyfikatu: {}, ostatni certyfikat w ścieżce: {}, nieznaleziony certyfikat: {}",
                    result.getTargetCertificate().getSubjectX500Principal().toString(),
                    result.getRootCertificate().getSubjectX500Principal().toString(),
                    result.getRootCertificate().getIssuerX500Principal().toString());
            throw new CertificateStoreException(
                    ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerX500Principal().toString());
        }


        // The policy check runs unless the configuration property disables it. Its failures are
        // rethrown as CodedException and can trigger the XKMS retry in getCertificationPath.
        if (!BooleanUtils.toBoolean(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.disableCertificationPolicyCheck", "false"))) {

            CertPolicyChecker policyChecker = new CertPolicyChecker();
            try {
                policyChecker.checkPoliciesInPath(result);
            } catch (CertPolicyException e) {
                throw new CodedException(e);
            } catch (CertificateException e) {
                throw new CodedException(e);
            }
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");

        return result;
    }

    @Override
    public CertificationPath getCertificationPath(Collection<X509Certificate> certCollection,
                                                  X509Certificate cert) throws CodedException {
        // The certificate and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        if (certCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName()
                + "]");

        // Same climb as buildCertificationPath, but each issuer is searched in the caller's
        // collection before the cache and the stores.
        X509Certificate trace = cert;
        CertificationPath result = new CertificationPath();
        try {
            while (null != trace) {
                if (CertificateValidator.isLegalIssuer(trace, trace)) {
                    logger.debug("Certyfikat jest certyfikatem końcowym");
                    result.addRootCertificate(trace, this.findCertificate(trace, true));
                    break;
                }
                result.addCertificate(trace);
                logger.debug("Dodano certyfikat do ścieżki");
                trace = this.getIssuerCertificate(certCollection, trace);
            }
            CertificateValidator.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        if (!result.isComplete()) {
            logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new CertificateStoreException(
                    ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerDN().getName());
        }
        // Unlike buildCertificationPath, this policy check is not controlled by the configuration
        // property, and any exception it raises becomes a CodedException.
        CertPolicyChecker policyChecker = new CertPolicyChecker();
        try {
            policyChecker.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new CodedException(e);
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    /**
     * Zwracanie ścieżki walidacji dla certyfikatu wybranego z kolekcji
     *
     * @param certificateCollection kolekcja certyfikatów, wśród których ma być określona ścieżka
     * @param certificate           certyfikat, dla którego określana jest ścieżka walidacji
     * @return ścieżka walidacji certyfikatu
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(
            Collection<X509Certificate> certificateCollection, X509Certificate certificate)
            throws CodedException {

        // The certificate and the collection are both required. Either one missing raises
        // IllegalArgumentException.
        if (certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        logger.debug("Tworzenie ścieżki certyfikacji certyfikatu: ["
                + certificate.getSubjectDN().getName() + "]");

        // Issuers are searched only in the given collection; the cache and stores are not
        // consulted.
        X509Certificate trace = certificate;
        CertificationPath result = new CertificationPath();
        try {
            while (null != trace) {
                if (CertificateValidator.isLegalIssuer(trace, trace)) {
                    logger.debug("Certyfikat jest certyfikatem końcowym");
                    // The root is recorded as not qualified and is not looked up in any store.
                    result.addRootCertificate(trace, false);
                    break;
                }
                result.addCertificate(trace);
                logger.debug("Dodano certyfikat do ścieżki");
                trace = this.findIssuer(trace, certificateCollection);
            }
            CertificateValidator.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        if (!result.isComplete()) {
            logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
            throw new CertificateStoreException(
                    ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerDN().getName());
        }
        // The policy check always runs, and any failure is wrapped as CodedException.
        CertPolicyChecker policyChecker = new CertPolicyChecker();
        try {
            policyChecker.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new CodedException(e);
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    /**
     * Budowanie ścieżki walidacji z certyfikatów podanej kolekcji
     *
     * @param certificateCollection certyfikaty tworzące ścieżkę
     * @return ścieżka walidacji certyfikatu
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(
            Collection<X509Certificate> certificateCollection) throws CodedException {

        // A null collection raises IllegalArgumentException; an empty one produces an empty path,
        // which then fails the completeness check.
        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        logger.debug("Tworzenie ścieżki certyfikacji z podanych certyfikatów");

        // Working on a copy leaves the caller's collection untouched while certificates are
        // removed as they are placed.
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        list.addAll(certificateCollection);

        CertificationPath result = new CertificationPath();
        try {
            while (list.size() > 0) {
                logger.debug("Przeglądanie listy certyfikatów (" + list.size() + " certyfikatów)");
                boolean added = false;
                // Each pass places at most one certificate and breaks right after the removal,
                // which keeps list.remove from disturbing the for-each iterator.
                for (X509Certificate x : list) {
                    // The first certificate of the list seeds the path regardless of its position
                    // in the chain. It becomes the root at once if it is self-issued.
                    if (result.isEmpty()) {
                        logger.debug("Ścieżka certyfikacji jest pusta");
                        logger.debug("Dodawanie pierwszego certyfikatu do ścieżki");
                        logger.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                        if (CertificateValidator.isLegalIssuer(x, x)) {
                            logger.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                            logger.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                            result.addRootCertificate(x, this.findCertificate(x, true));
                        } else {
                            logger.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                            logger.debug("Dodanie certyfikatu do budowanej ścieżki");
                            result.addCertificate(x);
                        }
                        list.remove(x);
                        added = true;
                        break;
                    }
                    if (result.isComplete()) {
                        logger.debug("Ścieżka certyfikacji zawiera certyfikat wystawcy końcowego");
                    } else {
                        logger.debug("Ścieżka certyfikacji nie zawiera certyfikatu wystawcy końcowego");
                        // While no root is present, a certificate that issued the current top of
                        // the path extends it upward. It is placed as root if it is also
                        // self-issued.
                        if (CertificateValidator.isLegalIssuer(x, result.getRootCertificate())) {
                            logger.debug("Dodawanie do ścieżki certyfikatu wystawcy pierwszego certyfikatu w ścieżce");
                            logger.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                            if (CertificateValidator.isLegalIssuer(x, x)) {
                                logger.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                                logger.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                                result.addRootCertificate(x, this.findCertificate(x, true));
                            } else {
                                logger.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                                logger.debug("Dodanie certyfikatu do budowanej ścieżki");
                                result.addCertificate(x);
                            }
                            list.remove(x);
                            added = true;
                            break;
                        }
                    }
                    // Any certificate issued by the current bottom of the path extends it downward
                    // and becomes the new target.
                    if (CertificateValidator.isLegalIssuer(result.getTargetCertificate(), x)) {
                        logger.debug("Dodawanie do ścieżki certyfikatu wystawionego przez właściciela ostatniego certyfikatu w ścieżce");
                        result.addTargetCertificate(x);
                        list.remove(x);
                        added = true;
                        break;
                    }
                }
                // A pass that places nothing ends the loop. Certificates that do not link to the
                // chain are left over and ignored.
                if (!added) {
                    logger.debug("Nie dodano żadnego certyfikatu. Koniec budowania ścieżki");
                    break;
                }
            }
            // Without a self-issued top the error reports the issuer name of the topmost
            // certificate that was placed.
            if (!result.isComplete()) {
                logger.error("Nie można zbudować pełnej ścieżki certyfikacji");
                throw new CertificateStoreException(
                        ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                        result.getRootCertificate().getIssuerDN().getName());
            }
            // A root that is not qualified must still appear in some store; otherwise the path is
            // rejected as untrusted.
            if (!result.isQualified()) {
                logger.debug("Certyfikat wystawcy końcowego ścieżki nie jest kwalifikowany");
                logger.debug("Sprawdzanie czy certyfikat wystawcy końcowego ścieżki jest zaufany (występuje w magazynach)");
                if (!this.findCertificate(result.getRootCertificate())) {
                    logger.error("Certyfikat wystawcy końcowego ścieżki nie jest zaufany");
                    throw new CertificateStoreException(
                            ErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED,
                            result.getRootCertificate().getIssuerDN().getName());
                }
                logger.debug("Certyfikat wystawcy końcowego ścieżki jest zaufany");
            }
            // Path-length constraints are checked last, after the trust check.
            CertificateValidator.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        logger.debug("Ścieżka certyfikacji została poprawnie zbudowana");
        return result;
    }

    private KeyStore loadKeyStore(String fileName, char[] password) {
        KeyStore keyStore = null;
        InputStream fin = null;
        try {
            // The name is first looked up as a class-path resource; only when that fails is it
            // opened as a file relative to the working directory.
            fin = getClass().getClassLoader().getResourceAsStream(fileName);
            // jesli nie znaleziono w classpath szukamy w katalogu roboczym.
            if (fin == null) {
                fin = new FileInputStream(fileName);
            }
            KeyStore instance;
            // A JKS store from the SUN provider is used when that provider is installed; otherwise
            // a JCEKS store from the other provider named in the code.
            if (Security.getProvider("SUN") != null) {
                instance = KeyStore.getInstance("JKS", "SUN");
            } else {
                instance = KeyStore.getInstance("JCEKS", "IBMJCE");
            }

            // A wrong password, a corrupt file or a missing file all end in one of the catches
            // below, which only log.
            instance.load(fin, password);
            keyStore = instance;
        } catch (KeyStoreException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (CertificateException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (FileNotFoundException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (IOException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchProviderException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } finally {
            // The stream is closed whether loading succeeded or not. closeQuietly also accepts
            // null when neither lookup opened anything.
            IOUtils.closeQuietly(fin);
        }
        // Null means the store could not be loaded; reset() then skips it without failing.
        return keyStore;
    }

    private KeyStore loadWindowsKeyStore(String name, char[] password) {
        KeyStore ks = null;
        try {

            // The provider is resolved once and kept in the field. After a failed attempt
            // cryptoApiAvailable stays false, so later calls go straight to the warning branch.
            if (cryptoApiProvider == null && cryptoApiAvailable) {
                cryptoApiProvider =
                        Security.getProvider("MicrosoftCryptoAPIBridge");

                if (cryptoApiProvider == null) {
                    Class<?> provider = null;
                    try {
                        provider = ClassUtils.getClass(
                                "be.brarivex.cryptoapi.provider.CryptoAPIProvider");
                    } catch (ClassNotFoundException e) {
                        // Without the provider class on the class path, Windows store access is
                        // turned off for the life of this manager.
                        cryptoApiAvailable = false;
                        logger.debug(
                                "Nie znaleziono klasy providera be.brarivex.cryptoapi.provider.CryptoAPIProvider. " +
                                        "Dostęp do magazynu Windows wyłączony", e);
                    }
                    // znaleziono klasę providera
                    if (provider != null) {
                        try {
                            // newInstance needs a public no-argument constructor. Any failure also
                            // turns Windows store access off for good.
                            cryptoApiProvider = (Provider) provider.newInstance();
                        } catch (Exception e) {
                            cryptoApiAvailable = false;
                            logger.error(
                                    "Błąd podczas tworzenia instancji klasy be.brarivex.cryptoapi.provider.CryptoAPIProvider",
                                    e);
                        }
                    }
                }
            }
            if (cryptoApiProvider != null) {
                KeyStore instance = KeyStore
                        .getInstance("CryptoAPI", cryptoApiProvider);
                // The store is selected by passing its name as the content of the load stream.
                // getBytes uses the platform default charset.
                ByteArrayInputStream stream = new ByteArrayInputStream(name.getBytes());
                instance.load(stream, password);
                ks = instance;
            } else {
                logger.warn("Nie zainstalowano providera be.brarivex.cryptoapi.provider.CryptoAPIProvider. " +
                        "Dostęp do magazynu Windows wyłączony");
            }
        } catch (KeyStoreException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (CertificateException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (FileNotFoundException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (IOException e) {
            logger.error("Nie udało sie wczytać magazynu certyfikatów", e);
        }
        // Null means the Windows store is unavailable, and reset() simply does not register it.
        return ks;
    }

    /**
     * Pobiera listę istniejących aliasów.
     *
     * @return lista aliasów.
     */
    @Override
    public List<String> getCertificateStoreAliases() {
        // Aliases come back in insertion order, which is also the search order of every store
        // scan. The list is read without taking the stores lock.
        List<String> aliases = new ArrayList<String>(stores.size());

        for (StoreEntry se : stores) {
            aliases.add(se.getAlias());
        }

        return aliases;
    }

    /**
     * Ładuje magazyny standardowe.
     *
     * @throws pl.pelritec.procertum.exception.CodedException
     *          stosownie do przechwyconych wyjątków.
     */
    @Override
    public void reset() throws CodedException {
        // Clearing first also empties the cache and means the aliases added below cannot collide
        // with ones from an earlier reset.
        removeCertificateStores();
        char[] passphrase = "".toCharArray();
        KeyStore ks = null;

        // Magazyn Główny
        ks = loadKeyStore(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.ks.root", "ks/ROOT.ks"), passphrase);
        // A store file that is missing or fails to load is skipped silently. The manager then runs
        // with fewer stores instead of failing.
        if (ks != null) {
            // magazyn głównych certyfikatów odpowiednich do podpisywania certyfikatów użytkowników
            this.addCertificateStore(ks, "ROOT");
        }

        // Magazyn kwalifikowanych głównych certyfikatów
        ks = loadKeyStore(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.ks.qroot", "ks/QROOT.ks"), passphrase);
        // Only QROOT and QCA among the file-based stores are added as qualified, so only they make
        // a root count as qualified.
        if (ks != null) {
            // magazyn głównych certyfikatów odpowiednich do podpisywania certyfikatów kwalifikowanych
            this.addCertificateStore(ks, "QROOT", true);
        }

        // Magazyn certyfikatów wystawców pośrednich
        ks = loadKeyStore(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.ks.ca", "ks/CA.ks"), passphrase);
        if (ks != null) {
            // magazyn certyfikatów wystawców pośrednich
            this.addCertificateStore(ks, "CA");
        }

        // Magazyn kwalifikowanych certyfikatów wystawców pośrednich
        ks = loadKeyStore(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.ks.qca", "ks/QCA.ks"), passphrase);
        if (ks != null) {
            // magazyn kwalifikowanych certyfikatów wystawców pośrednich
            this.addCertificateStore(ks, "QCA", true);
        }

        // Certificates that fit neither the root nor the intermediate groups are loaded from their
        // own file as a non-qualified store.
        ks = loadKeyStore(ConfigManager.getInstance().getProperty(
                "pl.pelritec.procertum.certificatestoremanager.ks.other", "ks/OTHER.ks"), passphrase);
        if (ks != null) {
            // pozostałe certyfikaty
            this.addCertificateStore(ks, "OTHER");
        }


        // Windows system stores are added only on Windows with an x86 JVM architecture. All three
        // are non-qualified and come after the file-based stores in search order.
        if (SystemUtils.IS_OS_WINDOWS && SystemUtils.OS_ARCH.equals("x86")) {
            // Magazyn CA (Intermediate Certification Authorities) w systemie Windows
            ks = loadWindowsKeyStore("CA", null);

            if (ks != null) {
                // magazyn CA w systemie Windows
                this.addCertificateStore(ks, "Windows-CA");
            }

            // Magazyn ROOT (Trusted Root Certification Authorities) w systemie Windows
            ks = loadWindowsKeyStore("ROOT", null);

            if (ks != null) {
                // magazyn ROOT w systemie Windows
                this.addCertificateStore(ks, "Windows-ROOT");
            }

            // Magazyn TRUST w systemie Windows
            ks = loadWindowsKeyStore("TRUST", null);

            if (ks != null) {
                // magazyn TRUST w systemie Windows
                this.addCertificateStore(ks, "Windows-TRUST");
            }
        }

        // The two empty XKMS stores give fetchPathViaXkms somewhere to write. Only XKMS-QCA is
        // qualified, so roots fetched with a qualified result count as qualified.
        if (isXkmsEnabled() || isAdditionalKeyStoresEnabled()) {
            try {
                this.addCertificateStore(KeyStoreFactory.createEmptyKeystore(), "XKMS-CA");
                this.addCertificateStore(KeyStoreFactory.createEmptyKeystore(), "XKMS-QCA", true);
            } catch (KeyStoreFactoryException e) {
                throw new CodedException(e);
            }
        }


    }

    /**
     * Rzuca podany wyjątek bez deklarowania go w sygnaturze metody.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the checked exception passes through without being
        // declared. Callers write "throw sneakyThrow(e)" so the compiler sees a throw; the method
        // never returns normally.
        throw (T) thrown;
    }

    /**
     * Obiekt wpisu magazynu certyfikatów
     */
    static class StoreEntry {
        private String alias;
        private KeyStore keyStore;
        /**
         * The qualified flag defaults to false and is what containsInStores checks when only
         * qualified stores are wanted.
         */
        private boolean qualified = false;

        public StoreEntry(String alias, KeyStore keyStore) {
            // The two-argument constructor creates a non-qualified entry, the same default as
            // addCertificateStore without the flag.
            this(alias, keyStore, false);
        }

        public StoreEntry(String alias, KeyStore keyStore, boolean qualified) {
            this.alias = alias;
            this.keyStore = keyStore;
            this.qualified = qualified;
        }

        /**
         * @return the alias
         */
        public String getAlias() {
            return alias;
        }

        /**
         * @return the keyStore
         */
        public KeyStore getKeyStore() {
            return keyStore;
        }

        /**
         * @param keyStore the keyStore to set
         */
        public void setKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        /**
         * @return the qualified
         */
        public boolean isQualified() {
            return qualified;
        }

        /**
         * @param qualified the qualified to set
         */
        public void setQualified(boolean qualified) {
            this.qualified = qualified;
        }

    }


}
