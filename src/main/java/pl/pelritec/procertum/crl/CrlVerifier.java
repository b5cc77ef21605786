package pl.pelritec.procertum.crl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * Interfejs do weryfikacji certyfikatów na podstawie list CRL.
 */
public interface CrlVerifier {

	/**
	 * Prefiks nazw właściwości zawierających adresy URL punktów dystrybucji
	 * CRL dla certyfikatów wystawionych przez danego wystawcę.
	 */
	public static final String CRL_DISTRIBUTION_POINT_PROPERTY_PREFIX =
			"pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy";
/**
 * Klucz dla właściwości, w której zawarto spis wystawców, dla których
 * dozwolony jest inny certyfikat podpisujący listę CRL.
 */
public static final String DIFFERENT_CRL_SIGNER_CERT_ALLOWED_ISSUERS_PROPERTY = 
	"pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers";

	/**
	 * Dodaje adres punktu dystrybucji CRL.
	 * 
	 * @param url
	 *            Dodawany adres.
	 * @throws MalformedURLException
	 *             W razie niepoprawnego adresu URL.
	 * @throws CrlException
	 *             W razie problemów z obsługą CRL.
	 */
	public abstract void addURL(final String url)
			throws MalformedURLException, CrlException;

/**
 * Wczytuje listę CRL ze wskazanej lokalizacji.
 * 
 * @param url
 *            Adres CRL, który ma zostać wczytany.
 * @throws CrlException
 *             W razie problemów z obsługą CRL.
 * @throws IOException
 *             Jeżeli wystąpił błąd komunikacji.
 * @throws CRLException
 *             Jeżeli pobrana lista CRL nie jest prawidłowa.
 */
	public abstract void loadCRL(final String url) 
			throws IOException, CRLException, CrlException;

	/**
	 * Odświeża przechowywane listy CRL.
	 * @throws CrlException W razie jakiejkolwiek awarii.
	 */
	public abstract void refreshCRLs() throws CrlException;

	/**
	 * Sprawdza status certyfikatu na podstawie listy CRL z zadanego adresu.
	 * 
	 * @param certToVerify
	 *            Certyfikat podlegający weryfikacji.
	 * @param url
	 *            Adres CRL, na podstawie której ma zostać sprawdzony status
	 *            certyfikatu.
	 * @param refreshMargin
	 *            Margines odświeżania listy CRL.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
	 *         unieważniony. W przeciwnym razie przyczyna unieważnienia
	 *         ({@link RevocationReason}).
	 * @throws MalformedURLException
	 *             W razie niepoprawnego adresu URL.
	 * @throws CertificateException
	 *             W razie błędu podczas przetwarzania certyfikatu.
	 * @throws CrlException
	 *             W razie problemów z obsługą CRL.
	 */
	public abstract RevocationReason verifyCertificate(final X509Certificate certToVerify,
			final String url, final Date refreshMargin) throws MalformedURLException, 
			CertificateException, CrlException;

	/**
	 * Weryfikuje certyfikat na podstawie list CRL.
	 * @param certToVerify Certyfikat podlegający weryfikacji.
	 * @param refreshMargin Margines odświeżania listy CRL.
	 * @throws CertificateException W razie błędu podczas przetwarzania
	 * certyfikatu.
	 * @throws CrlException W razie problemów z obsługą CRL.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie
	 * został unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link RevocationReason}).
	 */
	public abstract RevocationReason verifyCertificate(final X509Certificate certToVerify,
			final Date refreshMargin)
			throws CertificateException, CrlException;

	/**
	 * Weryfikuje certyfikat przy użyciu list z kolekcji <code>crls</code>.
	 * @param certToVerify Certyfikat podlegający weryfikacji.
	 * @param refreshMargin Margines odświeżania listy CRL.
	 * @param crls Listy CRL, które należy sprawdzić.
	 * @throws CertificateException W razie błędu podczas przetwarzania certyfikatu.
	 * @throws CrlException W razie problemów z obsługą CRL.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie
	 * został unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link RevocationReason}).
	 */
	public abstract RevocationReason verifyCertificate(final X509Certificate certToVerify,
			final Date refreshMargin, final Collection<X509CRL> crls)
			throws CertificateException, CrlException;

	/**
	 * Weryfikuje certyfikat przy użyciu list z kolekcji <code>crls</code>
	 * na zadaną datę.
	 * 
	 * @param certToVerify
	 *            Certyfikat podlegający weryfikacji.
	 * @param refreshMargin
	 *            Margines odświeżania listy CRL.
	 * @param validationDate
	 *            Data, która ma być brana pod uwagę przy weryfikacji
	 *            certyfikatu.
	 * @param crls
	 *            Dostępne listy CRL.
	 * @throws CertificateException W razie błędu podczas przetwarzania
	 * certyfikatu lub listy CRL.
	 * @throws CrlException W razie problemów z obsługą CRL.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
	 * unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link pl.pelritec.procertum.crl.RevocationReason}).
	 */
	public RevocationReason verifyCertificate(final X509Certificate certToVerify,
			final Date refreshMargin, final Date validationDate,
			final Collection<X509CRL> crls)
			throws CertificateException, CrlException;

