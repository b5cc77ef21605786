/*
 * Obtains RFC 3161 time-stamp tokens from a TSA server over HTTP and verifies tokens against data
 * or hashes. Every request path reduces its input to a hash, checks the hash length, builds a
 * TimeStampReq with a random nonce, sends it, and passes the reply through checkResponse, which
 * runs verifyToken on a granted reply. The authenticated variants also wrap the request in a CMS
 * SignedData signed with the caller's key before posting it. The TSA URL and the optional policy
 * OID are instance state, shared by all calls. The URL is either set through setTSAURL or loaded
 * from configuration the first time a request needs it.
 */
package pl.pelritec.procertum.timestamp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIFreeText;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.http.HttpUtils;

/**
 * Implementacja interfejsu TimeStampService.<br>
 * 
 */
class TimeStampClient implements TimeStampService {

	/* Logger */
	private static final Logger log = LoggerFactory.getLogger(TimeStampClient.class);

	/**
	 * Adres URL serwera TSA
	 */
	private URL tsaUrl = null;

	/**
	 * Identyfikator polityki przekazywany w żądaniu TimeStampReq<br>
	 * Polityka w żądaniu TimeStampReq jest <b>nieobowiązkowa</b>
	 */
	private ObjectID tsaPolicyId = null;

	/**
	 * Streams the input through the digest named by the configuration property, falling back to
	 * SHA256 when the property is unset, then continues exactly as getTimeStampFromHash does with
	 * that hash.
	 */
	@Override
	public byte[] getTimeStamp(InputStream is)
			throws IOException, NoSuchAlgorithmException, CodedException {
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}
		byte[] hash = null;
		try {
			// The configured name must give a 16, 20, 32 or 64 byte digest; any other length is
			// rejected later by checkHashLength with INVALID_HASH_VALUE.
			hash = DigestUtils.digest(is, ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256"));
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw e;
		}
		return getTimeStampFromHash(hash);
	}

	/**
	 * Same as the stream variant, but the algorithm name is first resolved to an IAIK AlgorithmID
	 * and the hash is computed by MessageImprint.
	 */
	@Override
	public byte[] getTimeStamp(byte[] data) throws IOException, NoSuchAlgorithmException, CodedException {
		if (null == data) {
			throw new IllegalArgumentException("data is null");
		}
		byte[] hash = null;
		try {
			AlgorithmID digestAlgId = AlgorithmID.getAlgorithmID(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256"));
			// When the configured name cannot be resolved, SHA-256 is used instead of failing.
			if (null == digestAlgId) {
				digestAlgId = AlgorithmID.sha256;
			}
			log.debug("Obliczanie skrótu " + digestAlgId.getName() + " z danych");
			hash = MessageImprint.calculateHash(data, digestAlgId);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw e;
		}
		return getTimeStampFromHash(hash);
	}

	/**
	 * Unlike getTimeStamp, the digest here is always SHA256 and ignores the configuration, so the
	 * request always carries a 32-byte imprint.
	 */
	@Override
	public byte[] getTimeStampTokenAuth(InputStream is, X509Certificate certificate, PrivateKey privateKey)
			throws IOException, CodedException {
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}
		byte[] hash = null;
		try {
			hash = DigestUtils.digest(is, "SHA256");
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas pobierania znacznika czasu", e);
			throw new TimeStampException(e);
		}
		return getTimeStampTokenFromHashAuth(hash, certificate, privateKey);
	}

