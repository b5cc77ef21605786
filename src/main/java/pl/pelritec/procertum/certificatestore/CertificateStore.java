package pl.pelritec.procertum.certificatestore;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import pl.pelritec.procertum.exception.CodedException;

/**
 * <p>
 * <b>Składnia: </b> Magazyn certyfikatów i kluczy prywatnych.
 * </p>
 * 
 */
public interface CertificateStore {

	/**
	 * Dodaj certyfikat do specjalnej listy cache w CertificateStore
	 * 
	 * @param certificate
	 * @throws CodedException
	 */
	public void addCertificateToCache(X509Certificate certificate)
	        throws CodedException;

	/**
	 * Metoda czyscaca cache magazynu certyfikatow
	 */
	public void clearCertificateCache();

	/**
	 * Metoda dodająca nowy magazyn certyfikatów. Magazyn musi zostać
	 * wcześniej zainicjalizowany. Metoda pozwala na dodanie magazynów
	 * zawierających obok certyfikatów również klucze prywatne
	 * 
	 * @param store
	 *            zainicjalizowany magazyn certyfikatów
	 * @param id
	 *            identyfikator magazynu w CertificateStore
	 */
	public void addCertificateStore(KeyStore store, String id)
	        throws CertificateStoreException;

	/**
	 * Metoda dodająca nowy magazyn certyfikatów. Magazyn musi zostać
	 * wcześniej zainicjalizowany. Metoda pozwala na dodanie magazynów
	 * zawierających obok certyfikatów również klucze prywatne
	 * 
	 * @param store
	 *            zainicjalizowany magazyn certyfikatów
	 * @param id
	 *            identyfikator magazynu w CertificateStore
	 */
	public void addCertificateStore(KeyStore store, String id, boolean temp)
	        throws CertificateStoreException;

	/**
	 * Metoda zwracająca magazyn certyfikatów o zadanym identyfikatorze.
	 * 
	 * @param id
	 */
	public KeyStore getCertificateStore(String id);

	/**
	 * Metoda usuwająca magazyn certyfikatów o zadanym identyfikatorze
	 * 
	 * @param id
	 */
	public void removeCertificateStore(String id);

	/**
	 * Metoda usuwająca wszystkie magazyny certyfikatów
	 * 
	 */
	public void removeCertificateStores();

	/**
	 * Metoda zwracająca wszystkie certyfikaty z magazynu o zadanym
	 * identyfikatorze
	 * 
	 * @param id
	 * @throws CodedException
	 */
	public Collection<X509Certificate> getCertificates(String id)
	        throws CodedException;

	/**
	 * Metoda zwracająca wszystkie certyfikaty o zadanym polu subject
	 * 
	 * @param subject
	 * @throws CodedException
	 */
	public Collection<X509Certificate> getCertificates(Principal subject)
	        throws CodedException;

	/**
	 * Metoda zwracająca wszystkie certyfikaty ze wskazanej listy certyfikatów
	 * o zadanym polu subject
	 * 
	 * @param certificates
	 * @param subject
	 * @throws CodedException
	 */
	public Collection<X509Certificate> getCertificates(
	        Collection<X509Certificate> certificates, Principal subject)
	        throws CodedException;

	/**
	 * Metoda zwracająca certyfikat o zadanym polu subject oraz numerze
	 * seryjnym
	 * 
	 * @param subject
	 * @param serialNumber
	 */
	public X509Certificate getCertificate(Principal subject, BigInteger serialNumber);

	/**
	 * Metoda zwracająca certyfikat ze wskazanej listy certyfikatów
	 * o podanym polu subject oraz numerze seryjnym
	 * 
	 * @param certificates
	 * @param subject
	 * @param serialNumber
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(
	        Collection<X509Certificate> certificates, Principal subject,
	        BigInteger serialNumber) throws CodedException;

	/**
	 * Metoda zwracająca certyfikat na podstawie jego identyfikatora (SKI).
	 * 
	 * @param ski -
	 *            subject key identifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(byte[] ski) throws CodedException;

	/**
	 * Metoda zwracająca certyfikat ze wskazanej listy certyfikatów
	 * o podanym subject key identifier 
	 * 
	 * @param certificates
	 * @param ski subject key identifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(
	        Collection<X509Certificate> certificates, byte[] ski)
	        throws CodedException;

	/**
	 * Metoda zwracająca certyfikat na podstawie jego identyfikatora (AKI) mogącego posiadać
	 * z różnych kombinacji 3 rodzajów pól (cały SubjectID, KeyIdentifier, DirectoryName+numerSeryjny)
	 * 
	 * @param aki -
	 *            authority key identifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(AuthorityKeyIdentifier aki)
	        throws CodedException;

	/**
	 * Metoda zwracająca certyfikat ze wskazanej listy certyfikatów
	 * o podanym authority key identifier (AKI) mogącym posiadać
	 * z różnych kombinacji 3 rodzajów pól (cały SubjectID, KeyIdentifier, DirectoryName+numerSeryjny)
	 * 
	 * @param certificates
	 * @param aki authority key identifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(
	        Collection<X509Certificate> certificates,
	        AuthorityKeyIdentifier aki) throws CodedException;

	/**
	 * Metoda zwracająca certyfikat na podstawie identyfikatora certyfikatu.
	 * 
	 * @param certificateIdentifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(
	        CertificateIdentifier certificateIdentifier) throws CodedException;

	/**
	 * Metoda zwracająca certyfikat ze wskazanej listy certyfikatów
	 * o podanym identyfikatorze
	 * 
	 * @param certificates
	 * @param certificateIdentifier
	 * @return X509Certificate
	 * @throws CodedException
	 */
	public X509Certificate getCertificate(
	        Collection<X509Certificate> certificates,
	        CertificateIdentifier certificateIdentifier) throws CodedException;