	/**
	 * Weryfikuje zadany certyfikat korzystając z list CRL podanych w
	 * parametrze <code>crls</code>.
	 * @param certToVerify Certyfikat podlegający weryfikacji.
	 * @param crls Listy CRL, na podstawie których określone jest unieważnienie
	 * certyfikatu.
	 * @param refreshMargin Margines odświeżania listy CRL.
	 * @param dataWaznosciCertyfikatu Data weryfikacji certyfikatu.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
	 * unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link pl.pelritec.procertum.crl.RevocationReason}).
	 * @throws CertificateException W razie błędu podczas przetwarzania
	 * certyfikatu lub listy CRL.
	 * @throws CrlVerificationException Jeśli wystąpił błąd podczas weryfikacji.
	 */
	public RevocationReason verifyCertificateOnGivenCRLs(final X509Certificate certToVerify,
			final Collection<X509CRL> crls, final Date refreshMargin, 
			final Date dataWaznosciCertyfikatu)
			throws CertificateException, CrlVerificationException;

	/**
	 * Czyści przechowywane listy CRL i przywraca podstawowe adresy URL.
	 * @throws MalformedURLException W razie niepoprawnego adresu URL.
	 * @throws CrlException W razie niepowodzenia podczas dodawania URLi bazowych. 
	 */
	public abstract void resetCRLs() throws MalformedURLException, CrlException;

	/**
	 * Sprawdza status testowanego certyfikatu na podstawie podanych danych.
	 * @param certificateToCheck Certyfikat podlegający weryfikacji.
	 * @param refreshMargin Margines odświeżania listy CRL.
	 * @param dataWaznosciCertyfikatu Data weryfikacji certyfikatu.
	 * @param originalDataCertyfikatu Oryginalna data weryfikacji.
	 * @param primaryCRL Podstawowy tryb sprawdzania unieważnienia.
	 * @param secondaryCRL Dodatkowy tryb sprawdzania unieważnienia.
	 * @param caCertificates Lista certyfikatów CA.
	 * @param crls Listy CRL dla kolejnych certyfikatów.
	 * @param extraValidationData Dodatkowe dane weryfikacji dla kolejnych
	 * certyfikatów.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
	 * unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link RevocationReason}).
	 * @throws CertificateException W razie błędu podczas przetwarzania
	 * certyfikatu lub listy CRL.
	 * @throws CrlVerificationException Jeśli wystąpił błąd podczas weryfikacji.
	 */
	public RevocationReason verifyCertificateOnGivenData(
			final X509Certificate certificateToCheck,
			final Date refreshMargin, final Date dataWaznosciCertyfikatu, 
			final Date originalDataCertyfikatu,
			final RevocationCheckMode primaryCRL, 
			final RevocationCheckMode secondaryCRL,
			final List<X509Certificate> caCertificates,
			final List<Collection<X509CRL>> crls,
			final List<Collection<byte[]>> extraValidationData)
			throws CertificateException,
			CrlVerificationException;

	/**
	 * Sprawdza status testowanego certyfikatu na podstawie podanych danych.
	 * 
	 * @param certToCheck Certyfikat podlegający weryfikacji.
	 * @param refreshMargin Margines odświeżania listy CRL.
	 * @param verificationData Data weryfikacji certyfikatu.
	 * @param primaryCRL Podstawowy tryb sprawdzania unieważnienia.
	 * @param secondaryCRL Dodatkowy tryb sprawdzania unieważnienia.
	 * @param caCertificates Lista certyfikatów CA.
	 * @param crls Listy CRL dla kolejnych certyfikatów.
	 * @param extraValidationData Dodatkowe dane weryfikacji dla kolejnych
	 * certyfikatów.
	 * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
	 * unieważniony. W przeciwnym razie przyczyna unieważnienia
	 * ({@link RevocationReason}).
	 * @throws CertificateException W razie błędu podczas przetwarzania
	 * certyfikatu lub listy CRL.
	 * @throws CrlException W razie problemów z obsługą CRL.
	 */
	public RevocationReason verifyCertificateExt(
			final X509Certificate certToCheck, final Date refreshMargin,
			final Date verificationData, 
			final RevocationCheckMode primaryCRL, 
			final RevocationCheckMode secondaryCRL,
			final List<X509Certificate> caCertificates,
			final List<Collection<X509CRL>> crls,
			final List<Collection<byte[]>> extraValidationData)
			throws CertificateException, CrlException;

}
