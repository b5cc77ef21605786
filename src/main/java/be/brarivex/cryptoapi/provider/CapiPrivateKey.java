/*
 * Private key handle backed by a native CapiKey taken from a CryptoContext. The algorithm name
 * comes from the public key of the context's certificate, the format is the fixed
 * CryptoAPIKeyFormat, and no encoding is given.
 */
package be.brarivex.cryptoapi.provider;

import java.security.PrivateKey;
import java.security.cert.CertificateException;

import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.rsa.CapiKey;
import be.brarivex.rsa.CryptoContext;

public class CapiPrivateKey implements PrivateKey {

	private CapiKey capiKey;

	private String alg;

	public static String CryptoAPIKeyFormat = "CAPIKey";

	/**
	 * The password opens the private key first; a CertificateException raised while reading the
	 * certificate is rethrown carrying only its message.
	 */
	public CapiPrivateKey(CryptoContext ctx, char[] passw) throws CryptoApiException {
		capiKey = ctx.getPrivateKey(passw);
		try {
			alg = ctx.getCertificate().getPublicKey().getAlgorithm();
		} catch (CertificateException e) {
			throw new CryptoApiException("CertificateException :" + e.getMessage());
		}
	}

	public String getAlgorithm() {
		return alg;
	}

	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return CryptoAPIKeyFormat;
	}

	public CapiKey getCAPIPrivateKey() {
		return capiKey;
	}

	public String getProviderName() {
		return capiKey.getProviderName();
	}

	public void flushPinCache() throws CryptoApiException {
		capiKey.flushPinCache();
	}
}