	/**
	 * Metoda wyznaczająca certyfikat wystawcy dla przekazanego certyfikatu
	 * 
	 * @param subjectCertificate
	 * @throws CodedException
	 */
	public X509Certificate getIssuerCertificate(X509Certificate subjectCertificate)
	        throws CodedException;

	/**
	 * Metoda wyznaczająca certyfikat wystawcy dla przekazanego certyfikatu
	 * 
	 * @param issuerCertificates
	 * @param subjectCertificate
	 * @throws CodedException
	 */
	public X509Certificate getIssuerCertificate(
	        Collection<X509Certificate> issuerCertificates,
	        X509Certificate subjectCertificate) throws CodedException;

	/**
	 * Metoda wyznaczająca klucz prywatny dla zadanego certyfikatu
	 * 
	 * @param certificate
	 * @param password
	 * @throws CodedException
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, char[] password)
	        throws CodedException;

	/**
	 *Czy certyfikat znajduje sie w któremś ze zdefiniowanych magazynów
	 * certyfikatów
	 * 
	 * @param certificate
	 */
	public boolean findCertificate(X509Certificate certificate)
	        throws CodedException;

	/**
	 * Overload of findCertificate(X509Certificate) that takes an extra qualified flag. What the
	 * flag changes is left to the implementation.
	 */
	public boolean findCertificate(X509Certificate certificate, boolean qualified)
	        throws CodedException;

	/**
	 * Tworzy ścieżkę certyfikacji na podstawie wcześniej podanych magazynów.
	 * W kolekcji certyfikatów ścieżki certyfikatów certyfikaty zawsze będą
	 * ułożone chronologicznie, tj. najpierw jest certyfikat końcowy, a na końcu
	 * kolekcji - certyfikat CA (zazwyczaj główny).
	 * 
	 * @param certificate
	 * @return ścieżka certyfikacji
	 */
	public CertificationPath getCertificationPath(X509Certificate certificate) throws CodedException;

	/**
	 * Metoda tworzy ścieżkę certyfikacji na podstawie wcześniej podanych
	 * magazynów. Jako argument przekazywane są certyfikaty, które będą uważane
	 * za certyfikaty zaufane
	 * 
	 * @param caCertificates
	 * @param certificate
	 * @throws CodedException
	 */
	public CertificationPath getCertificationPathFromCollection(
	        Collection<X509Certificate> caCertificates,
	        X509Certificate certificate) throws CodedException;

	/**
	 * Metoda tworzy ścieżkę certyfikacji na podstawie wcześniej podanych
	 * magazynów. Jako argument przekazywane są certyfikaty, które będą uważane
	 * za certyfikaty zaufane
	 * 
	 * @param caCertificates
	 * @throws CodedException
	 */
	public CertificationPath getCertificationPathFromCollection(
	        Collection<X509Certificate> caCertificates) throws CodedException;

	/**
	 * Tworzy ścieżkę certyfikacji na podstawie wcześniej podanej listy
	 * certyfikatów i docelowego certyfikatu. W kolekcji certyfikatów ścieżki
	 * certyfikatów certyfikaty zawsze będą ułożone chronologicznie, tj. najpierw
	 * jest certyfikat końcowy, a na końcu kolekcji - certyfikat CA (zazwyczaj
	 * główny)
	 * 
	 * @param certificates
	 * @param certificate
	 * @throws CodedException
	 */
	public CertificationPath getCertificationPath(
	        Collection<X509Certificate> certificates, X509Certificate certificate)
	        throws CodedException;

	public List<String> getCertificateStoreAliases();

	/**
	 * CertificateStoreFactory calls this once, right after creating the shared instance. A
	 * CodedException from it is only logged there, so the instance may be handed out with no
	 * stores loaded.
	 */
	public void reset() throws CodedException;
}
