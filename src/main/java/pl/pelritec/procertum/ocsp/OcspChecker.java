package pl.pelritec.procertum.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * slużący do sprawdzania OCSP Status
 */
public interface OcspChecker {

    /**
     * Compile-time constants are inlined into the classes that use them. After changing a value,
     * recompile every user, not just this file.
     */
    public static final String OCSP_URL_PROPERTY_PREFIX = "pl.pelritec.procertum.ocsp.url.forCertsIssuedBy";
    public static final String OCSP_TRUSTED_RESPONDER_PROPERTY_PREFIX = "pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy";

    /**
     * Exactly three outcomes. Adding a value affects every switch over this type in
     * implementations and callers.
     */
    public enum OcspStatus {
        GOOD,
        REVOKED,
        UNKNOWN
    }

    /**
     * Metoda sprawdzająca status x509
     *
     * @param x509         x509
     * @param signatureMoment moment czas
     * @return status ocsp
     * @throws IOException                       w przypadku blędu IO
     * @throws CertificateEncodingException w przypadku błędu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException               w przypadku błędu podczas verywfikacji statusu
     */
    public OcspStatus getOCSPStatus(X509Certificate x509, Date signatureMoment)
            throws IOException, CertificateEncodingException, CodedException;

    /**
     * Metoda sprawdzająca status x509
     *
     * @param x509         x509
     * @param signatureMoment moment czas
     * @param ocspResponse    buffer zapisana odpowiedz
     * @return status ocsp
     * @throws IOException                       w przypadku blędu IO
     * @throws CertificateEncodingException w przypadku blędu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException               w przypadku błędu podczas verywfikacji statusu
     */
    public OcspStatus getOCSPStatus(X509Certificate x509, Date signatureMoment, OutputStream ocspResponse)
            throws IOException, CertificateEncodingException, CodedException;


    /**
     * Metoda sprawdzająca status certyfikatu.
     *
     * @param x509         Certyfikat
     * @param signatureMoment Czas podpisu
     * @param verificationMoment Czas weryfikacji
     * @param ocspResponse Odpowiedz OCSP
     * @return status certyfikatu
     */
    public OcspStatus getOCSPStatus(X509Certificate x509, Date signatureMoment, Date verificationMoment, OutputStream ocspResponse)
            throws IOException, CertificateEncodingException, CodedException;


    /**
     * sprawdzanie ocsp na podstawie zakodowanego certyfikatu
     *
     * @param ocspRespDERArray BytsArray Odpowiedz OCSP
     * @return status ocsp
     * @throws IOException                               w przypadku blędu IO
     * @throws java.security.cert.CertificateEncodingException w przypadku blędu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException                       w przypadku błędu podczas woerywfikacji statusu
     */
    public OcspStatus getOCSPStatus(byte[] ocspRespDERArray, Date signatureMoment)
            throws IOException, CertificateEncodingException, CodedException;


    /**
     * sprawdzanie ocsp z podanym adresem respondera ocsp
     *
     * @param x509         certtyfikat
     * @param ocspUrl         adress url of OCSP responder
     * @param signatureMoment czas podpisu
     * @return status ocsp
     * @throws IOException                               w przypadku blędu IO
     * @throws java.security.cert.CertificateEncodingException w przypadku blędu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException                       w przypadku błędu podczas woerywfikacji statusu
     */
    public OcspStatus getOCSPStatus(X509Certificate x509, String ocspUrl, Date signatureMoment)
            throws IOException, CertificateEncodingException, CodedException;

    /**
     * sprawdzanie ocsp z podanym adresem respondera ocsp
     *
     * @param ocspRespDERArray ByteArray odpowiedzi OCSP
     * @param ocspUrl          adres url
     * @param signatureMoment  czas podpisu
     * @return status ocsp
     * @throws IOException                               w przypadku blędu IO
     * @throws java.security.cert.CertificateEncodingException w przypadku blędu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException                       w przypadku błędu podczas woerywfikacji statusu
     */
    public OcspStatus getOCSPStatus(byte[] ocspRespDERArray, String ocspUrl, Date signatureMoment)
            throws IOException, CertificateEncodingException, CodedException;

    /**
     * Metoda sprawdzająca ocsp na podanych danych
     *
     * @param certificate           certyfikat
     * @param signingTime           czas podisu
     * @param certificateValidityDate czas sprawdzenia
     * @param crlValidityDate         czas sprawdzenia CRLi
     * @return status ocsp
     * @throws java.security.NoSuchAlgorithmException    Nie ma takiego algorytmu
     * @throws java.security.cert.CertificateEncodingException w przypadku błedu w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException                       w przypadku błędu w walidacji
     */
    public OcspStatus getOCSPStatusOnGivenData(X509Certificate certificate,
                                               Date signingTime,
                                               Date certificateValidityDate,
                                               Date crlValidityDate,
                                               RevocationCheckMode revocationCheckMode,
                                               RevocationCheckMode customVerificationDataUsage,
                                               List<X509Certificate> customCertificates,
                                               List<Collection<X509CRL>> customCRLs,
                                               List<Collection<byte[]>> customOCSPs)
            throws NoSuchAlgorithmException, CertificateEncodingException, CodedException;

    /**
     * Uniwersalana metody sprawdzenia status
     *
     * @param x509                    certyfikat
     * @param signingTime             czas podisu
     * @param certificateValidityDate moment sprawdzania
     * @param ocspMode                tryb uzywania ocsp
     * @param crlMode                 tryb uzywania crl
     * @param customCertificates      customCerts
     * @param customCRLs              crls
     * @param customOCSPs             oscps
     * @return status ocsp
     * @throws IOException                               w przypadku blędy
     * @throws java.security.cert.CertificateEncodingException w przypadku bledow w certyfikacie
     * @throws pl.pelritec.procertum.exception.CodedException                       w przypadku btedu podcas verywfikacji
     */
    public OcspStatus getOCSPStatusExt(X509Certificate x509,
                                       Date signingTime,
                                       Date certificateValidityDate,
                                       RevocationCheckMode ocspMode,
                                       RevocationCheckMode crlMode,
                                       List<X509Certificate> customCertificates,
                                       List<Collection<X509CRL>> customCRLs,
                                       List<Collection<byte[]>> customOCSPs)
            throws IOException, CertificateEncodingException, CodedException;
}
