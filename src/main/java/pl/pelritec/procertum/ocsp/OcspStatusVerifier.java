package pl.pelritec.procertum.ocsp;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.extensions.AcceptableResponses;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.CertificatePropertyKeys;
import pl.pelritec.procertum.util.ProcertumUtilException;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.http.HttpUtils;
import pl.pelritec.procertum.verification.CertPathVerifier;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * Weryfikator statusu odwołania z OCSP. Weryfikuje status na podanym adresie OCSP albo na adresie zapisanym w certyfikacie, albo na adresie z lokalnej konfiguracji.
 */
class OcspStatusVerifier implements OcspChecker {

    /**
     * Logger
     */
    private final static Logger log = LoggerFactory.getLogger(OcspStatusVerifier.class);
    /**
     * Domyślne ograniczenia odwołania dla certyfikatu końcowego weryfikowanego na OCSP.
     */
    private static final RevocationCheckMode endCertRevReq = RevocationCheckMode.noCheck;
    /**
     * Domyślne ograniczenia odwołania dla certyfikatów CA weryfikowanych na OCSP.
     */
    private static final RevocationCheckMode caRevReq = RevocationCheckMode.noCheck;
    /**
     * Maksymalna wartość różnicy lokalnego czasu i czasu serwera OCSP
     */
    private static final int clockDiffLimitMillis;

    static {
        ConfigManager config = ConfigManager.getInstance();
        // 60000 ms is the default, that is 60 s. A missing entry keeps it. A non-numeric value
        // also keeps it, after a warning.
        Integer max = 60000;
        String maxKey = "pl.pelritec.procertum.ocsp.clockDiffLimitMillis";

        try {
            max = new Integer(config.getProperty(maxKey, max.toString()));
        } catch (Exception e) {
            log.warn("B\u0142\u0105d w czasie odczytu '" + maxKey + "' z pliku ustawie\u0144");
        }

        clockDiffLimitMillis = max.intValue();
        log.debug(maxKey + " = " + clockDiffLimitMillis);
    }
    /**
     * Czas w milisekundach od czasu oznaczonego jako thisUpdate w odpowiedzi OCSP,
     * po którym odpowiedź jest przeterminowana i nie można na niej polegać
     * podczas weryfikacji statusu
     */
    private static final int thisUpdateValidityMillis;

    static {
        ConfigManager config = ConfigManager.getInstance();
        // 60000 ms is the default, that is 60 s. A non-numeric value keeps it, after a warning.
        Integer min = 60000;
        String minKey = "pl.pelritec.procertum.ocsp.thisUpdateValidityMillis";

        try {
            min = new Integer(config.getProperty(minKey, min.toString()));
        } catch (Exception e) {
            log.warn("B\u0142\u0105d w czasie odczytu '" + minKey + "' z pliku ustawie\u0144");
        }

        thisUpdateValidityMillis = min.intValue();
        log.debug(minKey + " = " + thisUpdateValidityMillis);
    }

