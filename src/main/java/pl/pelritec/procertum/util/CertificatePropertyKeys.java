package pl.pelritec.procertum.util;

import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;

/**
 * Narzędzie tworzenia zestawów właściwości (property keys) na bazie certyfikatu.
 * 
 */
public class CertificatePropertyKeys {

	private static Logger log = LoggerFactory.getLogger(CertificatePropertyKeys.class);

	/**
	 * Zwraca zestaw właściwości (property keys) na bazie certyfikatu. Zestaw ten zależny jest od odcisku palca certyfikatu jego wystawcy.
	 * 
	 * @param propertyPrefix podstawowy prefiks z którego generowany jest zestaw właściwości.
	 * @param cert certyfikat na podstawie którego dokonywany jest wybór dobrego zestawu właściwości.
	 * @return zestaw zbudowany na bazie odcisku palca (thumbprint) certyfikatu wystawcy.
	 * @throws ProcertumUtilException
	 *             {@link ProcertumUtilException#getErrorCode()}
	 *             <ul>
	 *             <li>{@link ErrorCode#CERTIFICATE_NOT_FOUND}</li>
	 *             </ul>
	 * @throws IllegalArgumentException będzie zwracane, gdy wartość dla <code>propertyPrefix</code> będzie pusta
	 */
	public static String getPropertyKeyForCertByIssuerFingerPrint(String propertyPrefix, X509Certificate cert)  throws ProcertumUtilException {
		// A null argument throws NullPointerException, and an empty prefix throws
		// IllegalArgumentException.
		if(null == propertyPrefix) {
			throw new NullPointerException("'prefix' can't be null");
		}

		if(null == cert) {
			throw new NullPointerException("'cert' can't be null");
		}

		if("".equals(propertyPrefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");
			
		}

		X509Certificate issuerCert = null;
		
		try {
			// The issuer is looked up in the certificate store, and null means it was not found.
			java.security.cert.X509Certificate issuerTempCert = CertificateStoreFactory.getInstance().getIssuerCertificate(cert);
			
			if(null == issuerTempCert) {
				
				log.warn("Nie można ustalić nazwy właściwości (property) w konfiguracji " +
						"ponieważ nie znaleziono certyfikatu wystawcy " +
						"(propertyPrefix: " + propertyPrefix + "; cert: " + 
						CertificateStrings.getSubjectAndSerialNumberString(cert) + ")");
						// This exception is thrown inside the try. The first catch below rethrows
						// it unchanged.
						throw new ProcertumUtilException(ErrorCode.CERTIFICATE_NOT_FOUND, CertificateStrings.getIssuerFriendlyName(cert));
			}
			
			// Converts the certificate to the iaik type required by
			// getPropertyKeyForCertByFingerPrint.
			issuerCert = CertificateConverter.convert(issuerTempCert);
		} catch (ProcertumUtilException e) {
			throw e;
		} catch (CertificateStoreException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji " +
					"(propertyPrefix: " + propertyPrefix + "; cert: " + 
					CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new ProcertumUtilException(e);
		} catch (CodedException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji " +
					"(propertyPrefix: " + propertyPrefix + "; cert: " +
					CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new ProcertumUtilException(e);
		} catch (CertificateException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji " +
					"(propertyPrefix: " + propertyPrefix + "; cert: " +
					CertificateStrings.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new ProcertumUtilException(e);
		}

		// The key comes from the issuer's fingerprint, so every certificate from the same issuer
		// maps to the same key.
		return getPropertyKeyForCertByFingerPrint(propertyPrefix, issuerCert);
	}

	/**
	 * Zwraca zestaw właściwości (property keys) na bazie certyfikatu. Zestaw ten
	 * zależny jest od odcisku palca (thumbrint) certyfikatu.
	 * 
	 * @param propertyPrefix podstawowy prefiks z którego generowany jest zestaw właściwości.
	 * @param cert certyfikat na podstawie którego dokonywany jest wybór dobrego zestawu właściwości.
	 * @return zestaw zbudowany na bazie odcisku palca (thumbprint) certyfikatu.
	 * @throws IllegalArgumentException będzie zwracane, gdy wartość dla <code>propertyPrefix</code> będzie pusta.
	 */
	public static String getPropertyKeyForCertByFingerPrint(String propertyPrefix, X509Certificate cert) {

		if(null == propertyPrefix) {
			throw new NullPointerException("'prefix' can't be null");
		}

		if(null == cert) {
			throw new NullPointerException("'cert' can't be null");
		}
		
		if("".equals(propertyPrefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");	
		}
		
		// SHA-1 fingerprint of 20 bytes, giving 40 lower-case hex characters. For example, prefix
		// "verify" gives "verify." followed by those 40 characters.
		byte[] fingerprint = cert.getFingerprintSHA();
		String fp = StringUtils.deleteWhitespace(HexUtils.bytesToHex(fingerprint));

		String configEntryName = null;

		if(null != fp) {
			// The dot is added only if missing, so "a" and "a." give the same key.
			if(!propertyPrefix.endsWith(".")) {
				propertyPrefix = propertyPrefix + '.';
			}
			
			configEntryName = propertyPrefix + fp;
		}

		return configEntryName;
	}

	/**
	 * Zwraca listę adresów URL (rozdzielonych '|') znalezionych w podanym ciągu. Może zwrócić pustą listę, 
	 * gdy nie znalazł żadnego adresu.
	 * 
	 * @param source ciąg w którym mają być szukane adresy.
	 * @return lista odnalezionych adresów URL.
	 * @throws MalformedURLException Wyjątek może zostać wygenerowany na skutek niepoprawności znalezionego adresu.
	 */
	public static Set<URL> parseUrls(String source) throws MalformedURLException {
		if(null == source) {
			throw new NullPointerException("'urlsStr' can't be null");
		}
		
		String[] urlsTable = source.split("\\|");
        urlsTable = TextHelper.deepTrim(urlsTable);
		// Keeps input order and drops duplicate URLs. The first malformed entry throws, and
		// nothing is returned.
		Set<URL> urls = new LinkedHashSet<URL>();
			
		for(String url : urlsTable) {
			if(!org.apache.commons.lang.StringUtils.isBlank(url)) {
				urls.add(new URL(url));
				log.debug("Odczytano adres URL z konfiguracji ["+url+"]");
			}
		}
		
		return urls;
	}

	/**
	 * Zwraca listę skrótów SHA1 (rozdzielonych ',') znalezionych w podanym ciągu.
	 * Może zwrócić pustą listę, gdy nie znaleziono żadnego skrótu.
	 * 
	 * @param source ciąg w którym mają być szukane skróty.
	 * @return lista odnalezionych skrótów.
	 * @throws ProcertumUtilException gdy skrót nie ma długości 20 bajtów
	 */
	public static List<byte[]> parseSha1(String source) throws ProcertumUtilException  {
		if(null == source) {
			throw new NullPointerException("'sha1Str' can't be null");
		}
		
		List<byte[]> sha1s = new ArrayList<byte[]>();
		// Whitespace is removed before splitting, so "ab cd..., ef ..." is accepted.
		source = StringUtils.deleteWhitespace(source);
		String[] sha1Table = source.split(",");

		for(String sha1 : sha1Table) {
			if(!org.apache.commons.lang.StringUtils.isBlank(sha1)) {
				// An odd-length entry gains a leading zero. A non-hex character throws
				// IllegalArgumentException, not ProcertumUtilException.
				byte[] sha1Bytes = HexUtils.hexToBytes(sha1);
				// Exactly 20 bytes, i.e. 40 hex characters, is the SHA-1 digest size.
				if(null == sha1Bytes || sha1Bytes.length != 20) {
					throw new ProcertumUtilException(ErrorCode.INVALID_HASH_VALUE);
				}
				sha1s.add(sha1Bytes);
				log.debug("Odczytano skrót SHA1 z konfiguracji ["+source+"]");
			}
		}
		
		// Duplicates are kept. An empty or comma-only string gives an empty list.
		return sha1s;
	}
}
