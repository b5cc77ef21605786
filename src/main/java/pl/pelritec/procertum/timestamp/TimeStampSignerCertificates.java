/*
 * Finds the certificate that signed a time stamp token and checks that it is trusted. The embedded
 * certificate is preferred; otherwise the certificate store is searched by the token's
 * SignerIdentifier. Either way the certificate must then yield a certification path from the same
 * store, and failures are reported as TimeStampException codes.
 */
package pl.pelritec.procertum.timestamp;

import iaik.tsp.TimeStampToken;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.Base64Codec;

/**
 * Obsługa inforamcji o certyfikacie podpisującym znacznik czasu.
 */
public class TimeStampSignerCertificates 
{
	private static final Logger logger	= LoggerFactory.getLogger(TimeStampSignerCertificates.class);
	
	
	/**
	 * Metoda pobiera inforamcę (certyfikat) o podpisującym znacznik czasu
	 * 
	 * @param _tstoken token znacznika czasu z danymi o jego podpisującym
	 * @return certyfikat podpisującego znacznik czasu
	 * @throws CodedException wyjątek powstały podczas szukania inforamcji o certyfikacie podpisującym
	 */
	public static X509Certificate getSigningCertificate(TimeStampToken _tstoken) throws CodedException
	{		
		X509Certificate tsaSignerCert = null;
		// The same store serves both the fallback lookup and the trust check below.
		CertificateStore certificateManager = CertificateStoreFactory.getInstance();
		
		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu");

		logger.debug("Pobieranie certyfikatu zawartego w znaczniku czasu");
		tsaSignerCert = _tstoken.getSigningCertificate();
		
		// Czasami znaczniki czasu maja w sobie zawarte certyfikaty podpisujace.
		// Jak nie maja to poprostu szukaj go w bazie.
		if(null == tsaSignerCert)
		{
			logger.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			logger.debug("Szukamy w magazynie certyfikatów certyfkatu identyfikowanego przez pole SignerIdentifier pola SignerInfo znacznika czasu");
			// Lookup by the SignerIdentifier of the token's SignerInfo, used only when the token
			// carries no certificate.
			tsaSignerCert = certificateManager.getCertificate(_tstoken.getSignerInfo().getSignerIdentifier());
			
			if (null == tsaSignerCert)
			{
				logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów");
	        	// No certificate in the token or in the store: no trust check is attempted.
	        	throw new TimeStampException(ErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND);
	        }
			logger.debug("Znaleziono certyfikat w magazynie certyfikatów");
	    }
		else
		{
			logger.debug("Znacznik czasu zawiera certyfikat podpisujący");			
			// The certificate is Base64-encoded only when debug logging is on; an encoding failure
			// is logged and does not stop the lookup.
			if (logger.isDebugEnabled()) {
                String certStr = "";
                try {
                    certStr = Base64Codec.encode(tsaSignerCert.getEncoded());
                    logger.debug("Certyfikat: " + certStr);
                } catch (Exception e) {
                    logger.debug("Błąd podczas kodowania certyfikatu TSA", e);
                }
            }
		}
		
		logger.debug("Sprawdzenie czy certyfikat podpisujący jest zaufany");
        
		try
		{
			// The returned path is not used; only whether building it throws decides trust.
			certificateManager.getCertificationPath(tsaSignerCert);		
		}
		catch(CertificateStoreException _ex)
		{
			// Only a not-found store error is read as an untrusted signer; any other store error
			// is rethrown as it is.
			if(_ex.getErrorCode() == ErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND)
			{
				logger.debug("Certyfikat podpisujący nie jest zaufany");
				
				throw new TimeStampException(ErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED);
			}
			else
				throw _ex;
		}
		logger.debug("Certyfikat podpisujący jest zaufany");
		
		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu zakończone powodzeniem");
		// Either the embedded certificate or the one found in the store, in both cases after
		// passing the path check.
		return tsaSignerCert;
	}
}
