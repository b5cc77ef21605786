/*
 * Converts DESede key specs into PKCS#11 secret-key templates, and turns PKCS#11-backed DESede
 * keys back into specs. createKeyCreationTemplate first runs validateKeySpec, then picks the
 * two-key or three-key token type from the length of the key bytes. pkcs11GetKeySpec reads the key
 * material from the wrapped token key object and wraps it in whichever spec class the caller asked
 * for. The spec classes it compares against are looked up by name on first use and kept in static
 * fields.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEdeKeyFactory extends SecretKeyFactory {

	/**
	 * The name of this algorithm.
	 */
	protected final static String ALGORITHM_NAME = "DESede";

	/**
	 * These three static fields cache the Class objects that pkcs11GetKeySpec compares the
	 * requested spec class against; each stays null until its first lookup there and is reused
	 * afterwards.
	 */
	static Class secretKeySpecClass;
	
	static Class desEdeKeySpecClass;
	
	static Class pkcs11KeySpecClass;

	/**
	 * Loads a class by name; a missing class becomes a NoClassDefFoundError, which is an Error, so
	 * callers that handle only InvalidKeySpecException do not catch it.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
		// Validation runs before any bytes are read, so a null spec throws NullPointerException
		// and a SecretKeySpec naming another algorithm is rejected here.
		validateKeySpec(keySpec);

		byte[] byteValue;
		if (keySpec instanceof SecretKeySpec) {
		  SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
		  byteValue = secretKeySpec.getEncoded();
		} else if (keySpec instanceof DESedeKeySpec) {
			DESedeKeySpec desedeKeySpec = (DESedeKeySpec) keySpec;
			byteValue = desedeKeySpec.getKey();
		} else {
			throw new InvalidKeySpecException("The given key spec is invalid. It must be either aSecretKeySpec or a DESedeKeySpec.");
		}

		SecretKey secretKeyTemplate;

		// Exactly 16 bytes selects the two-key token type; any other length, such as the 24 bytes
		// of a full DESedeKeySpec, goes to the three-key type, and no length is rejected at this
		// point.
		if (byteValue.length == 16) {
			// use the 2-key variant
			DES2SecretKey key = new DES2SecretKey();
			key.getValue().setByteArrayValue(byteValue);

			secretKeyTemplate = key;
		} else {
			// use the 3-key variant
			DES3SecretKey key = new DES3SecretKey();
			key.getValue().setByteArrayValue(byteValue);

			secretKeyTemplate = key;
		}

		return secretKeyTemplate;
	} // createKeyCreationTemplate


	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	} // getAlgorithmName


	protected boolean isAlgorithmAccepted(String algorithm) {
		return ((algorithm != null) && (algorithm.equalsIgnoreCase(ALGORITHM_NAME)));
	}


	protected KeySpec pkcs11GetKeySpec(javax.crypto.SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");
		if (keySpecClass == null)
			throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
		
		// Only keys that wrap a PKCS#11 object can be read back; the token key object supplies the
		// raw bytes through extractKeyMaterial before the requested spec class is chosen.
		if (!(key instanceof IAIKPKCS11SecretKey))
		  throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");

		IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;
		Key keyObject = secretKey.getKeyObject();
		KeySpec keySpec;

		byte[] keyMaterial = extractKeyMaterial(keyObject);


	  // Class comparison uses equality, so a subclass of a spec class is not matched; the cached
	  // Class is loaded here on first use.
	  if (keySpecClass.equals((secretKeySpecClass != null) ? secretKeySpecClass : (secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec")))) {
		  keySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
		} else if (keySpecClass.equals((desEdeKeySpecClass != null) ? desEdeKeySpecClass : (desEdeKeySpecClass = classForName("javax.crypto.spec.DESedeKeySpec")))) {
			try {
				// DESedeKeySpec needs at least 24 bytes, so a 16-byte two-key value fails here and
				// is reported as an InvalidKeySpecException.
				keySpec = new DESedeKeySpec(keyMaterial);
			} catch (InvalidKeyException ex) {
				throw new InvalidKeySpecException("The key value of the given spec is invalid: " + ex.toString());
		  }
		} else if (keySpecClass.equals((pkcs11KeySpecClass != null) ? pkcs11KeySpecClass : (pkcs11KeySpecClass = classForName("iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec")))) {
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
			// The token key's private flag is passed to PKCS11KeySpec twice, once negated and once
			// as is, together with the key's token manager.
			BooleanAttribute privateAttribute = keyObject.getPrivate();
			boolean isPrivate = privateAttribute.getBooleanValue();

			keySpec = new PKCS11KeySpec(secretKeySpec, secretKey.getTokenManager(), null, !isPrivate,
					isPrivate);
		} else {
			throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either"
			    + "SecretKeySpec or DESedeKeySpec.");
		}
		return keySpec;
	} // pkcs11GetKeySpec


	protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException("Argument \"keySpec\" must not be null.");

		// A SecretKeySpec must name DESede, compared case-insensitively through
		// isAlgorithmAccepted, and must then pass isFormatAccepted. A DESedeKeySpec passes with no
		// further check, and any other type is refused.
		if (keySpec instanceof SecretKeySpec) {
			SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
			String algorithmName = secretKeySpec.getAlgorithm();
		  if (!isAlgorithmAccepted(algorithmName))
			  throw new InvalidKeySpecException("The algorithm of the given spec is unsupported: " + algorithmName);

			String keyFormat = secretKeySpec.getAlgorithm();
			if (!isFormatAccepted(keyFormat))
			  throw new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: " + keyFormat);
		} else if (!(keySpec instanceof DESedeKeySpec)) {
			throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
		}
	}

  
}