	/**
	 * Signs the request with the caller's certificate and key, posts it, and returns the whole
	 * encoded TimeStampResp, not only the token. The response is checked, including the nonce and
	 * the token signature, before it is returned.
	 */
	@Override
	public byte[] getTimeStampResponseFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey privateKey)
			throws IOException, CodedException {
		// Validating the length first means a bad hash fails before any configuration lookup or
		// network traffic.
		checkHashLength(hash);
		if (null == tsaUrl) {
			try {
				String strTsaUrl = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
				// An empty configured address is replaced by the built-in default server address.
				if (strTsaUrl.equals("")) {
					strTsaUrl = "http://time.tsa.example";
				}
				tsaUrl = new URL(strTsaUrl);
			} catch (MalformedURLException e) {
				log.error("Błąd podczas ustawiania adresu serwera znacznika czasu", e);
			}
		}
		TimeStampReq request = null;
		try {
			// The request is built before signing because signRequest encodes this exact object;
			// checkResponse later reads its nonce from the same object.
			request = createTimeStampReq(hash);
		} catch (Exception e) {
			log.error("Błąd podczas generowania żądania TimeStampReq", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		byte[] signedRequest = null;
		try {
			signedRequest = signRequest(request, certificate, privateKey);
		} catch (Exception e) {
			log.error("Błąd podczas podpisywania żądania TimeStampReq", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		// The signed bytes are posted with the time-stamp query content type, through HttpUtils
		// rather than TspHttpClient, because the body is a CMS structure, not a plain
		// TimeStampReq.
		byte[] responseBytes = HttpUtils.doPOST(signedRequest, tsaUrl, "application/timestamp-query");
		TimeStampResp response = null;
		try {
			response = new TimeStampResp(responseBytes);
		} catch (CodingException e) {
			log.error("Błąd podczas dekodowania obiektu TimeStampResp", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		// A response whose status is not zero ends here in a TimeStampException, so the encoded
		// response is only returned once it has been verified.
		checkResponse(request, hash, response);
		return response.getEncoded();
	}

	/**
	 * Decodes a DER-encoded TimeStampReq produced elsewhere and returns it signed by signRequest,
	 * with no network call.
	 */
	@Override
	public byte[] signTimeStampRequest(byte[] requestBytes, X509Certificate certificate, PrivateKey privateKey) throws TimeStampException {
		TimeStampReq request;
		try {
			request = new TimeStampReq(requestBytes);
		} catch (CodingException e) {
			log.error("Błąd podczas dekodowania obiektu TimeStampReq", e);
			throw new TimeStampException(e);
		}
		try {
			return signRequest(request, certificate, privateKey);
		} catch (Exception e) {
			log.error("Błąd podczas podpisywania żądania TimeStampReq", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
	}

	/**
	 * Wraps the encoded request in a CMS SignedData with a single signer, attaches the signer's
	 * certificate and returns the DER of the enclosing ContentInfo. SneakyThrows lets the
	 * library's checked exceptions escape undeclared, which is why both callers catch Exception.
	 */
	@SneakyThrows
	private byte[] signRequest(TimeStampReq request, X509Certificate certificate, PrivateKey privateKey) {
		// The JCA certificate is re-parsed into an IAIK certificate from its encoding, both for
		// the certificate set and for the signer identifier below.
		SignedData sd = new SignedData(request.getEncoded(), 1);
		sd.setCertificates(new iaik.x509.X509Certificate[] { new iaik.x509.X509Certificate(certificate.getEncoded()) });
		// The signer is identified by issuer and serial number, and SHA-256 is the digest used for
		// signing.
		SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(new iaik.x509.X509Certificate(certificate.getEncoded())),
				AlgorithmID.sha256, privateKey);
		// The content-type and signing-time signed attributes are added before addSignerInfo,
		// since the signature over the signed attributes is produced when the SignerInfo is added
		// and written.
		CMSContentType cmsContentType = new CMSContentType(ObjectID.cms_data);
		signerInfo.addSignedAttribute(new Attribute(cmsContentType));
		try {
			SigningTime signingTime = new SigningTime();
			signerInfo.addSignedAttribute(new Attribute(signingTime));
		} catch (CodingException ex) {
			CMSException cmsException = new CMSException("Error coding SigningTime attribute");
			cmsException.initCause(ex);
			throw cmsException;
		}
		sd.addSignerInfo(signerInfo);
		// Writing the ContentInfo into an in-memory stream yields the complete DER encoding that
		// is posted as the request body.
		ContentInfoStream cis = new ContentInfoStream(sd);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		cis.writeTo(bos);
		return bos.toByteArray();
	}

	/**
	 * Runs the full authenticated exchange, then decodes the returned response bytes again only to
	 * extract and re-encode its TimeStampToken.
	 */
	@Override
	public byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate certificate, PrivateKey privateKey)
			throws IOException, CodedException {
		byte[] responseBytes = getTimeStampResponseFromHashAuth(hash, certificate, privateKey);
		try {
			TimeStampResp response = new TimeStampResp(responseBytes);
			return response.getTimeStampToken().getEncoded();
		} catch (Exception ex) {
			log.error("Błąd podczas dekodowania TimeStampResponse/TimeStampToken", ex);
			throw new TimeStampException(ex, ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, "Błąd podczas dekodowania obiektu TimeStampToken");
		}
	}

	/**
	 * Unauthenticated path: validates the hash, makes sure a TSA URL is known, builds the request,
	 * sends it with TspHttpClient, verifies the reply and returns the encoded token.
	 */
	@Override
	public byte[] getTimeStampFromHash(byte[] hash) throws IOException, CodedException {
		checkHashLength(hash);
		// The URL is resolved lazily and cached in the field, so a later setTSAURL call replaces
		// it for every following request.
		if (null == tsaUrl) {
			try {
				String strTsaUrl = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
				// Unlike the authenticated path, a blank or whitespace-only address also falls
				// back to the default, and a malformed address is rethrown to the caller.
				if (StringUtils.isBlank(strTsaUrl)) {
					strTsaUrl = "http://time.tsa.example";
				}
				tsaUrl = new URL(strTsaUrl);
			} catch (MalformedURLException e) {
				log.error("Błąd podczas ustawiania adresu serwera znacznika czasu", e);
				throw e;
			}
		}
		// Tworzenie żądania TimeStampReq
		TimeStampReq request = null;
		try {
			request = createTimeStampReq(hash);
		} catch (CodedException e) {
			log.error("Błąd podczas generowania żądania TimeStampReq", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
		}
		// Wysyłanie żądania do serwera TSA
		TimeStampResp response = null;
		try {
			// Errors are split by type so that network failures stay IOExceptions, while a reply
			// that cannot be decoded becomes a coded TimeStampException.
			response = sendRequest(request, tsaUrl);
		} catch (MalformedURLException ex) {
			log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", ex);
			throw ex;
		} catch (SocketException ex) {
			log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", ex);
			// The SocketException is replaced with one whose message names the server URL, so the
			// caller sees which server failed.
			final String errMsg = "Błąd podczas połączenia z serwerem: " + tsaUrl + ".\n" + ex.getMessage();
			throw new SocketException(errMsg);
		} catch (IOException ex) {
			log.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", ex);
			throw ex;
		} catch (CodingException ex) {
			log.error("Błąd podczas dekodowania obiektu TimeStampResp", ex);
			throw new TimeStampException(ex, ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
		}
		// Sprawdzanie odpowiedzi TST
		checkResponse(request, hash, response);
		// Zwracanie TimeStampToken
		try {
			// The token has already been verified in checkResponse; this only re-encodes it.
			return response.getTimeStampToken().getEncoded();
		} catch (CMSException e) {
			log.error("Błąd podczas dekodowania TimeStampToken", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, "Błąd podczas dekodowania obiektu TimeStampToken");
		}
	}

	/**
	 * Sprawdza poprawność odpowiedzi z serwera TSA<br>
	 * 
	 * @param request
	 *            żądanie TimeStampReq
	 * @param hash
	 *            skrót danych podpisanych
	 * @param response
	 *            odpowiedź uzyskana z serwera TSA
	 * @throws TimeStampException
	 */
	private void checkResponse(TimeStampReq request, byte[] hash, TimeStampResp response) throws TimeStampException {
		// Only status 0 leads to nonce and signature checks; every other status ends in an
		// exception built from the status, the free text and the failure info.
		PKIStatusInfo status = response.getPKIStatusInfo();
		if (status.getPKIStatus().getStatus() == 0) {
			// jeżeli w żądaniu TST (TimeStampReq) podano nonce, to w odpowiedzi
			// TST musi być taki sam
			if (null != request.getNonce() && false == request.getNonce().equals(response.getTimeStampToken().getTSTInfo().getNonce())) {
				log.error("Wartość pola nonce różni się między żądaniem a odpowiedzią");
				throw new TimeStampException(ErrorCode.UNI_TST_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
			}
			// Weryfikacja odpowiedzi TST
			TimeStampToken tst = response.getTimeStampToken();
			try {
				// Any failure inside verifyToken, coded or not, is wrapped again with the generic
				// verification error code and the original message.
				verifyToken(tst, hash);
			} catch (Exception ex) {
				log.error("Błąd podczas weryfikacji znacznika czasu", ex);
				throw new TimeStampException(ex, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, ex.getMessage());
			}
		} else {// status odpowiedzi TST != granted
			log.error("Błąd podczas pobierania znacznika czasu: " + status.getPKIStatus());
			// The description is computed before the failure info is inspected, but it is only
			// used when the reply has no failure info.
			String strStatus = statusText(status.getPKIStatus());
			final String strFreeText = freeTextToString(status.getPKIFreeText());
			final PKIFailureInfo failureInfo = status.getPKIFailureInfo();
			if (failureInfo != null) {
				final String strFailureInfo = failureInfo.getFailureInfo();
				log.error("Błąd podczas pobierania znacznika czasu, pkiFreeText={}, failureInfo={}", StringUtils.trim(strFreeText), strFailureInfo);
				// The failure info string is compared exactly, and each matching string gives its
				// own rejection code; the free text and the raw string are concatenated into the
				// message.
				if (strFailureInfo.equals("1")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_BAD_ALG, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_BAD_REQUEST, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_BAD_DATA_FORMAT, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("000000000000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_TIME_NOT_AVAILABLE, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("0000000000000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_POLICY, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("00000000000000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_EXTENSION, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("000000000000000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_ADD_INFO_NOT_AVAILABLE, strFreeText + strFailureInfo);
				} else if (strFailureInfo.equals("00000000000000000000000001")) {
					throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_SYSTEM_FAILURE, strFreeText + strFailureInfo);
				}
				// Any failure info string that matches none of the listed values ends here.
				throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_REJECTED_UNKNOWN_PKI_FAILURE_INFO_VALUE, strFreeText + strFailureInfo);
			}
			// With no failure info at all, the status text and the free text are passed as
			// separate arguments.
			throw new TimeStampException(ErrorCode.UNI_TST_REQUEST_NOT_GRANTED, strStatus, strFreeText);
		}
	}

	/**
	 * Pobiera tekstowy opis rezultatu żądania o znacznik czasu<br>
	 */
	private String statusText(PKIStatus status) {
		// Values outside 0 to 5 produce an empty string rather than an error.
		String text = "";
		switch (status.getStatus()) {
		case 0:
			text = "granted, when the PKIStatus contains the value zero a Time Stamp Token, as requested, is present";
			break;
		case 1:
			text = "granted with mods, when the PKIStatus contains the value one a Time Stamp Token, with modifications, is present";
			break;
		case 2:
			text = "rejection";
			break;
		case 3:
			text = "waiting";
			break;
		case 4:
			text = "revocationWarning, this message contains a warning that a revocation is imminent";
			break;
		case 5:
			text = "revocationNotification, notification that a revocation has occurred";
			break;
		}
		return text;
	}

	/**
	 * Weryfikuje otrzymana odpowiedz zawierajaca Time Stamp Token
	 * 
	 * @param tst
	 *            odpowiedź zawierająca TimeStampToken
	 * @param data
	 *            skrót danych lub null, gdy skrót nie jest porównywany
	 */
	private void verifyToken(TimeStampToken tst, byte[] data) throws IOException, CertificateEncodingException, CodedException,
			KeyStoreException, NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException {
		// Checks, in this order, the hash, the TSA certificate's validity dates, its time-stamping
		// key usage, the token signature, the presence of the certificate in the certificate
		// store, and the critical extensions on its certification path. Any failed check throws,
		// so returning normally means all of them passed.
		if (null != data) {
			log.debug("Sprawdzanie czy znacznik podpisał przekazane do weryfikacji dane");
			// The hash is compared byte for byte with the token's hashed message; the hash
			// algorithm itself is not compared here.
			if (false == Arrays.equals(data, tst.getTSTInfo().getMessageImprint().getHashedMessage())) {
				throw new TimeStampException(ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS);
			}
		}
		// The certificate is first taken from the token itself; the request always sets certReq,
		// so tokens fetched by this class are expected to carry it.
		X509Certificate signingCertificate = TimeStampSignerCertificates.getSigningCertificate(tst);
		if (null == signingCertificate) {
			log.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			ESSIssuerSerial issuerInfo = null;
			X500Principal caIssuer = null;
			BigInteger serialNumber = null;
			ESSCertID essCertId = tst.getCertID();
			log.debug("Próba pobrania ze znacznika czasu informacji o certyfikacie");
			// Fallback: the ESSCertID issuer and serial number are used to look the certificate up
			// in the certificate store.
			if (null != essCertId && null != (issuerInfo = essCertId.getIssuerSerial())) {
				serialNumber = issuerInfo.getSerialNumber();
				GeneralNames namesFromCert = issuerInfo.getIssuer();
				GeneralName foundIssuerCA = null;
				Enumeration<?> temp = null;
				// Every directoryName entry is scanned, so when the issuer holds several, the last
				// one found is used.
				if (null != namesFromCert && null != (temp = namesFromCert.getNames())) {
					while (temp.hasMoreElements()) {
						GeneralName tempName = (GeneralName) temp.nextElement();
						// typ 4 - directoryName
						if (tempName.getType() == 4) {
							foundIssuerCA = tempName;
						}
					}
					if (null != serialNumber && null != foundIssuerCA) {
						log.debug("Znacznik czasu zawiera kompletne pole IssuerSerial");
						// The IAIK Name is converted through its string form into an
						// X500Principal, which is the key type the certificate store lookup
						// expects.
						final String name = ((Name) foundIssuerCA.getName()).toString();
						caIssuer = new X500Principal(name);
						CertificateStore certificateStore = CertificateStoreFactory.getInstance();
						log.debug("Szukanie certyfikatu w magazynach certyfikatów");
						signingCertificate = certificateStore.getCertificate(caIssuer, serialNumber);
						if (signingCertificate == null) {
							log.debug("Certyfikat nie został znaleziony");
						} else {
							log.debug("Certyfikat został znaleziony");
						}
					}
				} else {
					log.debug("Znacznik czasu nie zawiera pola Issuer lub pole Issuer nie zawiera wymaganych informacji o wystawcy certyfikatu");
				}
			} else {
				log.debug("Znacznik czasu nie zawiera pola IssuerSerial");
			}
		}
		if (signingCertificate != null) { // jeżeli certyfikat jest
			// dostępny sprawdzanie poprawności
			// jego ścieżki certyfikacji
			try {
				// Validity is checked against the current time, not against the time in the token,
				// so a token whose TSA certificate has since expired fails here.
				signingCertificate.checkValidity();
			} catch (CertificateNotYetValidException e) {
				final String certSubjectAndSerialIfExists = CertificateStrings.getSubjectAndSerialNumberString(signingCertificate);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera TSA nie jest jeszcze ważny (cert: " + certSubjectAndSerialIfExists + ")");
				}
				throw new CodedException(ErrorCode.CERTIFICATE_NOT_YET_VALID, certSubjectAndSerialIfExists);
			} catch (CertificateExpiredException e) {
				final String certSubjectAndSerialIfExists = CertificateStrings.getSubjectAndSerialNumberString(signingCertificate);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera TSA jest przeterminowany (cert: " + certSubjectAndSerialIfExists + ")");
				}
				throw new CodedException(ErrorCode.CERTIFICATE_EXPIRED, certSubjectAndSerialIfExists);
			}
			CertificateStore certificateStore = CertificateStoreFactory.getInstance();
			// The key-usage check runs before the signature check, so a certificate that is not
			// meant for time-stamping is rejected without verifying anything.
			if (false == CertificateValidator.isForTimeStamping(CertificateConverter.convert(signingCertificate))) {
				throw new TimeStampException(ErrorCode.UNI_TST_WRONG_RESPONSE_SIGNER_CERTIFICATE_KEY_USAGE);
			}
			// The signature is verified before the store lookup, which means the store membership
			// test only runs on a certificate that actually signed the token.
			try {
				// weryfikacja odpowiedzi TST
				tst.verifyTimeStampToken(signingCertificate);
			} catch (TspVerificationException e) {
				throw new TimeStampException(ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e.getMessage());
			}
			boolean foundCertInTrustStore = false;
			// A correct signature is not enough: the signing certificate must also be present in
			// the configured certificate store.
			foundCertInTrustStore = certificateStore.findCertificate(signingCertificate);
			if (false == foundCertInTrustStore) {
				log.error("Nie znaleziono certyfikatu podpisującego odpowiedź TST w magazynie");
				log.debug("Certyfikat TSA:\n{}", Base64Codec.encode(signingCertificate.getEncoded()));
				throw new TimeStampException(ErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE,
						CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
			}
			// The path is built by the certificate store, and each certificate on it is checked
			// for critical extensions that are not supported.
			CertificationPath certificationPath = certificateStore.getCertificationPath(signingCertificate);
			try {
				CriticalExtensionChecker.checkUnsupportedCriticalExtensions(certificationPath.getPath());
			} catch (CodedException e) {
				log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e);
				throw e;
			} catch (CertificateException e) {
				log.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA ", e);
				throw e;
			}
			log.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego TST: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
		} else {
			// A token whose certificate can be neither found inside it nor looked up by issuer and
			// serial number is reported as an unsupported case.
			throw new CodedException(ErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane");
		}
	}

	/**
	 * Decodes the token once only to learn its hash algorithm, digests the stream with that
	 * algorithm, and then verifies through verifyTimeStampHash, which decodes the token a second
	 * time.
	 */
	@Override
	public void verifyTimeStamp(byte[] tsaToken, InputStream is) throws IOException, NoSuchAlgorithmException, CodedException {
		if (null == tsaToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		if (null == is) {
			throw new IllegalArgumentException("is is null");
		}
		TimeStampToken tst = null;
		try {
			// The bytes are first tried as a bare TimeStampToken. If that fails, they are decoded
			// as a whole TimeStampResp and the token is taken from component index 1, the element
			// after the status.
			tst = new TimeStampToken(tsaToken);
		} catch (Exception e) {
			try {
				// a moze to caly TSA Response a nie sam TST
				// Zdekodowanie całej odpowiedzi ze znacznikiem czasu (TimeStampResponse)
				// i pobranie z niej token'u znacznika czasu (TimeStampToken)
				ASN1 asn1 = new ASN1(tsaToken);
				ASN1Object asn1Object = asn1.toASN1Object();
				tst = new TimeStampToken(asn1Object.getComponentAt(1));
			} catch (Exception ex) {
				log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
				// The exception logged here is the first decoding failure, not the failure of the
				// fallback attempt.
				throw new TimeStampException(ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
			}
		}
		byte[] calculatedDataHash = null;
		if (null != is) {
			// Using the token's own algorithm makes the computed hash comparable to the imprint
			// regardless of which digest the TSA was asked for.
			calculatedDataHash = DigestUtils.digest(is, tst.getTSTInfo().getMessageImprint().getHashAlgorithm());
		}
		verifyTimeStampHash(tsaToken, calculatedDataHash);
	}

	@Override
	public void verifyTimeStamp(byte[] tsaToken) throws IOException, CodedException {
		if (null == tsaToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		// Passing null skips the hash comparison, so only the signature, the certificate and the
		// path are checked.
		verifyTimeStampHash(tsaToken, null);
	}

	@Override
	public void verifyTimeStamp(byte[] tsaToken, byte[] data) throws IOException, NoSuchAlgorithmException, CodedException {
		if (null == tsaToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		if (null == data) {
			throw new IllegalArgumentException("data is null");
		}
		// The byte array is wrapped in a stream so that the same algorithm selection as in the
		// stream variant applies.
		verifyTimeStamp(tsaToken, new ByteArrayInputStream(data));
	}

	/**
	 * dataHash may be null to skip the imprint comparison. The checked exceptions from verifyToken
	 * are mapped to the generic verification error, while CodedException and IOException pass
	 * through unchanged.
	 */
	@Override
	public void verifyTimeStampHash(byte[] tsaToken, byte[] dataHash) throws IOException, CodedException {
		if (null == tsaToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		// Zdekodowanie token'u znacznika czasu odpowiedzi TST
		TimeStampToken tst = null;
		try {
			// The same two-step decoding as in verifyTimeStamp: bare token first, then component 1
			// of a full response.
			tst = new TimeStampToken(tsaToken);
		} catch (Exception e) {
			try {
				// a moze to caly TSA Response a nie sam TST
				// Zdekodowanie całej odpowiedzi ze znacznikiem czasu (TimeStampResponse)
				// i pobranie z niej token'u znacznika czasu (TimeStampToken)
				ASN1 asn1 = new ASN1(tsaToken);
				ASN1Object asn1Object = asn1.toASN1Object();
				tst = new TimeStampToken(asn1Object.getComponentAt(1));
			} catch (Exception ex) {
				log.error("Błąd podczas dekodowania obiektu TimeStampToken", e);
				throw new TimeStampException(ErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
			}
		}
		try {
			verifyToken(tst, dataHash);
		} catch (KeyStoreException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CertificateEncodingException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CodingException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (InvalidKeyException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (NoSuchProviderException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		} catch (CertificateException e) {
			log.error("Błąd podczas weryfikacji znacznika czasu", e);
			throw new TimeStampException(e, ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
		}
	}

	@Override
	public void setTSAURL(String addresTSAServer) throws MalformedURLException, CodedException {
		URL url = new URL(addresTSAServer);
		if (url.getProtocol().equalsIgnoreCase("https") == false
				&& url.getProtocol().equalsIgnoreCase("http") == false) {
			throw new CodedException(ErrorCode.UNSUPPORTED_PROTOCOL, url.getProtocol());
		}
		if (url.getHost().equals("")) {
			throw new MalformedURLException("empty host");
		}
		tsaUrl = url;
		log.info("Ustawienie adresu serwera znacznika czasu na '" + tsaUrl.toString() + "'");
	}

	@Override
	public String getTSAURL() {
		if (tsaUrl != null) {
			return tsaUrl.toString();
		}
		return "";
	}

	@Override
	public String getTSAPolicyID() {
		// Returns an empty string when no policy is set, matching what setTSAPolicyID accepts to
		// clear it.
		if (tsaPolicyId != null) {
			return tsaPolicyId.getID();
		}
		return "";
	}

	@Override
	public void setTSAPolicyID(String tsaPolicyOID) throws CodedException {
		// Null and the empty string both clear the policy, so later requests carry no policy
		// field; any other value must pass the OID syntax check.
		if (null == tsaPolicyOID || tsaPolicyOID.equals("")) { // brak danych - czyszczenie OID
			tsaPolicyId = null;
		} else if (OidRegistry.isOID(tsaPolicyOID) == true) {
			tsaPolicyId = new ObjectID(tsaPolicyOID);
		} else {
			throw new CodedException(ErrorCode.MALFORMED_OID, tsaPolicyOID);
		}
	}

	/**
	 * The digest algorithm is inferred from the hash length alone: 16 bytes maps to MD5, 20 to
	 * SHA-1, 32 to SHA-256 and 64 to SHA-512. For example, a 32-byte hash is sent as a SHA-256
	 * imprint. Any other length throws INVALID_HASH_VALUE.
	 */
	private TimeStampReq createTimeStampReq(byte[] hash) throws CodedException {
		log.debug("Tworzenie obiektu TimeStampReq");
		AlgorithmID algId = null;
		if (hash.length == 16) {
			algId = AlgorithmID.md5;
		} else if (hash.length == 20) {
			algId = AlgorithmID.sha1;
		} else if (hash.length == 32) {
			algId = AlgorithmID.sha256;
		} else if (hash.length == 64) {
			algId = AlgorithmID.sha512;
		} else {
			throw new CodedException(ErrorCode.INVALID_HASH_VALUE);
		}
		TimeStampReq request = new TimeStampReq();
		MessageImprint messageImprint = new MessageImprint(algId, hash);
		request.setMessageImprint(messageImprint);
		// Asking for the TSA certificate lets verifyToken find the signing certificate inside the
		// token instead of relying on the store lookup.
		request.setCertReq(true);
		// The nonce is a fresh random non-negative number of at most 64 bits, from 0 to 2^64 minus
		// 1, which checkResponse compares against the reply.
		request.setNonce(new BigInteger(64, new SecureRandom()));
		// The policy field is set only when one is configured, since it is optional in the
		// request.
		if (tsaPolicyId != null) {
			request.setTSAPolicyID(tsaPolicyId);
		}
		return request;
	}

	/**
	 * This accepts the same four lengths that createTimeStampReq maps to algorithms, so a hash
	 * that passes here always gets an algorithm there.
	 */
	private void checkHashLength(byte[] hash) throws CodedException {
		if (null == hash) {
			throw new IllegalArgumentException("hash is null");
		}
		boolean correctLength = true;
		if (hash.length != 16 && hash.length != 20 && hash.length != 32 && hash.length != 64) {
			correctLength = false;
		}
		if (correctLength == false) {
			throw new CodedException(ErrorCode.INVALID_HASH_VALUE);
		}
	}

	/**
	 * Konwertuje PKIFreeText na tekst. Zwraca pusty ciąg znaków, gdy przekazane dane wejściowe są null
	 */
	private String freeTextToString(PKIFreeText freeText) {
		// A missing free text yields an empty string, which keeps the concatenations in
		// checkResponse free of the word null.
		if (null == freeText) {
			return "";
		}
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < freeText.getSize(); i++) {
			// Every entry is followed by the line separator, including the last one; for example,
			// the entries a and b give a, newline, b, newline. This trailing separator is why
			// checkResponse trims the text before logging it.
			sb.append(freeText.getStringAt(i));
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	/**
	 * Posts the plain request with the IAIK HTTP client and returns the decoded response, without
	 * checking its status; that check belongs to checkResponse.
	 */
	private TimeStampResp sendRequest(TimeStampReq request, URL tsaUrl) throws CodingException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("Wysyłanie żądania pod adres: " + tsaUrl.toString());
		}
		TspHttpClient tspHttpClient = new TspHttpClient(tsaUrl);
		TspHttpResponse httpResponse = tspHttpClient.sendRequest(request);

		TimeStampResp response = null;

		// An HTTP-level error never yields a response object; it surfaces as an IOException
		// carrying the HTTP code and the message.
		if (httpResponse.isErrorResponse()) {
			log.error("Błąd podczas pobierania znacznika czasu: " + "(code=" + httpResponse.getHttpCode() + ", errorMessage=" + httpResponse.getErrorMsg());
			// On an HTTP error, the HTTP code and error message are reported as an IOException.
			throw new IOException("Błąd HTTP podczas pobierania znacznika czasu (code=" + httpResponse.getHttpCode() + ", errorMessage="
					+ httpResponse.getErrorMsg() + ")");
		} else {
			response = httpResponse.getTimeStampResp();
		}
		// When the dump directory property is non-blank, each received response is also written to
		// disk.
		if (false == ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir").trim().equals("")) {
			try {
				// The file name is the current time in milliseconds followed by a fixed suffix, so
				// two responses written in the same millisecond would share one name.
				final String filepath = FilenameUtils.concat(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir"),
						System.currentTimeMillis() + "_TimeStampResp.tsr");
				File timeStampRespFile = new File(filepath);
				FileUtils.writeByteArrayToFile(timeStampRespFile, response.getEncoded());
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Błąd zapisu odpowiedzi TST do pliku na potrzeby logowania", e);
				}
			}
		}
		return response;
	}
}
