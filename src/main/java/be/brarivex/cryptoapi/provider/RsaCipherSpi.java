package be.brarivex.cryptoapi.provider;

import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiRuntimeException;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA cipher over a CryptoAPI private key. Only DECRYPT_MODE produces output; in other modes
 * doFinal returns null or 0.
 */
public class RsaCipherSpi extends CapiCipherSpi {
	
	private final static Logger log = LoggerFactory.getLogger(RsaCipherSpi.class);

	public RsaCipherSpi() {

		super();
	}

	// ----------------------------------------------------------------
	// / Private methods
	// ----------------------------------------------------------------
	/**
	 * Decrypts Byte Data from byte array using the private key set by the init
	 * call and returns completed decrypted data in a byte array. Perform the
	 * actual decryption with provider specific methods.
	 * @param inputEncrypted The encrypted data as a byte array; its byte order
	 *        is reversed in place before decryption.
	 * @return The decrypted data as an Byte Array
	 */
	private byte[] decrypt(byte[] inputEncrypted) {

		log.debug("Deszyfrowanie RSA");

		log.debug("Odwrócenie kolejności bajtów w zaszyfrowanych danych");
		// CryptoAPI takes ciphertext in little-endian order while Java gives it big-endian, so the
		// bytes are reversed. This changes the array in place, which is why doFinal passes a copy
		// and not the caller's buffer.
		ArrayUtils.reverse(inputEncrypted);

		try {
			log.debug("Wywołanie JNI metoda: CryptDecrypt()");
			return new CryptoAPICalls().CryptDecrypt(((RsaCapiPrivateKey) this.key).getCAPIPrivateKey().keyHandler(), 0, true, 0, inputEncrypted);
		} catch (CryptoApiException ex) {
			throw new CryptoApiRuntimeException(ex);
		}
	}
	
	/**
	 * Decrypts Byte Data from byte array using the private key set by the init
	 * call and returns completed decrypted data in the supplied buffer. Perform the
	 * actual decryption with provider specific methods.
	 * @param inputEncrypted Encrypted data as a byte array.
	 * @param output The supplied buffer to store the decrypted output.
	 * @param outputOffset The offset to use for storing into the supplied buffer.
	 * @return The number of bytes written into the supplied buffer.
	 * @throws ShortBufferException If the supplied buffer was too small.
	 */
	private int decryptInto(byte[] inputEncrypted, byte[] output, int outputOffset) throws ShortBufferException {

		log.debug("Deszyfrowanie RSA");

		log.debug("Odwrócenie kolejności bajtów w zaszyfrowanych danych");
		ArrayUtils.reverse(inputEncrypted);

		try {
			log.debug("Wywołanie JNI metoda: CryptDecrypt()");
			byte[] decryptedBytes = new CryptoAPICalls().CryptDecrypt(((RsaCapiPrivateKey) this.key).getCAPIPrivateKey().keyHandler(), 0, true, 0, inputEncrypted);
			
			// The size is checked before any byte is copied, so on ShortBufferException the output
			// buffer is left unchanged. For example, 256 decrypted bytes at offset 10 need an
			// output of at least 266 bytes.
			if((outputOffset + decryptedBytes.length) > output.length){
				log.error("Wielkoś odszyfrowanych danych jest zbyt duża");
				throw new ShortBufferException();
			}
			
			log.debug("Wstawienie odszyfrowanych danych do podanego bufora");
			for(byte b : decryptedBytes){
				output[ outputOffset++] = b; 
			}
			
			return decryptedBytes.length;
			
		} catch (CryptoApiException ex) {
			throw new CryptoApiRuntimeException(ex);
		}
	}

	// ----------------------------------------------------------------

	@Override protected int engineGetBlockSize() {
		// Block size is the modulus length. The key must have been set by init first.
		return ((RsaCapiPrivateKey) this.key).getModulusLength();
	}

	@Override protected void engineInit(int mode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException {
		 

		log.debug("Wywołanie metody engineInit(mode, key, algorithmParameters, secureRandom) (algorytm RSA)");

		// The key type is checked before the base class runs its platform and mode checks, so a
		// wrong key fails with InvalidKeyException on any platform.
		if (!(key instanceof RsaCapiPrivateKey)) {
			throw new InvalidKeyException("The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}

		super.engineInit(mode, key, algorithmParameters, secureRandom);
	}

	@Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidKeyException {
		 

		log.debug("Wywołanie metody engineInit(mode, key, algorithmParameterSpec, secureRandom) (algorytm RSA)");

		if (!(key instanceof RsaCapiPrivateKey)) {
			throw new InvalidKeyException("The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}

		super.engineInit(mode, key, algorithmParameterSpec, secureRandom);
	}

	@Override protected void engineInit(int mode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		 

		log.debug("Wywołanie metody engineInit(mode, key, secureRandom) (algorytm RSA)");

		if (!(key instanceof RsaCapiPrivateKey)) {
			throw new InvalidKeyException("The key must be an instance of CryptoAPIRSAPrivateCrtKey.");
		}

		super.engineInit(mode, key, secureRandom);
	}

	@Override protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException {

		log.debug("Wywołanie metody doFinal(input, inputStartOffset, inputSize) algorytm RSA");

		if (null == input) {
			throw new IllegalArgumentException("Parameter input is null.");
		}

		// The offset must index an existing byte, so an empty input array is always rejected. The
		// end of the range must not pass the array's length.
		if (inputOffset < 0 || inputOffset >= input.length || inputOffset + inputLen > input.length) {
			throw new IllegalBlockSizeException();
		}

		// Copy the requested part of the input
		byte[] doFinalInput = ArrayUtils.subarray(input, inputOffset, inputOffset + inputLen);

		switch (this.mode) {
			case Cipher.DECRYPT_MODE:
				return decrypt(doFinalInput);
			default:
				return null;
		}
	}
	
	@Override protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException {

		log.debug("Wywołanie metody doFinal(input, inputStartOffset, inputSize, output, outputStartOffset) algorytm RSA");

		if (null == input) {
			throw new IllegalArgumentException("Parameter input is null.");
		}

		if (null == output) {
			throw new IllegalArgumentException("Parameter output is null.");
		}

		if (inputOffset < 0 || inputOffset >= input.length || inputOffset + inputLen > input.length) {
			throw new IllegalBlockSizeException();
		}
		
		// outputOffset must point inside output. The remaining room is checked only after
		// decryption, when the result length is known.
		if (outputOffset < 0 || outputOffset >= output.length){
			throw new ShortBufferException();
		}

		// Copy the requested part of the input
		byte[] doFinalInput = ArrayUtils.subarray(input, inputOffset, inputOffset + inputLen);

		switch (this.mode) {
			case Cipher.DECRYPT_MODE:
				return decryptInto(doFinalInput, output, outputOffset);
			default:
				return 0;
		}
	}
}
