/*
 * Narrows CapiPrivateKey to RSA: construction keeps the native key only if it is an RsaPublicKey.
 * The RSAPrivateCrtKey getters serve the modulus and public exponent from that key, while every
 * private or CRT part returns null. RsaCipherSpi requires this type and reads its key handle and
 * modulus length.
 */
package be.brarivex.cryptoapi.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.rsa.CapiKey;
import be.brarivex.rsa.CryptoContext;
import be.brarivex.rsa.RsaPublicKey;

/**
 * Represents an RSAPrivateCrtKey object that can interface with Windows'
 * Crypto-API.
 */
public class RsaCapiPrivateKey extends CapiPrivateKey implements RSAPrivateCrtKey {

	private RsaPublicKey rsaKey = null;

	/**
	 * Fails with CryptoApiException when the key is another CapiKey type, so rsaKey is non-null on
	 * any constructed instance.
	 */
	public RsaCapiPrivateKey(CryptoContext ctx, char[] passw) throws CryptoApiException {
		super(ctx, passw);
		CapiKey key = super.getCAPIPrivateKey();
		if (key instanceof RsaPublicKey) {
			rsaKey = (RsaPublicKey) key;
		} else {
			throw new CryptoApiException("key is not a CAPIRSAPrivateKey instance.");
		}
	}

	/**
	 * Not available; always returns null.
	 */
	@Override public BigInteger getPrivateExponent() {
		return null;
	}

	/**
	 * Returns "RSA".
	 * 
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override public String getAlgorithm() {
		// Fixed value, unlike the parent's name taken from the certificate.
		return "RSA";
	}

	@Override public RsaPublicKey getCAPIPrivateKey() {
		return rsaKey;
	}

	@Override public byte[] getEncoded() {
		return super.getEncoded();
	}

	@Override public String getFormat() {
		return super.getFormat();
	}

	@Override public BigInteger getModulus() {
		// new BigInteger(byte[]) reads the array as a big-endian two's-complement number.
		return new BigInteger(rsaKey.getModulus());
	}

	public int getModulusLength() {
		return rsaKey.getModulusLength();
	}

	/**
	 * Like the private exponent, the CRT values and primes are not available here and all return
	 * null.
	 */
	@Override public BigInteger getCrtCoefficient() {
		return null;
	}

	@Override public BigInteger getPrimeExponentP() {
		return null;
	}

	@Override public BigInteger getPrimeExponentQ() {
		return null;
	}

	@Override public BigInteger getPrimeP() {
		return null;
	}

	@Override public BigInteger getPrimeQ() {
		return null;
	}

	@Override public BigInteger getPublicExponent() {
		// The exponent is widened to BigInteger, for example 65537.
		return BigInteger.valueOf(rsaKey.getPublicExponent());
	}
}
