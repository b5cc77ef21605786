/*
 * Base cipher engine for Windows CryptoAPI keys. Each engineInit overload first rejects
 * non-Windows hosts, then rejects a mode outside Cipher.ENCRYPT_MODE to UNWRAP_MODE, then stores
 * the key and mode in the protected fields. Subclasses such as RsaCipherSpi read those fields
 * during doFinal. Parameters are ignored, and the update, wrap, IV, size and parameter methods
 * answer with null, 0 or nothing. Block size and the final transform are left to subclasses, so
 * all data must pass through a single doFinal call.
 */
package be.brarivex.cryptoapi.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import be.brarivex.utils.OperatingSystem;

public abstract class CapiCipherSpi extends CipherSpi {

	private final static Logger log = LoggerFactory.getLogger(CapiCipherSpi.class);

	/**
	 * The key of this cipher.
	 */
	protected Key key;

	/**
	 * The mode of this cipher. See javax.crypto.Cipher for details.
	 */
	protected int mode = 0;

	/**
	 * The secure random object to be used.
	 */
	protected SecureRandom secureRandom;

	public CapiCipherSpi() {
	}

	// ----------------------------------------------------------------
	// / CipherSpi overridden methods
	// ----------------------------------------------------------------
	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException {
		log.debug("Wywołanie metody engineInit(mode, key, algorithmParameters, secureRandom)");

		// Checked before the mode, so on other systems a bad mode still yields InvalidKeyException
		// rather than IllegalArgumentException.
		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException("Only available on Windows Operating System.");
		}

		// Accepts 1 to 4 (encrypt, decrypt, wrap, unwrap). Mode 0, the field's default before
		// init, or mode 5 throws IllegalArgumentException, which is unchecked and not declared.
		if (mode < Cipher.ENCRYPT_MODE || mode > Cipher.UNWRAP_MODE) {
			throw new IllegalArgumentException("Incorrect cipher mode.");
		}

		// The key is stored as given, with no type or null check; RsaCipherSpi checks the type
		// before calling here. A second init overwrites both fields.
		this.key = key;
		this.mode = mode;

		// Not using AlgorithmParameters.
	}

	/**
	 * Same checks as the overload above; the spec and the random source are dropped, so
	 * secureRandom keeps whatever an earlier init stored.
	 */
	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException {
		log.debug("Wywołanie metody engineInit(mode, key, algorithmParameterSpec, secureRandom)");

		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException("Only available on Windows Operating System.");
		}

		if (mode < Cipher.ENCRYPT_MODE || mode > Cipher.UNWRAP_MODE) {
			throw new IllegalArgumentException("Incorrect cipher mode.");
		}

		this.key = key;
		this.mode = mode;

		// Not using AlgorithmParameterSpec
	}

	/**
	 * Only this overload records secureRandom; no method shown here reads it.
	 */
	@Override
	protected void engineInit(int mode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		log.debug("Wywołanie metody engineInit(mode, key, secureRandom)");

		if (!OperatingSystem.isWindows()) {
			throw new InvalidKeyException("Only available on Windows Operating System.");
		}

		if (mode < Cipher.ENCRYPT_MODE || mode > Cipher.UNWRAP_MODE) {
			throw new IllegalArgumentException("Incorrect cipher mode.");
		}

		this.key = key;
		this.mode = mode;
		this.secureRandom = secureRandom;
	}

	/**
	 * Cipher.getIV passes this null through, so callers get no IV.
	 */
	@Override
	protected byte[] engineGetIV() {
		log.debug("Wywołanie metody engineGetIV()");

		// IV not available
		return null;
	}

	/**
	 * Returns 0 for any inputLen, so a caller sizing an output buffer from Cipher.getOutputSize
	 * gets a zero length.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		log.debug("Wywołanie metody engineGetOutputSize(i)");

		// Not used.
		return 0;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		log.debug("Wywołanie metody engineGetParameters()");

		// Not used.
		return null;
	}

	@Override
	protected void engineSetMode(String modeName) {
		log.debug("Wywołanie metody engineSetMode(s)");

		// Not used.
	}

	@Override
	protected void engineSetPadding(String padding) {
		log.debug("Wywołanie metody engineSetPadding(s)");

		// Not used.
	}

	/**
	 * Writes nothing and reports 0 bytes; input given to update is not kept for doFinal.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		log.debug("Wywołanie metody engineUpdate(input, inputOffset, inputLen, output, outputOffset)");

		// Not used.
		return 0;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		log.debug("Wywołanie metody engineUpdate(input, inputOffset, inputLen)");

		// Not used.
		return null;
	}

	/**
	 * Returns null instead of wrapped bytes, even in WRAP_MODE, which init accepts.
	 */
	@Override
	protected byte[] engineWrap(Key key) {
		log.debug("Wywołanie metody engineWrap(key)");

		// Not used.
		return null;
	}
}
