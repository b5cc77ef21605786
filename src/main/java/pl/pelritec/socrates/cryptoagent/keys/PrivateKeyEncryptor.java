/*
 * Password-encrypts a private key into a DER-encoded EncryptedPrivateKeyInfo and reverses it.
 * encrypt derives a PBE key from the phrase with a fresh random salt and encrypts the key's PKCS#8
 * encoding. It stores the algorithm, salt and iteration count beside the ciphertext. decrypt reads
 * those parameters back from the blob, so it only needs the blob, the phrase and the key
 * algorithm.
 */
package pl.pelritec.socrates.cryptoagent.keys;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PrivateKeyEncryptor {
	
	/**
	 * Salt length in bytes; each encrypt call draws a new salt, so equal keys and phrases still
	 * give different output.
	 */
	private static final int SALT_SIZE = 8;
	private static final String ALGORITHM = "PBEWithSHA1AndDESede";
	private static final int ITERATION_COUNT = 20;
	
	private byte[] generateSalt() {
		final SecureRandom random = new SecureRandom();
		final byte[] result = new byte[SALT_SIZE];
		random.nextBytes(result);
		return result;
	}
	
	public byte[] encrypt(PrivateKey key, char[] phrase) throws
	  IOException,
	  InvalidAlgorithmParameterException,
	  InvalidKeyException,
	  NoSuchAlgorithmException,
	  InvalidKeySpecException,
	  InvalidParameterSpecException,
	  BadPaddingException,
	  IllegalBlockSizeException,
	  NoSuchPaddingException {
		// One parameterSpec feeds both the cipher and the AlgorithmParameters. This way the salt
		// and iteration count recorded in the result are exactly the ones used to encrypt.
		final PBEParameterSpec parameterSpec = new PBEParameterSpec(generateSalt(), ITERATION_COUNT);
		final PBEKeySpec keySpec = new PBEKeySpec(phrase);
		final SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
		final AlgorithmParameters parameters = AlgorithmParameters.getInstance(ALGORITHM);
		parameters.init(parameterSpec);
		final Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
		final EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(parameters, cipher.doFinal(key.getEncoded()));
		return keyInfo.getEncoded();
	}
	
	public PrivateKey decrypt(byte[] secret, KeyStorage.KeyType keyType, char[] phrase) throws
	  IOException,
	  InvalidKeyException,
	  NoSuchAlgorithmException,
	  InvalidKeySpecException {
		final EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(secret);
		// The PBE algorithm is read from the blob rather than the constant, so decryption follows
		// whatever was recorded when the key was encrypted.
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyInfo.getAlgName());
		final SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(phrase));
		final PKCS8EncodedKeySpec keySpec = keyInfo.getKeySpec(secretKey);
		// keyType.name(), either "RSA" or "EC", picks the KeyFactory that rebuilds the key from
		// the decrypted PKCS#8 spec. A phrase that cannot decrypt the blob makes getKeySpec throw
		// InvalidKeyException.
		return KeyFactory.getInstance(keyType.name())
		  .generatePrivate(keySpec);
	}
}