    /**
     * Wysyła do serwera OCSP żądanie sprawdzenia statusu odwołania certyfikatu (adres serwera jest pobierany z certyfikatu albo z konfiguracji). Następnie weryfikuje odpowiedź na to żądanie.
     *
     * @param cert - certyfikat, którego status jest weryfikowany
     * @param validationDate - data walidacji certyfikatu, czyli czas, w którym certyfikat ma być ważny
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws IOException - w przypadku błędu wejścia/wyjścia
     * @throws CertificateEncodingException - w przypadku błędu kodowania certyfikatu
     * @throws CodedException - w przypadku wewnętrznego błędu aplikacji
     */
    @Override
    public OcspStatus getOCSPStatus(X509Certificate cert, Date validationDate)
            throws IOException, CertificateEncodingException, CodedException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        // The validation date goes in as checkTime2, not as checkTime. So the response must be
        // produced strictly after validationDate, while the status and thisUpdate checks run
        // against the current time, because checkTime is null.
        return checkStatus(new iaik.x509.X509Certificate(cert.getEncoded()), null, null, null, validationDate, new DefaultValidator(validationDate));
    }

    /**
     * Wysyła do serwera OCSP żądanie sprawdzenia statusu odwołania certyfikatu (adres serwera jest pobierany z certyfikatu albo z konfiguracji). Następnie weryfikuje odpowiedź na to żądanie.
     *
     * @param certBytes - reprezentacja bajtowa certyfikatu, którego status jest sprawdzany
     * @param validationDate - data walidacji certyfikatu, czyli czas, w którym certyfikat ma być ważny
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws IOException - w przypadku błędu wejścia/wyjścia
     * @throws CertificateEncodingException - w przypadku błędu kodowania certyfikatu
     * @throws CodedException - w przypadku wewnętrznego błędu aplikacji
     */
    @Override
    public OcspStatus getOCSPStatus(byte[] certBytes, Date validationDate)
            throws IOException, CertificateEncodingException, CodedException {
        if (null == certBytes) {
            throw new IllegalArgumentException("certBytes is null");
        }
        // The bytes are parsed once. The overload then re-encodes the certificate and parses it
        // again.
        return getOCSPStatus(new iaik.x509.X509Certificate(certBytes), validationDate);
    }

    /**
     * Wysyła do serwera OCSP pod podanym adresem żądanie sprawdzenia statusu
     * odwołania certyfikatu. Następnie weryfikuje odpowiedź na to żądanie.
     *
     *
     * @param cert - certyfikat, którego status jest weryfikowany
     * @param ocspUrl - adres serwera OCSP, na którym sprawdzany jest status certyfikatu
     * @param validationDate - data walidacji certyfikatu, czyli czas, w którym certyfikat ma być ważny
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws IOException - w przypadku błędu wejścia/wyjścia
     * @throws CertificateEncodingException - w przypadku błędu kodowania certyfikatu
     * @throws CodedException - w przypadku wewnętrznego błędu aplikacji
     */
    @Override
    public OcspStatus getOCSPStatus(X509Certificate cert, String ocspUrl, Date validationDate)
            throws IOException, CertificateEncodingException, CodedException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == ocspUrl) {
            throw new IllegalArgumentException("url is null");
        }

        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        URL url = null;
        // A malformed address throws MalformedURLException, which reaches the caller as an
        // IOException.
        url = new URL(ocspUrl);
        // Only plain http is accepted. Any other scheme, including https, raises
        // UNSUPPORTED_PROTOCOL.
        if (false == url.getProtocol().equalsIgnoreCase("http")) {
            throw new OcspException(ErrorCode.UNSUPPORTED_PROTOCOL, url.getProtocol());
        }

        if (url.getHost().equals("")) {
            throw new MalformedURLException("Empty host");
        }

        return checkStatusAtUrl(iaikCert, url, validationDate);
    }

    /**
     * Wysyła do serwera OCSP pod podanym adresem żądanie sprawdzenia statusu
     * odwołania certyfikatu. Następnie weryfikuje odpowiedź na to żądanie.
     *
     *
     * @param certBytes - reprezentacja bajtowa certyfikatu, którego status jest
     * sprawdzany
     * @param ocspUrl - adres serwera OCSP, na którym sprawdzany jest status
     * certyfikatu
     * @param validationDate - data walidacji certyfikatu, czyli czas, w którym
     * certyfikat ma być ważny
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws IOException - w przypadku błędu wejścia/wyjścia
     * @throws CertificateEncodingException - w przypadku błędu kodowania
     * certyfikatu
     * @throws CodedException - w przypadku wewnętrznego błędu aplikacji
     */
    @Override
    public OcspStatus getOCSPStatus(byte[] certBytes, String ocspUrl, Date validationDate)
            throws IOException, CertificateEncodingException, CodedException {
        if (null == certBytes) {
            throw new IllegalArgumentException("certBytes is null");
        }
        if (null == ocspUrl) {
            throw new IllegalArgumentException("url is null");
        }

        return getOCSPStatus(new iaik.x509.X509Certificate(certBytes), ocspUrl, validationDate);
    }

    /**
     * Odczytuje z certyfikatu adres serwera OCSP
     *
     * @param cert - certyfikat, z którego należy odczytać adres
     * @return - adres serwera OCSP albo null, jeżeli certyfikat nic takiego nie
     * zawiera
     * @throws pl.pelritec.procertum.ocsp.OcspException
     */
    private URL getOcspUrlFromCertificate(iaik.x509.X509Certificate cert)
            throws OcspException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        AuthorityInfoAccess authInfoAccessExt = null;
        try {
            authInfoAccessExt = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
            // A certificate without an Authority Information Access extension, or without an OCSP
            // access description in it, yields null, so the caller can try configuration.
            if (null == authInfoAccessExt) {
                return null;
            }

            AccessDescription ad = authInfoAccessExt.getAccessDescription(ObjectID.ocsp);
            if (ad == null) {
                return null;
            }

            GeneralName gn = ad.getAccessLocation();
            String uri = (String) gn.getName(); // potential class cast exception
            URL url = new URL(uri);
            if (log.isDebugEnabled()) {
                log.debug("Odczytano adres OCSP z certyfikatu (URL: " + uri.toString() + "; cert: "
                        + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
            }
            return url;
        } catch (X509ExtensionInitException ex) {
            log.error("B\u0142\u0105d podczas pobierania adresu serwera OCSP z certyfikatu", ex);
            throw new OcspException(ex, ErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateStrings.getSubjectAndSerialNumberString(cert));
        } catch (MalformedURLException ex) {
            log.error("B\u0142\u0105d podczas pobierania adresu serwera OCSP z certyfikatu", ex);
            throw new OcspException(ex, ErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
    }

    /**
     * Odczytuje z lokalnej konfiguracji adres serwera OCSP dla danego
     * certyfikatu.
     *
     * @param cert - certyfikat, dla którego pobierany jest adres serwera OCSP
     * @return adres serwera OCSP zawarty w konfiguracji albo null, jeżeli w
     * konfiguracji nie ma adresu
     * @throws java.net.MalformedURLException
     * @throws ProcertumUtilException
     */
    private URL getOcspUrlFromConfig(iaik.x509.X509Certificate cert)
            throws MalformedURLException, ProcertumUtilException {
        String propertyName = CertificatePropertyKeys.getPropertyKeyForCertByIssuerFingerPrint(
                "pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", cert);
        Set<URL> urls = CertificatePropertyKeys.parseUrls(
                ConfigManager.getInstance().getProperty(propertyName, ""));
        // An unset property defaults to "", which parses to an empty set and yields null.
        if (urls.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Nie ustawiono \u017cadnego adresu OCSP w konfiguracji "
                        + "(cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert)
                        + "; property: " + propertyName + ")");
            }
            return null;
        }
        // Only the first URL that the set's iterator returns is used. Any further configured
        // addresses are ignored.
        URL url = urls.iterator().next();
        if (log.isDebugEnabled()) {
            log.debug("Do dalszej weryfikacji przyj\u0119to pierwszy adres OCSP "
                    + "odczytany z konfiguracji "
                    + "(url: " + url.toString() + "; cert: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert) + "; property: " + propertyName + ")");
        }
        return url;
    }

    /**
     * Wysyła żądanie OCSP na podany adres. Odebraną odpowiedź zwraca w postaci
     * obiektu OCSPResponse; jeżeli skonfigurowano katalog odpowiedzi, zapisuje
     * ją także do pliku.
     *
     * @param ocspReq - przygotowane żądanie OCSP
     * @param ocspUrl - adres serwera OCSP
     * @return - odpowiedź z serwera
     * @throws iaik.asn1.CodingException
     * @throws iaik.x509.ocsp.UnknownResponseException
     * @throws java.io.IOException
     */
    private OCSPResponse sendOcspRequest(OCSPRequest ocspReq, URL ocspUrl)
            throws CodingException, UnknownResponseException, IOException {
        byte[] dataToSend = ocspReq.getEncoded();
        byte[] receivedData = HttpUtils.doPOST(dataToSend, ocspUrl, "application/ocsp-request");

        // When the directory property is non-blank, the raw bytes are saved as
        // <currentTimeMillis>.ocsp, before parsing. Malformed responses are therefore saved too.
        // Write failures are only logged at debug level and do not affect the result.
        if (false == ConfigManager.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir").trim().equals("")) {
            try {
                String filePath = FilenameUtils.concat(
                        ConfigManager.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir"),
                        System.currentTimeMillis() + ".ocsp");
                if (log.isDebugEnabled()) {
                    log.debug("Zapisywanie odpowiedzi OCSP do pliku: {}", filePath);
                }
                FileUtils.writeByteArrayToFile(new File(filePath), receivedData);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("B\u0142\u0105d zapisu odpowiedzi OCSP do pliku na potrzeby logowania", e);
                }
            }
        }
        // Parsing happens after the optional save. Undecodable bytes raise CodingException or
        // UnknownResponseException, which checkStatus turns into OcspException.
        return new OCSPResponse(receivedData);
    }

    /**
     * Sprawdza status odwołania podanego certyfikatu na podanym adresie OCSP.
     *
     * @param cert - certyfikat, którego status ma być sprawdzany
     * @param ocspUrl - adres serwera OCSP, na którym ma być sprawdzony status
     * @param checkedDate - data, dla której certyfikat ma być ważny de facto
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws IOException
     * @throws CodedException
     */
    private OcspStatus checkStatusAtUrl(iaik.x509.X509Certificate cert, URL ocspUrl, Date checkedDate)
            throws IOException, CodedException {
        // As in the other entry points, checkedDate becomes checkTime2, the producedAt lower
        // bound. checkTime stays null, so revocation and thisUpdate are judged at the current
        // time.
        return checkStatus(cert, ocspUrl, null, null, checkedDate, new DefaultValidator(checkedDate));
    }

    /**
     * Weryfikuje status odwołania podanego certyfikatu (sprawdza za
     * pośrednictwem OCSP). Wysyła żądanie na podany adres, a jeżeli nie podano
     * adresu, to adres OCSP jest pobierany z certyfikatu, a gdy go tam nie ma -
     * z konfiguracji. Następnie weryfikuje odpowiedź OCSP, w tym zaufanie do
     * jej podpisującego (za pomocą przekazanego walidatora).
     *
     * @param cert - certyfikat, którego status jest weryfikowany
     * @param ocspUrl - adres serwera OCSP, na którym sprawdzany jest status
     * certyfikatu. Jeśli null, to używany jest adres z certyfikatu lub konfiguracji
     * @param outResponse - OutputStream, do którego zapisywana jest odpowiedź z
     * OCSP
     * @param checkTime - data, dla której certyfikat ma być ważny de facto
     * @param checkTime2 - data, po której musi zostać utworzona odpowiedź OCSP
     * @param validator - walidator podpisującego odpowiedź OCSP
     * @return obiekt reprezentujący informację o statusie certyfikatu zwrócony
     * przez OCSP
     * @throws OcspException
     */
    private OcspStatus checkStatus(iaik.x509.X509Certificate cert, URL ocspUrl,
            OutputStream outResponse, Date checkTime, Date checkTime2,
            ValidatorBase validator) throws IOException, CodedException {
        // Get OCSP url from cert if not given
        log.info("Weryfikacja statusu certyfikatu na OCSP (cert: "
                + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        // The URL is taken in this order: the explicit argument, then the certificate's AIA OCSP
        // entry, then configuration. Configuration is read only when the certificate has no OCSP
        // entry. A malformed URL in the certificate throws and does not fall back to
        // configuration.
        URL url = ocspUrl;
        if (null == ocspUrl) {
            url = getOcspUrlFromCertificate(cert);
            if (null == url) { // if no OCSP url in certificate, try config
                log.info("W certyfikacie nie znaleziono adresu serwera OCSP. (cert: "
                        + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
                try {
                    url = getOcspUrlFromConfig(cert);
                    if (null == url) {
                        log.info("W konfiguracji nie znaleziono adresu serwera OCSP. (cert: "
                                + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
                        throw new OcspException(ErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND, CertificateStrings.getSubjectAndSerialNumberString(cert));
                    }

                } catch (ProcertumUtilException ex) {
                    log.error("B\u0142\u0105d podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new OcspException(ex, ErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateStrings.getSubjectAndSerialNumberString(cert));
                } catch (MalformedURLException ex) {
                    log.error("B\u0142\u0105d podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new OcspException(ex, ErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("U\u017cycie serwera OCSP: '" + url.toString() + "'");
        }

        try {
            if (false) {
                throw (SignatureException) null;
            }
            if (false) {
                throw (KeyStoreException) null;
            }
            // Build OCSP request
            OCSPRequest ocspReq = null;
            ocspReq = buildOcspRequest(cert);

            // Send request
            OCSPResponse ocspResponse = sendOcspRequest(ocspReq, url);

            // Evaluate response
            OcspStatus value = evaluateResponse(ocspReq, ocspResponse, cert, checkTime, validator, checkTime2);
            // The response is copied to outResponse only after evaluation succeeded. On any
            // exception the stream receives nothing, so callers never store a rejected response.
            if (null != outResponse) {
                outResponse.write(ocspResponse.getEncoded());
            }
            return value;
        } catch (NoSuchAlgorithmException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (X509ExtensionException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (CodingException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (SignatureException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (UnknownResponseException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (OCSPException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (CertificateException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        } catch (KeyStoreException e) {
            log.error("B\u0142\u0105d podczas weryfikacji certyfikatu w OCSP", e);
            throw new OcspException(e);
        }
    }

    /**
     * Tworzy żądanie OCSP sprawdzenia statusu certyfikatu cert.
     *
     * @param cert - certyfikat, którego status jest sprawdzany
     * @return obiekt OCSPRequest zawierający żądanie
     * @throws iaik.x509.X509ExtensionException
     * @throws NoSuchAlgorithmException
     * @throws OcspException - gdy nie znaleziono wystawcy certyfikatu
     */
    private OCSPRequest buildOcspRequest(iaik.x509.X509Certificate cert)
            throws X509ExtensionException, NoSuchAlgorithmException, OcspException, OCSPException {
        log.debug("Tworzenie obiektu OCSPRequest");
        // Create new request
        OCSPRequest ocspReq = new OCSPRequest();

        CertificateStore certificateStore = CertificateStoreFactory.getInstance();
        // Get certificate of cert issuer
        X509Certificate issuerCert = null;
        if (log.isDebugEnabled()) {
            log.debug("Szukanie w magazynach wystawcy certyfikatu: "
                    + CertificateStrings.getSubjectAndSerialNumberString(cert));
        }
        try {
            // A store error is only logged. It ends in the same "issuer not found" error as a
            // missing issuer.
            issuerCert = certificateStore.getIssuerCertificate(cert);
        } catch (CodedException e) {
            log.error("", e);
        }

        if (null == issuerCert) {
            throw new OcspException(ErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, CertificateStrings.getSubjectAndSerialNumberString(cert));
        }

        // Create CertID
        AlgorithmID algorithmId;
        algorithmId = AlgorithmID.sha1;
        Name certIssuerName = (Name) cert.getIssuerDN();
        PublicKey certIssuerKey = issuerCert.getPublicKey();
        BigInteger certSerialNumber = cert.getSerialNumber();
        // The CertID uses SHA-1 hashes of the certificate's issuer name and of the issuer
        // certificate's public key, plus the serial number. The server matches on these, so the
        // issuer certificate from the store must be the real issuer.
        CertID certid = new CertID(algorithmId,
                certIssuerName, certIssuerKey, certSerialNumber);

        // Create Request
        ReqCert reqCert = new ReqCert(ReqCert.certID, certid);
        new ReqCert(ReqCert.pKCert, cert);

        // Now the RequestList:
        Request[] requestArray = new Request[1];
        // The request holds exactly one entry. findSingleResponse reads only requests[0] to match
        // the response.
        requestArray[0] = new Request(reqCert);

        ocspReq.setRequestList(requestArray);

        // Next: put some nonce to avoid replay attack.
        byte[] nonce = (new BigInteger(64, new SecureRandom())).toByteArray(); // create some nonce
        ocspReq.setNonce(nonce);

        // Only the basic response type is requested. evaluateResponse casts the parsed response to
        // BasicOCSPResponse.
        ObjectID[] oiarray = new ObjectID[1];
        oiarray[0] = BasicOCSPResponse.responseType;
        AcceptableResponses accresp = new AcceptableResponses(oiarray);
        ocspReq.addExtension(accresp);
        return ocspReq;
    }

    /**
     * Weryfikuje odpowiedź OCSP.
     *
     * @param ocspRequest - żądanie OCSP, dla którego przyszła odpowiedź
     * @param resp - odpowiedź z serwera OCSP w postaci obiektu OCSPResponse
     * @param cert - certyfikat, dla którego sprawdzany był status
     * @param checkTime - data, dla której certyfikat ma być ważny de facto
     * @return obiekt reprezentujący informację o statusie certyfikatu zwrócony
     * przez OCSP
     *
     *
     * @throws OcspException
     * @throws CertificateEncodingException
     */
    private OcspStatus evaluateResponse(OCSPRequest ocspRequest, OCSPResponse resp,
            iaik.x509.X509Certificate cert, Date checkTime,
            ValidatorBase validator, Date checkTime2)
            throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
        if (log.isDebugEnabled()) {
            log.debug("Analizowanie odpowiedzi OCSP otrzymanej z serwera");
        }

        // first some trivial checks:
        if (null == ocspRequest) {
            throw new IllegalArgumentException("Nie przekazano \u017c\u0105dania OCSP do sprawdzenia");
        }

        if (null == resp) {
            throw new IllegalArgumentException("Nie przekazano odpowiedzi OCSP do sprawdzenia");
        }

        // These are the OCSP responseStatus values: 0 successful, 1 malformedRequest, 2
        // internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. Value 2 and any unlisted value
        // fall into the last branch.
        int status = resp.getResponseStatus();
        if (status == 0) //successful:
        {
            log.debug("Otrzymano poprawn\u0105 odpowied\u017a OCSP");
            // The cast relies on the request having asked only for the basic response type.
            BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) resp.getResponse();
            return evaluateBasicResponse(basicOCSPResponse, ocspRequest, cert, checkTime, validator, checkTime2);
        } else if (status == 1) { // MalformedRequest
            throw new OcspException(ErrorCode.UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS);
        } else if (status == 5) { // SigRequired
            throw new OcspException(ErrorCode.UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS);
        } else if (status == 3) { // tryLater
            throw new OcspException(ErrorCode.UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS);
        } else if (status == 6) { // Unauthorized
            throw new OcspException(ErrorCode.UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS);
        } else { // internalError and other statuses
            throw new OcspException(ErrorCode.UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS);
        }
    }

    /**
     * Sprawdza czy wartość pola nonce z odpowiedzi OCSP jest zgodna z tą z
     * żądania.
     *
     * @param basicOCSPResponse
     * @param ocspRequest
     *
     * @throws pl.pelritec.procertum.ocsp.OcspException
     *
     */
    private void checkNonce(BasicOCSPResponse basicOCSPResponse, OCSPRequest ocspRequest)
            throws OcspException {
        if (null == ocspRequest) {
            throw new IllegalArgumentException("request is null");
        }
        if (null == basicOCSPResponse) {
            throw new IllegalArgumentException("basicOCSPResponse is null");
        }

        // next, check the nonce:
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie pola nonce");
        }
        byte[] requestNonce = null, responseNonce = null;

        try {
            if (ocspRequest.getNonce() != null) {
                // For library versions before 3.16, the code treats getNonce output as an encoded
                // OCTET STRING and unwraps it, so that it compares the raw nonce bytes with the
                // response nonce.
                if (IAIK.version >= 3.16) {
                    requestNonce = ocspRequest.getNonce();
                } else {
                    requestNonce = ((OCTET_STRING) new ASN1(ocspRequest.getNonce()).toASN1Object()).getWholeValue();
                }

                responseNonce = basicOCSPResponse.getNonce();
            }
        } catch (Exception e) {
            throw new OcspException(e, ErrorCode.UNI_OCSP_RESPONSE_CANNOT_READ_NONCE);
        }

        // Without a request nonce the comparison is skipped. If the request had a nonce and the
        // response has none, responseNonce stays null and the mismatch error is thrown.
        if (requestNonce != null) {
            // check if both extension values are identical:
            if (!Arrays.equals(requestNonce, responseNonce)) {
                throw new OcspException(ErrorCode.UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
            }
        }
    }

    /**
     * Weryfikuje status certyfikatu z odpowiedzi OCSP typu BasicOCSPResponse.
     *
     * @param basicOCSPResponse - odpowiedź typu BasicOCSPResponse
     * @param ocspRequest - żądanie OCSP, do którego przyszła odpowiedź (może być null)
     * @param cert - certyfikat, dla którego sprawdzany był status
     * @param checkTime - data, dla której certyfikat ma być ważny de facto
     * @param validator - walidator podpisującego odpowiedź OCSP
     * @param checkTime2 - data, po której musi zostać utworzona odpowiedź OCSP
     *
     * @return obiekt reprezentujący informację o statusie certyfikatu zwrócony
     * przez OCSP
     *
     *
     * @throws java.security.NoSuchAlgorithmException
     * @throws CertificateEncodingException
     * @throws CodedException
     */
    private OcspStatus evaluateBasicResponse(BasicOCSPResponse basicOCSPResponse,
            OCSPRequest ocspRequest, iaik.x509.X509Certificate cert, Date checkTime,
            ValidatorBase validator, Date checkTime2)
            throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
        // Stored responses are evaluated with a null request, so no nonce check happens on that
        // path.
        if (null != ocspRequest) { // if request used check nonce
            checkNonce(basicOCSPResponse, ocspRequest);
        }

        //
        // Verify the signature on OCSP Response
        //

        // First check if cert exists.
        if (basicOCSPResponse.containsCertificates()) {
            iaik.x509.X509Certificate cer = null;
            try {
                cer = basicOCSPResponse.verify();
                if (log.isDebugEnabled()) {
                    log.debug("Znaleziono certyfikat podpisuj\u0105cego odpowied\u017a OCSP w odpowiedzi: " + CertificateStrings.getSubjectAndSerialNumberString(cer));
                }

            } catch (SignatureException ex) {
                throw new OcspException(ex, ErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            } catch (InvalidKeyException ex) {
                throw new OcspException(ex, ErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            } catch (OCSPException ex) {
                throw new OcspException(ex, ErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            }

            // Signer path and trust are checked before the status is read, so an untrusted
            // response never yields a status.
            validator.verifySignerPath(cer, cert);
            iaik.x509.X509Certificate issuerCert = null;
            // bez żądania SingleResponse jest wyszukiwana po certyfikacie i jego wystawcy
            if (null == ocspRequest) {
                issuerCert = validator.findIssuerCertificate(cert);
                if (null == issuerCert) {
                    throw new OcspException(ErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
            SingleResponse singleResponse = null;

            //
            // retrieve single response
            //
            try {
                singleResponse = findSingleResponse(basicOCSPResponse, ocspRequest,
                        cert, issuerCert);
            } catch (OCSPException ex) {
                log.warn("B\u0142\u0105d podczas odczytywania odpowiedzi OCSP dla certyfikatu (cert: "
                        + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", ex);
            } finally {
                if (null == singleResponse) {
                    log.debug("Nie odczytano statusu OCSP dla certyfikatu (cert: "
                            + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
                    throw new OcspException(ErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT, CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
                // w przeciwnym wypadku jesteśmy pewni, że singleResponse nie jest nullem i jest rzeczywistym statusem z OCSP dla podanego certyfikatu
            }

            CertStatus certStatus = singleResponse.getCertStatus();
            // A null checkTime means the status is judged at the current time.
            Date verificationTime = checkTime;
            if (null == checkTime) {
                verificationTime = new Date();
            }
            // The time checks run before the status is read. A stale, future-dated or
            // out-of-window response fails even when it reports revoked, so no status is returned
            // from a response that fails these checks.
            checkResponseTimes(cert, verificationTime, checkTime2,
                    basicOCSPResponse.getProducedAt(), singleResponse.getThisUpdate(),
                    singleResponse.getNextUpdate());

            if (certStatus.getCertStatus() == CertStatus.good) {
                log.info("Weryfikowany certyfikat jest wa\u017cny (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
                return OcspStatus.GOOD;
            } else if (certStatus.getCertStatus() == CertStatus.revoked) {
                // A revocation dated after the verification time means the certificate was still
                // good at that time, so GOOD is returned. before() and after() are strict, so a
                // revocation time equal to verificationTime yields REVOKED.
                if (certStatus.getRevokedInfo().getRevocationTime().after(verificationTime)) {
                    log.info("Sprawdzany certyfikat jest odwo\u0142any po dacie na kt\u00f3r\u0105 jest sprawdzany");
                    return OcspStatus.GOOD;
                }
                return OcspStatus.REVOKED;
            }

            return OcspStatus.UNKNOWN;
        } else {
            log.error("Odpowied\u017a serwera nie zawiera certyfikatu podpisuj\u0105cego \u017c\u0105danie (serwera OCSP). Biblioteka nie obs\u0142uguje takich odpowiedzi");
            throw new OcspException(ErrorCode.UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE);
        }
    }

    /**
     * Sprawdza czasy podane w odpowiedzi OCSP: producedAt musi być późniejsze
     * niż checkTime2 (jeżeli podano) i mieścić się w okresie ważności
     * certyfikatu, thisUpdate nie może być zbyt odległe od checkTime ani
     * późniejsze niż czas lokalny, a checkTime nie może przekraczać nextUpdate.
     *
     * @param cert - certyfikat, dla którego sprawdzany był status
     * @param checkTime - czas, na który sprawdzany jest status
     * @param checkTime2 - czas, po którym musi zostać utworzona odpowiedź
     * @param producedAt - czas utworzenia odpowiedzi
     * @param thisUpdate - czas aktualizacji
     * @param nextUpdate - czas oznaczający koniec ważności informacji o
     * statusie
     *
     * @throws pl.pelritec.procertum.ocsp.OcspException
     *
     */
    private void checkResponseTimes(iaik.x509.X509Certificate cert, Date checkTime,
            Date checkTime2, Date producedAt, Date thisUpdate, Date nextUpdate)
            throws OcspException {
        Date currentTime = new Date();

        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        if (null == checkTime) {
            checkTime = currentTime;
        }

        // producedAt must be strictly after checkTime2. A response produced exactly at checkTime2
        // is rejected. A null checkTime2 skips this rule.
        if (null != checkTime2 && false == producedAt.after(checkTime2)) {
            throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD,
                    producedAt.toString(), checkTime2.toString(), CertificateStrings.getSubjectAndSerialNumberString(cert));
        }

        try {
            // The checked certificate must be within its validity period at producedAt, not at
            // checkTime. A response produced before notBefore or after notAfter is refused
            // whatever status it reports.
            cert.checkValidity(producedAt);
            if (log.isDebugEnabled()) {
                log.debug("Odpowied\u017a OCSP zosta\u0142a utworzona (producedAt) w czasie wa\u017cno\u015bci certyfikatu");
            }
        } catch (CertificateExpiredException ex) {
            throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, CertificateStrings.getSubjectAndSerialNumberString(cert));
        } catch (CertificateNotYetValidException ex) {
            throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, CertificateStrings.getSubjectAndSerialNumberString(cert));
        }

        // check if thisUpdate is recent enough:
        Calendar c = Calendar.getInstance();
        c.setTime(thisUpdate);
        // The thisUpdate window is the validity allowance plus the clock tolerance. With both
        // defaults at 60000 ms, a thisUpdate of 12:00:00 is accepted for a checkTime up to
        // 12:02:00 inclusive. 12:02:00.001 is rejected.
        c.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
        if (checkTime.after(c.getTime())) {
            if (log.isDebugEnabled()) {
                log.debug("Przeterminowana odpowied\u017a OCSP (czas z thisUpdate zbyt odleg\u0142y)");
            }
            throw new OcspException(ErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, thisUpdate.toString(), checkTime.toString());
        }

        if (nextUpdate != null && checkTime.after(nextUpdate)) {
            if (log.isDebugEnabled()) {
                log.debug("Przeterminowana odpowied\u017a OCSP (czas z nextUpdate min\u0105\u0142)");
            }
            throw new OcspException(ErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, nextUpdate.toString(), checkTime.toString());
        }

        // check that thisUpdate is not in the future (beyond the allowed clock difference):
        Calendar now = Calendar.getInstance();
        now.setTime(currentTime);
        // thisUpdate may lie ahead of the local clock by at most clockDiffLimitMillis. With the
        // 60000 ms default, a local time of 12:00:00 accepts a thisUpdate up to 12:01:00. The
        // comparison uses the real current time, not checkTime.
        now.add(Calendar.MILLISECOND, clockDiffLimitMillis);
        if (thisUpdate != null && now.getTime().before(thisUpdate)) {
            if (log.isDebugEnabled()) {
                log.debug("Czas na jaki podano status w odpowiedzi OCSP jest p\u00f3\u017aniejszy ni\u017c czas lokalny ");
            }
            throw new OcspException(ErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, thisUpdate.toString(), checkTime.toString());
        }
    }

    /**
     * Przeszukuje BasicOCSPResponse i znajduje SingleResponse dotyczącą
     * podanego certyfikatu.
     *
     * @param basicOCSPResponse - odpowiedź BasicOCSPResponse
     * @param ocspRequest - żądanie OCSP; jeżeli null, to cert i cerIssuer
     * muszą być podane
     * @param cert - certyfikat, dla którego szukana jest SingleResponse
     * @param cerIssuer - wystawca certyfikatu cert
     *
     * @return SingleResponse odnosząca się do certyfikatu cert lub null, jeżeli
     * nie znaleziono
     * @throws iaik.x509.ocsp.OCSPException
     */
    private SingleResponse findSingleResponse(BasicOCSPResponse basicOCSPResponse,
            OCSPRequest ocspRequest, iaik.x509.X509Certificate cert,
            iaik.x509.X509Certificate cerIssuer)
            throws OCSPException {
        if (null == basicOCSPResponse) {
            throw new IllegalArgumentException("basicOCSPResponse is null");
        }

        SingleResponse singleResponse = null;

        // ----------------------
        // first retrieve single response
        if (null != ocspRequest) {
            ReqCert reqCert = null;
            Request[] requests = ocspRequest.getRequestList();
            // An empty request list leaves reqCert null, which raises IllegalArgumentException.
            if (requests.length > 0) {
                reqCert = requests[0].getReqCert();
            }

            if (null == reqCert) {
                throw new IllegalArgumentException("request without ReqCert");
            }

            // The entry is matched by the CertID sent in the request.
            singleResponse = basicOCSPResponse.getSingleResponse(reqCert);
        } else if (null == cert || null == cerIssuer) {
            throw new IllegalArgumentException("If request is null, cert and issuerCert must not be null");
        } else {
            singleResponse = basicOCSPResponse.getSingleResponse(cert, cerIssuer, null);
        }

        return singleResponse;
    }

    @Override
    public OcspStatus getOCSPStatus(X509Certificate cert, Date validationDate, OutputStream outResponse)
            throws IOException, CertificateEncodingException, CodedException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        // Here too the validation date is the producedAt lower bound, and the status is judged at
        // the current time.
        return checkStatus(new iaik.x509.X509Certificate(cert.getEncoded()), null, outResponse, null, validationDate, new DefaultValidator(validationDate));
    }

    @Override
    public OcspStatus getOCSPStatus(X509Certificate cert, Date checkTime, Date checkTime2,
            OutputStream outResponse) throws IOException, CertificateEncodingException, CodedException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        // checkTime is the moment for which status is judged. checkTime2 is both the producedAt
        // lower bound and the validator's end date.
        return checkStatus(new iaik.x509.X509Certificate(cert.getEncoded()), null, outResponse, checkTime, checkTime2, new DefaultValidator(checkTime2));
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class SignerPathValidator extends ValidatorBase {

        /**
         * The output data is mandatory, because verifySignerPath passes its certificate, CRL and
         * OCSP lists to the path verifier.
         */
        public SignerPathValidator(ValidationConstraints valConstraints, ValidationData outValData) {
            super(valConstraints, outValData);

            if (null == outValData) {
                throw new IllegalArgumentException("outValidationData is null");
            }
        }

        /**
         * Sprawdza ścieżkę certyfikacji certyfikatu podpisującego odpowiedź OCSP
         * oraz to, czy podpisujący jest zaufany względem certyfikatu weryfikowanego.
         *
         * @param ocspSignerCert - certyfikat podpisujący odpowiedź OCSP
         * @param verifiedCert - certyfikat weryfikowany
         * @throws CertificateEncodingException
         * @throws pl.pelritec.procertum.ocsp.OcspException
         *
         */
        @Override
        void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
                throws CertificateEncodingException, OcspException {

            log.debug("Sprawdzanie \u015bcie\u017cki certyfikacji dla certyfikatu podpisuj\u0105cego OCSP: "
                    + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));
            iaik.x509.X509Certificate ocspSignerCertStart = ocspSignerCert;
            CertPathVerifier certPathVerifier = CertPathVerifierFactory.getInstance();

            try {
                // If OCSP signer cert is the same as verified cert, treat its issuer as start of OCSP signer path build
                if (ocspSignerCert.equals(verifiedCert)
                        && false == ocspSignerCert.getIssuerX500Principal().equals(ocspSignerCert.getSubjectX500Principal())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Certyfikat podpisuj\u0105cego OCSP jest certyfikatem weryfikowanym na tym OCSP. Weryfikacj\u0119 \u015bcie\u017cki kontynuujemy od jego wystawcy");
                    }
                    ocspSignerCertStart = findIssuerCertificate(ocspSignerCert);
                }
                certPathVerifier.verifyCertificationPathExt(ocspSignerCertStart,
                        validationConstraints.endCertRevocationPolicy, validationConstraints.caRevocationPolicy,
                        null, validationConstraints.validationEnd,
                        this.validationData.certificates, this.validationData.crls,
                        this.validationData.ocspResponses);
            } catch (Exception ex) {
                log.error("B\u0142\u0105d w weryfikacji \u015bcie\u017cki certyfikatu podpisuj\u0105cego OCSP", ex);
                throw new OcspException(ex, ErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));
            }

            // The trust comparison always uses the path of the signer certificate itself, even
            // when path verification above started from its issuer.
            CertificationPath path = buildCertificationPath(ocspSignerCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla certyfikatu: " + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));

            CertificationPath path2 = buildCertificationPath(verifiedCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla certyfikatu: " + CertificateStrings.getSubjectAndSerialNumberString(verifiedCert));

            if (false == isOcspSignerTrusted(path, path2)) {
                String ocspSignerCertStr = CertificateStrings.getSubjectAndSerialNumberString(path.getTargetCertificate());
                String verifiedCertStr = CertificateStrings.getSubjectAndSerialNumberString(path2.getTargetCertificate());
                log.error("Certyfikat podpisuj\u0105cego odpowied\u017a OCSP nie jest zaufany (cert ocsp: " + ocspSignerCertStr + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new OcspException(ErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSignerCertStr, verifiedCertStr);
            }
        }

        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            X509Certificate retval = null;
            iaik.x509.X509Certificate issuerCert = null;
            try {
                retval = CertificateStoreFactory.getInstance().getIssuerCertificate(cert);
                issuerCert = new iaik.x509.X509Certificate(retval.getEncoded());
            } catch (CertificateEncodingException cee) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", cee);
                }
            } catch (CertificateException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            } catch (CertificateStoreException cste) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", cste);
                }
            } catch (CodedException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            }
            return issuerCert;
        }

        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateEncodingException, OcspException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }

            CertificateStore store = CertificateStoreFactory.getInstance();
            CertificationPath certPath = null;
            try {
                certPath = store.getCertificationPath(cert);
                CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certPath.getPath());
            } catch (CodedException ex) {
                log.error("Nie mo\u017cna zbudowa\u0107 \u015bcie\u017cki dla certyfikatu {}",
                        CertificateStrings.getSubjectAndSerialNumberString(cert), ex);
                throw new OcspException(ex, ErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }

            return certPath;
        }
    }

    private static class CompleteDataValidator extends ValidatorBase {

        ValidationData completeValData;

        public CompleteDataValidator(ValidationConstraints valConstraints, ValidationData completeValData) {
            // This validator holds its data in completeValData, so the base class validationData
            // stays null. Only the supplied lists are searched for issuers and paths.
            super(valConstraints, null);
            if (null == completeValData) {
                throw new IllegalArgumentException("completeValData is null");
            }

            this.completeValData = completeValData;
        }

        /**
         * Sprawdza ścieżkę certyfikacji certyfikatu podpisującego odpowiedź OCSP
         * na przekazanych danych oraz to, czy podpisujący jest zaufany względem
         * certyfikatu weryfikowanego.
         *
         * @param ocspSignerCert - certyfikat podpisujący odpowiedź OCSP
         * @param verifiedCert - certyfikat weryfikowany
         * @throws CertificateEncodingException
         * @throws pl.pelritec.procertum.ocsp.OcspException
         *
         */
        @Override
        void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
                throws CertificateEncodingException, OcspException {

            log.debug("Sprawdzanie \u015bcie\u017cki certyfikacji dla certyfikatu podpisuj\u0105cego OCSP: "
                    + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));
            CertPathVerifier certPathVerifier = CertPathVerifierFactory.getInstance();

            try {
                // If the signer equals the verified certificate and is self-issued, no path
                // verification runs in this branch. The path building and trust check below still
                // apply. Revocation is never checked for the signer path here, whatever the
                // constraints say.
                if (ocspSignerCert.equals(verifiedCert)) {
                    if (false == ocspSignerCert.getIssuerX500Principal().equals(ocspSignerCert.getSubjectX500Principal())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Certyfikat podpisuj\u0105cego OCSP jest certyfikatem weryfikowanym na tym OCSP. Weryfikacj\u0119 \u015bcie\u017cki kontynuujemy od jego wystawcy");
                        }
                        // validationStart is passed for two date parameters, and validationEnd for
                        // a third. The signer path is checked only against the certificates, CRLs
                        // and OCSP responses supplied by the caller, not against the store.
                        certPathVerifier.verifyCertificationPathOnGivenData(findIssuerCertificate(ocspSignerCert),
                                RevocationCheckMode.noCheck, RevocationCheckMode.noCheck,
                                validationConstraints.validationStart, validationConstraints.validationStart, validationConstraints.validationEnd,
                                this.completeValData.certificates,
                                this.completeValData.crls,
                                this.completeValData.ocspResponses);
                    }
                } else {
                    certPathVerifier.verifyCertificationPathOnGivenData(ocspSignerCert,
                            RevocationCheckMode.noCheck, RevocationCheckMode.noCheck,
                            validationConstraints.validationStart, validationConstraints.validationStart, validationConstraints.validationEnd,
                            this.completeValData.certificates,
                            this.completeValData.crls,
                            this.completeValData.ocspResponses);
                }
            } catch (Exception ex) {
                log.error("B\u0142\u0105d w weryfikacji \u015bcie\u017cki certyfikatu podpisuj\u0105cego OCSP", ex);
                throw new OcspException(ex, ErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));
            }

            CertificationPath path = buildCertificationPath(ocspSignerCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla certyfikatu: " + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));

            CertificationPath path2 = buildCertificationPath(verifiedCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla certyfikatu: " + CertificateStrings.getSubjectAndSerialNumberString(verifiedCert));

            if (false == isOcspSignerTrusted(path, path2)) {
                String ocspSignerCertStr = CertificateStrings.getSubjectAndSerialNumberString(path.getTargetCertificate());
                String verifiedCertStr = CertificateStrings.getSubjectAndSerialNumberString(path2.getTargetCertificate());
                log.error("Certyfikat podpisuj\u0105cego odpowied\u017a OCSP nie jest zaufany (cert ocsp: " + ocspSignerCertStr + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new OcspException(ErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSignerCertStr, verifiedCertStr);
            }
        }

        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            CertificateStore store = CertificateStoreFactory.getInstance();
            X509Certificate retval = null;
            iaik.x509.X509Certificate issuerCert = null;
            try {
                retval = store.getIssuerCertificate(this.completeValData.certificates, cert);
                // The issuer is looked up only in the supplied certificate list. Errors are logged
                // at debug level and give null.
                issuerCert = new iaik.x509.X509Certificate(retval.getEncoded());
            } catch (CertificateStoreException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (CodedException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            } catch (CertificateEncodingException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            } catch (CertificateException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            }
            return issuerCert;
        }

        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateEncodingException, OcspException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }

            CertificateStore store = CertificateStoreFactory.getInstance();
            CertificationPath certPath = null;
            try {
                certPath = store.getCertificationPath(this.completeValData.certificates, cert);
                CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certPath.getPath());
            } catch (CodedException ce) {
                log.error("Nie mo\u017cna zbudowa\u0107 \u015bcie\u017cki dla certyfikatu {}", CertificateStrings.getSubjectAndSerialNumberString(cert), ce);
                throw new OcspException(ErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }

            return certPath;
        }
    }

    private static class DefaultValidator extends ValidatorBase {

        public DefaultValidator(ValidationConstraints validationConstraints, ValidationData outValData) {
            super(validationConstraints, outValData);
            if (null == validationConstraints) {
                throw new IllegalArgumentException("validationConstraints is null");
            }
        }

        public DefaultValidator(Date validationDate) {
            // Default constraints: no revocation checking for end or CA certificates, no start
            // date, and the validation date as the end.
            super(new ValidationConstraints(endCertRevReq,
                            caRevReq, null, validationDate),
                    null);
        }

        /**
         * Sprawdza ważność certyfikatu podpisującego odpowiedź OCSP, buduje
         * ścieżki certyfikacji i sprawdza, czy podpisujący jest zaufany względem
         * certyfikatu weryfikowanego.
         *
         * @param ocspSignerCert - certyfikat podpisujący odpowiedź OCSP
         * @param verifiedCert - certyfikat weryfikowany
         * @throws CertificateEncodingException
         * @throws CodedException
         *
         */
        @Override
        void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
                throws CertificateEncodingException, CodedException {
            // Verify certificate validity
            try {
                // The signer's validity is checked against the current time, not the validation
                // date. An OCSP certificate that has since expired fails even for a past
                // validation date.
                ocspSignerCert.checkValidity();
            } catch (CertificateNotYetValidException ex) {
                String ocspSignerCertStr = CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert);
                if (log.isDebugEnabled()) {
                    log.debug("Certyfikat serwera OCSP nie jest jeszcze wa\u017cny (cert: " + ocspSignerCertStr + ")");
                }
                throw new CodedException(ErrorCode.CERTIFICATE_NOT_YET_VALID, ocspSignerCertStr);
            } catch (CertificateExpiredException ex) {
                String ocspSignerCertStr = CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert);
                if (log.isDebugEnabled()) {
                    log.debug("Certyfikat serwera OCSP jest przeterminowany (cert: " + ocspSignerCertStr + ")");
                }
                throw new CodedException(ErrorCode.CERTIFICATE_EXPIRED, ocspSignerCertStr);
            }

            // Verify certificate path
            log.debug("Sprawdzanie \u015bcie\u017cki certyfikacji dla certyfikatu podpisuj\u0105cego OCSP: "
                    + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));
            CertificationPath path = null;
            path = buildCertificationPath(ocspSignerCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla certyfikatu podpisuj\u0105cego OCSP: "
                    + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert));

            CertificationPath path2 = buildCertificationPath(verifiedCert);
            log.debug("Poprawnie zbudowano pe\u0142n\u0105 \u015bcie\u017ck\u0119 certyfikacji dla weryfikowanego certyfikatu: "
                    + CertificateStrings.getSubjectAndSerialNumberString(verifiedCert));

            if (false == isOcspSignerTrusted(path, path2)) {
                String ocspSignerCertStr = CertificateStrings.getSubjectAndSerialNumberString(path.getTargetCertificate());
                String verifiedCertStr = CertificateStrings.getSubjectAndSerialNumberString(path2.getTargetCertificate());
                log.error("Certyfikat podpisuj\u0105cego odpowied\u017a OCSP nie jest zaufany (cert ocsp: " + ocspSignerCertStr + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new OcspException(ErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSignerCertStr, verifiedCertStr);
            }
        }

        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            X509Certificate retval = null;
            iaik.x509.X509Certificate issuerCert = null;
            try {
                retval = CertificateStoreFactory.getInstance().getIssuerCertificate(cert);
                // Store and encoding errors are logged at debug level and give null. Callers must
                // check for null.
                issuerCert = new iaik.x509.X509Certificate(retval.getEncoded());
            } catch (CertificateEncodingException cee) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", cee);
                }
            } catch (CertificateException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            } catch (CertificateStoreException cste) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", cste);
                }
            } catch (CodedException ce) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ce);
                }
            }
            return issuerCert;
        }

        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateEncodingException, OcspException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }

            CertificateStore store = CertificateStoreFactory.getInstance();
            CertificationPath certPath = null;
            try {
                certPath = store.getCertificationPath(cert);
                CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certPath.getPath());
            } catch (CodedException ce) {
                log.error("Nie mo\u017cna zbudowa\u0107 \u015bcie\u017cki dla certyfikatu {}",
                        CertificateStrings.getSubjectAndSerialNumberString(cert), ce);
                throw new OcspException(ce, ErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }

            return certPath;
        }
    }

    private static abstract class ValidatorBase {

        protected ValidationData validationData;
        protected ValidationConstraints validationConstraints;

        public ValidatorBase(ValidationConstraints valConstraints, ValidationData validationData) {
            this.validationConstraints = valConstraints;
            this.validationData = validationData;
        }

        abstract iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert);

        abstract CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateEncodingException, OcspException;

        abstract void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
                throws CertificateEncodingException, CodedException;

        /**
         * Both paths must be complete, because only complete paths carry a root certificate.
         * Incomplete or null paths raise IllegalArgumentException instead of returning false.
         */
        protected boolean haveSameRootCertificate(CertificationPath certPath1, CertificationPath certPath2) {
            // check null parameters
            if (null == certPath1 || null == certPath2) {
                throw new IllegalArgumentException("cerPath1 or certPath2 is null");
            }

            // check if paths are complete
            if (false == certPath1.isComplete() || false == certPath2.isComplete()) {
                throw new IllegalArgumentException("certPath1 or certPath2 is not complete");
            }

            X509Certificate root1 = certPath1.getRootCertificate();
            X509Certificate root2 = certPath2.getRootCertificate();

            return root1.equals(root2);
        }

        protected static X509Certificate getIssuerOfTarget(CertificationPath certPath) {
            if (certPath == null) {
                throw new IllegalArgumentException("'certPath' can't be null");
            }
            if (!certPath.isComplete()) {
                throw new IllegalArgumentException("'certPath' can't be incomplete");
            }

            X509Certificate targetCertIssuerCertificate = null;
            Vector path = certPath.getPath();

            // path and certPath are complete paths. They have at least one certificate
            if (path.size() > 1) {
                targetCertIssuerCertificate = (X509Certificate) path.get(1);
            } else {
                targetCertIssuerCertificate = (X509Certificate) path.get(0);
            }

            return targetCertIssuerCertificate;
        }

        protected boolean isSignedByVerifiedIssuer(X509Certificate ocspSignerCert, CertificationPath verifiedCertPath) {
            if (ocspSignerCert == null) {
                throw new IllegalArgumentException("'ocspSignerCert' can't be null");
            }
            if (verifiedCertPath == null) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be null");
            }

            log.debug("Sprawdzanie czy odp. OCSP jest podpisana przez wystawc\u0119 certyfikatu weryfikowanego "
                    + "(ocspSignerCert: " + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert)
                    + "; verifiedCert: " + CertificateStrings.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            // The signer must be exactly the certificate that issued the verified certificate.
            // Comparison is by equals on the certificate objects.
            boolean result = ocspSignerCert.equals(getIssuerOfTarget(verifiedCertPath));
            if (log.isDebugEnabled()) {
                if (result == true) {
                    log.debug("Odp. OCSP podpisana przez wystawc\u0119 certyfikatu weryfikowanego");
                } else {
                    log.debug("Odp. OCSP nie jest podpisana przez wystawc\u0119 certyfikatu weryfikowanego");
                }
            }
            return result;
        }

        protected boolean haveSameIssuers(CertificationPath certPath1, CertificationPath certPath2) {
            // Both paths must be complete. getIssuerOfTarget rejects null or incomplete paths.
            X509Certificate targetCertIssuer1 = getIssuerOfTarget(certPath1);
            X509Certificate targetCertIssuer2 = getIssuerOfTarget(certPath2);

            boolean result = targetCertIssuer1.equals(targetCertIssuer2);
            if (result == true) {
                log.debug("Certyfikaty ko\u0144cowe maj\u0105 tych samych wystawc\u00f3w");
            } else {
                log.debug("Certyfikaty ko\u0144cowe maj\u0105 r\u00f3\u017cnych wystawc\u00f3w");
            }

            return result;
        }

        protected boolean isOcspSignerTrusted(CertificationPath ocspSignerPath, CertificationPath verifiedCertPath)
                throws CertificateEncodingException, OcspException {
            log.debug("Sprawdzanie czy certyfikat podpisuj\u0105cego OCSP jest zaufany");
            boolean result = false;
            iaik.x509.X509Certificate ocspSignerCert = CertificateConverter.convert(ocspSignerPath.getTargetCertificate());
            // The trust rules depend on whether the signer certificate is authorized for OCSP
            // according to CertificateValidator.isOCSP. An authorized signer is trusted if its
            // issuer equals the verified certificate's issuer. Failing that, it is trusted if
            // trustIfRootEquals is set and both paths share a root. As a last resort, it is
            // trusted if it is listed as a configured responder. A signer without OCSP
            // authorization is trusted only if it is itself the verified certificate's issuer.
            if (CertificateValidator.isOCSP(ocspSignerCert)) { // certificate authorized for OCSP: first compare issuers of both paths
                result = haveSameIssuers(ocspSignerPath, verifiedCertPath);

                if (false == result) {
                    // check if trust by common root certificate is enabled
                    String trustByRoot = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.ocsp.trustIfRootEquals", "false");
                    boolean trustByRootBoolean = BooleanUtils.toBoolean(trustByRoot);
                    if (trustByRootBoolean) {
                        result = haveSameRootCertificate(ocspSignerPath, verifiedCertPath);
                    }
                }

                if (false == result) {
                    result = isConfiguredTrustedResponder(ocspSignerCert, verifiedCertPath);
                }

            } else { // other case than CertificateValidator.isOCSP(ocspSignerCert)
                result = isSignedByVerifiedIssuer(ocspSignerCert, verifiedCertPath);
            }
            if (result) {
                log.debug("Certyfikat podpisuj\u0105cego OCSP jest zaufany");
            } else {
                log.debug("Certyfikat podpisuj\u0105cego OCSP nie jest zaufany");
            }
            return result;
        }

        protected boolean isConfiguredTrustedResponder(
                iaik.x509.X509Certificate ocspSignerCert,
                CertificationPath verifiedCertPath) throws OcspException {

            if (log.isDebugEnabled()) {
                log.debug("Sprawdzanie czy podpisujacy OCSP jest skonfigurowany jako zaufany");
            }
            boolean result = false;

            if (ocspSignerCert == null) {
                // Null arguments raise NullPointerException here. A null, empty or incomplete path
                // raises IllegalArgumentException. getIssuerOfTarget below needs a complete,
                // non-empty path.
                throw new NullPointerException("'ocspSignerCert' can't be null");
            }
            if (verifiedCertPath == null) {
                throw new NullPointerException("'verifiedCertPath' can't be null");
            }
            if (verifiedCertPath.getPath() == null) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            }
            if (verifiedCertPath.getPath().isEmpty()) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            }
            if (!verifiedCertPath.isComplete()) {
                throw new IllegalArgumentException("'verifiedCertPath' must be complete");
            }
            try {
                // The property key comes from the fingerprint of the verified certificate's
                // issuer. Responders are therefore configured per issuing CA, and the value is
                // read as a list of SHA-1 fingerprints.
                String propertyName = CertificatePropertyKeys.getPropertyKeyForCertByFingerPrint(
                        "pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy",
                        CertificateConverter.convert(getIssuerOfTarget(verifiedCertPath)));
                String ocspSignerFingerprintsStr = ConfigManager.getInstance().getProperty(propertyName, "");
                if (log.isDebugEnabled()) {
                    log.debug("Odczytano property " + propertyName + " = " + ocspSignerFingerprintsStr);

                }
                if (StringUtils.isNotBlank(ocspSignerFingerprintsStr)) {
                    try {
                        for (Object fingerPrint : CertificatePropertyKeys.parseSha1(ocspSignerFingerprintsStr)) {
                            // A listed fingerprint is not enough on its own. The signer
                            // certificate must also be found in the certificate store. Both
                            // conditions must hold for the same entry, and the first matching
                            // entry ends the search.
                            if (Arrays.equals((byte[]) fingerPrint, ocspSignerCert.getFingerprintSHA())
                                    && CertificateStoreFactory.getInstance().findCertificate(ocspSignerCert)) // cert is trusted only if it is added to cert store
                            {
                                result = true;
                                break;
                            }
                        }
                    } catch (ProcertumUtilException ex) {
                        log.error("B\u0142\u0105d podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
                        throw new OcspException(ex, ErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propertyName);
                    } catch (CodedException ex) {
                        log.error("B\u0142\u0105d podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
                        throw new OcspException(ex, ErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propertyName);
                    }
                }
            } catch (CertificateException ex) {
                throw new OcspException(ex);
            }

            if (result) {
                log.debug("Certyfikat podpisuj\u0105cego OCSP jest skonfigurowany jako zaufany "
                        + "(podpisuj\u0105cy OCSP: " + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert)
                        + "; cert weryfikowany: " + CertificateStrings.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            } else {
                log.debug("Certyfikat podpisuj\u0105cego OCSP NIE jest skonfigurowany jako zaufany "
                        + "(podpisuj\u0105cy OCSP: " + CertificateStrings.getSubjectAndSerialNumberString(ocspSignerCert)
                        + "; cert weryfikowany: " + CertificateStrings.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
            }
            return result;
        }
    }

    private static class TimeChecker {

        /**
         * checkAllTimes runs the same checks as checkResponseTimes, except for the
         * producedAt-after-checkTime2 rule, which is the separate checkProducedAtCaution method.
         */
        public void checkAllTimes(iaik.x509.X509Certificate cert, Date checkTime, Date checkTime2,
                Date producedAt, Date thisUpdate, Date nextUpdate) throws OcspException {

            Date currentTime = new Date();

            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }

            if (null == checkTime) {
                checkTime = currentTime;
            }

            checkProducedAtValidity(cert, producedAt);
            checkThisUpdateRecent(thisUpdate, checkTime);
            checkNextUpdate(nextUpdate, checkTime);
            checkThisUpdateNotFuture(thisUpdate, currentTime, checkTime);
        }

        protected void checkProducedAtCaution(Date checkTime2, Date producedAt, X509Certificate cert)
                throws OcspException {
            if (null != checkTime2) {
                if (false == producedAt.after(checkTime2)) {
                    throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD,
                            producedAt.toString(), checkTime2.toString(), CertificateStrings.getSubjectAndSerialNumberString(cert));
                }
            }
        }

        protected void checkProducedAtValidity(iaik.x509.X509Certificate cert, Date producedAt)
                throws OcspException {
            try {
                cert.checkValidity(producedAt);
                if (log.isDebugEnabled()) {
                    log.debug("Odpowied\u017a OCSP zosta\u0142a utworzona (producedAt) w czasie wa\u017cno\u015bci certyfikatu");
                }

            } catch (CertificateExpiredException ex) {
                throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, CertificateStrings.getSubjectAndSerialNumberString(cert));
            } catch (CertificateNotYetValidException ex) {
                throw new OcspException(ErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, CertificateStrings.getSubjectAndSerialNumberString(cert));
            }
        }

        protected void checkThisUpdateRecent(Date thisUpdate, Date checkTime)
                throws OcspException {
            // check if thisUpdate is recent enough:
            Calendar c = Calendar.getInstance();
            c.setTime(thisUpdate);
            c.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
            if (checkTime.after(c.getTime())) {
                if (log.isDebugEnabled()) {
                    log.debug("Przeterminowana odpowied\u017a OCSP (czas z thisUpdate zbyt odleg\u0142y)");
                }
                throw new OcspException(ErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, thisUpdate.toString(), checkTime.toString());
            }
        }

        protected void checkNextUpdate(Date nextUpdate, Date checkTime)
                throws OcspException {
            if (nextUpdate != null && checkTime.after(nextUpdate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Przeterminowana odpowied\u017a OCSP (czas z nextUpdate min\u0105\u0142)");
                }
                throw new OcspException(ErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, nextUpdate.toString(), checkTime.toString());
            }
        }

        protected void checkThisUpdateNotFuture(Date thisUpdate, Date currentTime, Date checkTime)
                throws OcspException {
            // check that thisUpdate is not in the future (beyond the allowed clock difference):
            Calendar c = Calendar.getInstance();
            c.setTime(currentTime);
            c.add(Calendar.MILLISECOND, clockDiffLimitMillis);
            if (thisUpdate != null && c.getTime().before(thisUpdate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Czas na jaki podano status w odpowiedzi OCSP jest p\u00f3\u017aniejszy ni\u017c "
                            + "czas lokalny ");
                }
                throw new OcspException(ErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, thisUpdate.toString(), checkTime.toString());
            }
        }
    }

    private static class ValidationConstraints {

        public final RevocationCheckMode endCertRevocationPolicy;
        public final RevocationCheckMode caRevocationPolicy;
        public final Date validationStart;
        public final Date validationEnd;

        public ValidationConstraints(RevocationCheckMode endCertRevocationPolicy, RevocationCheckMode caRevocationPolicy, Date validationStart, Date validationEnd) {
            // Both revocation policies are required. The dates may be null, and each validator
            // decides how to use them.
            if (null == endCertRevocationPolicy || null == caRevocationPolicy) {
                throw new IllegalArgumentException("endCertRevReq or caRevReq is null");
            }

            this.endCertRevocationPolicy = endCertRevocationPolicy;
            this.caRevocationPolicy = caRevocationPolicy;
            this.validationStart = validationStart;
            this.validationEnd = validationEnd;
        }
    }

    private static class ValidationData {

        /**
         * The three lists are parallel. Entry i of crls and of ocspResponses belongs to entry i of
         * certificates. Any insertion must add to all three at the same index.
         */
        public List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        public List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
        public List<Collection<byte[]>> ocspResponses = new ArrayList<Collection<byte[]>>();
    }

    /**
     * Weryfikuje status odwołania podanego certyfikatu na podstawie
     * przekazanych odpowiedzi OCSP (bez łączenia z serwerem). Odpowiedzi dla
     * certyfikatu są wyszukiwane w ocspVals pod indeksem certyfikatu w
     * certVals; pierwsza odpowiedź o statusie innym niż UNKNOWN rozstrzyga.
     *
     * @param cert - certyfikat, którego status jest weryfikowany
     * @param checkTime - data, dla której certyfikat ma być ważny de facto
     * @param checkTime2 - początek okresu walidacji
     * @param checkTimeL - koniec okresu walidacji; odpowiedź OCSP musi zostać
     * utworzona po tej dacie
     * @param endCertRevReq - ograniczenia odwołania dla certyfikatu końcowego
     * @param caRevReq - ograniczenia odwołania dla certyfikatów CA
     * @param certVals - certyfikaty
     * @param crlVals - listy CRL dla certyfikatów
     * @param ocspVals - odpowiedzi OCSP dla certyfikatów
     * @return wynik sprawdzenia statusu certyfikatu
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateEncodingException
     * @throws pl.pelritec.procertum.exception.CodedException
     */
    @Override
    public OcspStatus getOCSPStatusOnGivenData(X509Certificate cert, Date checkTime,
            Date checkTime2, Date checkTimeL,
            RevocationCheckMode endCertRevReq, RevocationCheckMode caRevReq,
            List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals)
            throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
        // checkTime2 becomes the start of the validation window and checkTimeL its end.
        ValidationConstraints valConstraints = new ValidationConstraints(endCertRevReq,
                caRevReq, checkTime2, checkTimeL);
        ValidationData valData = new ValidationData();
        valData.certificates = certVals;
        valData.crls = crlVals;
        valData.ocspResponses = ocspVals;
        CompleteDataValidator validator = new CompleteDataValidator(valConstraints,
                valData);
        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());

        OcspStatus result = null;
        Collection<byte[]> certOcspResp = findStoredOcspResponses(iaikCert, certVals, ocspVals);
        // A certificate with no stored responses, or an empty collection, raises
        // IllegalArgumentException rather than returning a status.
        if (null != certOcspResp && false == certOcspResp.isEmpty()) {
            // jeśli są, daj do sprawdzenia, jeśli nie, rzuć wyjątek
            for (byte[] ocspRespEncoded : certOcspResp) {
                BasicOCSPResponse basicOCSPResponse = null;
                try {
                    basicOCSPResponse = new BasicOCSPResponse(ocspRespEncoded);
                } catch (CodingException ex) {
                    log.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (BasicOCSPResponse)", ex);
                    // One undecodable stored response aborts the whole check. The remaining
                    // responses are not tried.
                    throw new OcspException(ErrorCode.CODING_ERROR, "BasicOCSPResponse");
                }

                try {
                    // bez żądania: nonce nie jest sprawdzany
                    OcspStatus ocspRespStatus = evaluateBasicResponse(basicOCSPResponse, null,
                            iaikCert, checkTime, validator, checkTimeL);
                    // An UNKNOWN status does not decide anything, so the next stored response is
                    // tried. If every response is UNKNOWN or not for this certificate, the loop
                    // ends with result still null, and this method returns null rather than
                    // throwing.
                    if (OcspStatus.UNKNOWN == ocspRespStatus) {
                        continue;
                    }
                    result = ocspRespStatus;
                    break;
                } catch (OcspException e) {
                    // Only a response that holds no entry for this certificate is skipped. Such a
                    // response ends as UNI_OCSP_RESPONSE_NOT_FOR_CERT. Any other OcspException,
                    // such as an untrusted signer, a stale thisUpdate or a nonce error, stops the
                    // whole check and is rethrown.
                    if (ErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT.equals(e.getErrorCode())) {
                        continue;
                    }
                    log.error("B\u0142\u0105d podczas sprawdzania statusu certyfikatu na przekazanych odpowiedziach OCSP (cert: "
                            + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
                    throw e;
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
            }
            throw new IllegalArgumentException("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
        }
        return result;
    }

    private Collection<byte[]> findStoredOcspResponses(iaik.x509.X509Certificate cert, List<X509Certificate> certificates, List<Collection<byte[]>> ocspResponses) {
        // The lookup uses equals on the list entries, and the index of the first equal entry
        // selects the responses. null means the certificate is not in the list.
        if (certificates.contains(cert)) {
            return ocspResponses.get(certificates.indexOf(cert));
        }
        return null;
    }

    @Override
    public OcspStatus getOCSPStatusExt(X509Certificate cert, Date checkTime, Date checkTime2,
            RevocationCheckMode endCertRevReq, RevocationCheckMode caRevReq,
            List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws IOException, CertificateEncodingException, CodedException {
        // The three lists must be all null or all non-null. When they are null, the check still
        // runs, but nothing is stored.
        if (null == certVals) {
            if (null != crlVals || null != ocspVals) {
                throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
            }
        } else if (null == crlVals || null == ocspVals) {
            throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
        }

        ValidationConstraints valConstraints = new ValidationConstraints(endCertRevReq,
                caRevReq, checkTime, checkTime2);
        ValidationData valData = new ValidationData();
        valData.certificates = certVals;
        valData.crls = crlVals;
        valData.ocspResponses = ocspVals;
        // OCSP check; the received response is then stored in the given lists
        SignerPathValidator sigValidator = new SignerPathValidator(valConstraints,
                valData);

        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());

        OutputStream outResponse = new ByteArrayOutputStream();
        // Reaching this point means no exception escaped from checkStatus. The encoded response is
        // then in outResponse, even when the status is UNKNOWN. A failed check throws before any
        // list is changed.
        OcspStatus result = checkStatus(iaikCert, null, outResponse, checkTime, checkTime2, sigValidator);

        if (null != certVals) {
            // if values list do not contain such certificate, add cert to list with empty array of crls and given OCSP response
            if (false == certVals.contains(cert)) {
                certVals.add(cert);
                crlVals.add(new ArrayList<X509CRL>());

                Collection<byte[]> ocspRespList = new ArrayList<byte[]>();
                ocspRespList.add(((ByteArrayOutputStream) outResponse).toByteArray());
                ocspVals.add(ocspRespList);
            } else { // if cert is in list, add OCSP response to existing list
                // For a certificate already listed, the response is appended to its existing
                // collection at the same index. Earlier responses are kept.
                ocspVals.get(certVals.indexOf(cert)).add(((ByteArrayOutputStream) outResponse).toByteArray());
            }
        }
        return result;
    }
}
