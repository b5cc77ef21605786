/*
 * Static helpers that classify a key by its algorithm name and report its size in bits.
 * getKeyLength tests RSA, then DSA, then the EC family, and casts the key to the matching
 * public-key interface to read the size.
 */
package pl.pelritec.socrates.cryptoagent.keys;

import java.security.Key;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa pomocnicza zawierająca metody użytkowe.
 */
public final class KeyUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(KeyUtils.class);
	
	private static final String EC = "EC";
	private static final String DSA = "DSA";
	private static final String RSA = "RSA";
	
	private KeyUtils() {
	}
	
	/**
	 * Returns -1 when the algorithm is unsupported or an EC-named key is not an ECPublicKey.
	 * Otherwise RSA gives the modulus bits (e.g. 2048), DSA the bit length of prime p, and EC the
	 * curve field size (e.g. 256 for a 256-bit prime curve).
	 */
	public static int getKeyLength(Key key) {
		int keyLength = -1;
		if (isRSA(key)) {
			keyLength = ((RSAPublicKey)key).getModulus().bitLength();
		} else if (isDSA(key)) {
			keyLength = ((DSAPublicKey)key).getParams().getP().bitLength();
		} else if (isECCFamilly(key)) {
			try {
				keyLength = ((ECPublicKey)key).getParams().getCurve().getField().getFieldSize();
			} catch (ClassCastException e) {
				LOG.error("Nieobsługiwany typ algorytmu ECC", e);
				keyLength = -1;
			}
		} else {
			LOG.error("Unsupported Key algorithm: " + key.getAlgorithm());
		}
		return keyLength;
	}
	
	/**
	 * Zwraca true, jeżeli klucz jest kluczem krzywych eliptycznych
	 */
	public static boolean isECCFamilly(Key key) {
		if (key == null) return false;
		// This is a case-sensitive prefix match, so "EC" and "ECDSA" both count, whereas the DSA
		// and RSA checks ignore case and need the whole name.
		return key.getAlgorithm().startsWith(EC);
	}
	
	/**
	 * Zwraca true, jeżeli klucz jest kluczem DSA
	 */
	public static boolean isDSA(Key key) {
		if (key == null) return false;
		return DSA.equalsIgnoreCase(key.getAlgorithm());
	}
	
	/**
	 * Zwraca true, jeżeli klucz jest kluczem RSA
	 */
	public static boolean isRSA(Key key) {
		if (key == null) return false;
		return RSA.equalsIgnoreCase(key.getAlgorithm());
	}
}
