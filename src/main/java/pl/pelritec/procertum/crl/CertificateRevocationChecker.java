package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * Interfejs ogólnego dostępu do weryfikacji certyfikatów.
 */
interface CertificateRevocationChecker {

  /**
   * Weryfikuje certyfikat na podstawie list CRL.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlException W razie problemów z obsługą CRL.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Date refreshMargin, final Date validationDate)
      throws CertificateException, CrlException;

  /**
   * Weryfikuje zadany certyfikat korzystając z listy CRL
   * przekazanej w parametrze <code>crl</code>.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @param crl Lista CRL, na podstawie której określone ma być unieważnienie certyfikatu.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlVerificationException Jeśli wystąpił błąd podczas weryfikacji.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Date refreshMargin, final Date validationDate, final X509CRL crl)
      throws CertificateException, CrlVerificationException;

  /**
   * Weryfikuje certyfikat na podstawie listy CRL z zadanego adresu.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param url Adres listy CRL.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws MalformedURLException W razie niepoprawnego adresu URL.
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlException W razie problemów z obsługą CRL.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final String url, final Date refreshMargin)
      throws MalformedURLException, CertificateException, CrlException;

  /**
   * Weryfikuje zadany certyfikat korzystając list CRL z parametru <code>crls</code>.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @param crls Listy CRL, na podstawie których określone jest unieważnienie certyfikatu.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia.
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlException W razie problemów z obsługą CRL.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Date refreshMargin, final Date validationDate, final Collection<java.security.cert.X509CRL> crls)
      throws CertificateException, CrlException;

  /**
   * Weryfikuje certyfikat w zadanych trybach sprawdzania unieważnienia.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @param primaryCRL Podstawowy tryb sprawdzania unieważnienia.
   * @param secondaryCRL Dodatkowy tryb sprawdzania unieważnienia.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlException W razie problemów z obsługą CRL.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Date refreshMargin, final Date validationDate,
      final RevocationCheckMode primaryCRL, final RevocationCheckMode secondaryCRL)
      throws CertificateException, CrlException;

  /**
   * Weryfikuje certyfikat na podstawie certyfikatów z parametru <code>caCertificates</code>
   * oraz list z parametru <code>crlsPerCertificate</code>.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @param primaryCRL Podstawowy tryb sprawdzania unieważnienia.
   * @param secondaryCRL Dodatkowy tryb sprawdzania unieważnienia.
   * @param caCertificates Certyfikaty CA.
   * @param crlsPerCertificate Listy CRL dla kolejnych certyfikatów.
   * @param extraValidationData Dodatkowe dane weryfikacji dla kolejnych certyfikatów.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Date refreshMargin, Date validationDate,
      final RevocationCheckMode primaryCRL, final RevocationCheckMode secondaryCRL,
      final List<X509Certificate> caCertificates, final List<Collection<java.security.cert.X509CRL>> crlsPerCertificate,
      final List<Collection<byte[]>> extraValidationData)
      throws CertificateException, CrlException;

  /**
   * Sprawdza unieważnienie zadanego certyfikatu korzystając
   * z list CRL z parametru <code>crls</code>.
   * @param certToVerify Certyfikat podlegający weryfikacji.
   * @param crls Listy CRL, na podstawie których określone ma być unieważnienie certyfikatu.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param validationDate Data weryfikacji certyfikatu.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlVerificationException Jeśli wystąpił błąd podczas weryfikacji.
   */
  public RevocationReason verifyCertificate(final X509Certificate certToVerify,
      final Collection<java.security.cert.X509CRL> crls, final Date refreshMargin,
      final Date validationDate)
      throws CertificateException, CrlVerificationException;

  /**
   * Weryfikuje poprawność certyfikatu na podstawie danych z parametrów wywołania
   * (listy certyfikatów, listy CRL i danych walidacji).
   * @param certificateToCheck Certyfikat podlegający weryfikacji.
   * @param refreshMargin Margines odświeżania listy CRL.
   * @param revocationdate Data weryfikacji certyfikatu.
   * @param retrieveCrlDate Data pozyskiwania CRLi.
   * @param primaryCRL Podstawowy tryb sprawdzania unieważnienia.
   * @param secondaryCRL Dodatkowy tryb sprawdzania unieważnienia.
   * @param caCertificates Certyfikaty CA.
   * @param crlsPerCertificate Listy CRL dla kolejnych certyfikatów.
   * @param archiveTimestampList Dodatkowe dane weryfikacji dla kolejnych certyfikatów.
   * @return Wartość <code>UNREVOKED</code>, jeżeli certyfikat nie został
   * unieważniony. W przeciwnym razie przyczyna unieważnienia
   * ({@link pl.pelritec.procertum.crl.RevocationReason}).
   * @throws CertificateException W razie błędu podczas przetwarzania
   * certyfikatu lub listy CRL.
   * @throws CrlVerificationException Jeśli wystąpił błąd podczas weryfikacji.
   */
  public RevocationReason verifyCertificate(final X509Certificate certificateToCheck,
      final Date refreshMargin, final Date revocationdate, Date retrieveCrlDate,
      final RevocationCheckMode primaryCRL, final RevocationCheckMode secondaryCRL, List<X509Certificate> caCertificates,
      final List<Collection<java.security.cert.X509CRL>> crlsPerCertificate,
      final List<Collection<byte[]>> archiveTimestampList)
      throws CertificateException, CrlVerificationException;
}
