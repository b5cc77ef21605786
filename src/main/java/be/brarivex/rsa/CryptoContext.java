package be.brarivex.rsa;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import be.brarivex.nativecall.NativeBuffer;
import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeStructure;
import be.brarivex.nativecall.NativeValue;
import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;

/**
 * A certificate of a Windows certificate store (its PCCERT_CONTEXT handle) and the private key that
 * CryptoAPI links to it.
 */
public class CryptoContext {

	/** CERT_CONTEXT (32-bit): dwCertEncodingType, pbCertEncoded, cbCertEncoded, pCertInfo, hCertStore. */
	private static final Integer[] CERT_CONTEXT = { 4, 4, 4, 4, 4 };

	private final int certContext;

	private X509Certificate certificate;

	public CryptoContext(int certContext) {
		this.certContext = certContext;
	}

	public int getCertContext() {
		return certContext;
	}

	/**
	 * Decodes the certificate's DER bytes that the certificate context points at.
	 */
	public synchronized X509Certificate getCertificate() throws CryptoApiException, CertificateException {
		if (certificate == null) {
			try {
				NativeStructure ctx = new NativeStructure(20, CERT_CONTEXT, Arrays.asList(1, 3, 4), certContext);
				byte[] der = new NativeBuffer(NativeValue.newInstance(ctx.getNativeObjectElement(2)).get(),
				    NativeValue.newInstance(ctx.getNativeObjectElement(1)).get()).read();
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			} catch (NativeStructException e) {
				throw new CryptoApiException("cannot read the certificate context", e);
			}
		}
		return certificate;
	}

	/**
	 * The certificate's RSA private key, unlocked with the PIN if one is given.
	 */
	public CapiKey getPrivateKey(char[] password) throws CryptoApiException {
		return new RsaPublicKey(this, password);
	}

	/**
	 * CryptAcquireCertificatePrivateKey: {provider handle, key spec}.
	 */
	int[] acquirePrivateKey(CryptoAPICalls capi) throws CryptoApiException {
		// CRYPT_ACQUIRE_CACHE_FLAG: the provider handle stays with the certificate context
		int[] res = capi.CryptAcquireCertificatePrivateKey(certContext, 0x1);
		if (res == null || res.length < 2 || res[0] == 0) {
			throw new CryptoApiException("CryptAcquireCertificatePrivateKey");
		}
		return res;
	}
}
