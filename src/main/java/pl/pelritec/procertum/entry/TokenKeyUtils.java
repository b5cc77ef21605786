/*
 * Creates RSA key pairs on a PKCS#11 token and stores a private key with its certificate in a
 * token key store. There are two ways to generate a pair. One goes through the JCA
 * KeyPairGenerator of the IAIK provider, configured by a PKCS11KeyPairGenerationSpec. The other
 * calls generateKeyPair on an open session and wraps the resulting token objects as provider keys
 * through the TokenManager. Both build the same pair of templates: a persistent, non-extractable
 * private key, and a public key that shares its label and a random 20-byte id.
 */
package pl.pelritec.procertum.entry;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.utils.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

public class TokenKeyUtils {

	/**
	 * Generuje 2048 bitowy klucz asymetryczny typu RSA.
	 */
	public static KeyPair generateRSAKeyPair(IAIKPkcs11 provider, char[] label)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// Fixes the modulus length at 2048 bits and leaves the argument checks to the overload.
		return generateRSAKeyPair(provider, 2048, label);
	}

	/**
	 * Generuje klucz asymetryczny typu RSA na podanym tokenie. Oba klucze
	 * asymetryczne (prywatny i publiczny) otrzymuja ten sam identyfikator i
	 * etykiete.
	 * 
	 * @param provider
	 *            provider biblioteki IAIK
	 * @param keySize
	 *            dlugosc klucza w bitach
	 * @param label
	 *            nazwa utworzonego klucza asymetrycznego
	 * @return para kluczow asymetrycznych
	 */
	public static KeyPair generateRSAKeyPair(IAIKPkcs11 provider, int keySize, char[] label)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {

		if (provider == null) {
			throw new IllegalArgumentException("provider is null");
		}

		if (keySize <= 0) {
			throw new IllegalArgumentException("keySize must be grater than zero");
		}

		if (label == null) {
			throw new IllegalArgumentException("label is null");
		}

		KeyPair keyPair = null;

		// The same random id is written to both templates so the private and public objects on the
		// token can be matched to each other even when several pairs share a label.
		byte[] id = new byte[20];
		Random rnd = new Random();

		rnd.nextBytes(id);

		// The generator is looked up by the provider's name, so the provider must be registered
		// with the JCA, or NoSuchProviderException is thrown.
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", provider.getName());

		RSAPrivateKey privateKey = new RSAPrivateKey();
		// Sensitive and non-extractable keep the private value inside the token. Token=true makes
		// the object persistent, and private=true makes it reachable only after user login.
		privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
		privateKey.getExtractable().setBooleanValue(Boolean.FALSE);
		privateKey.getSign().setBooleanValue(Boolean.TRUE);
		privateKey.getDecrypt().setBooleanValue(Boolean.TRUE);
		privateKey.getToken().setBooleanValue(Boolean.TRUE);
		privateKey.getPrivate().setBooleanValue(Boolean.TRUE);
		privateKey.getLabel().setCharArrayValue(label);
		privateKey.getId().setByteArrayValue(id);

		RSAPublicKey publicKey = new RSAPublicKey();
		// The key length goes only into the public template, which is where RSA key generation
		// reads the modulus size.
		publicKey.getModulusBits().setLongValue((long) keySize);
		publicKey.getToken().setBooleanValue(Boolean.TRUE);
		publicKey.getLabel().setCharArrayValue(label);
		publicKey.getId().setByteArrayValue(id);
		// These three big-endian bytes, 0x01 0x00 0x01, encode the public exponent 65537.
		byte[] publicExponent = { 1, 0, 1 };
		publicKey.getPublicExponent().setByteArrayValue(publicExponent);
		publicKey.getVerify().setBooleanValue(Boolean.TRUE);

		// A read-write user session is requested because persistent objects are created and the
		// private key is a private object.
		PKCS11KeyPairGenerationSpec algorithmSpecification = new PKCS11KeyPairGenerationSpec(
				provider.getTokenManager(), publicKey, privateKey, PKCS11Spec.USE_READ_WRITE_SESSION,
				PKCS11Spec.USE_USER_SESSION);

		// The spec must be applied before generateKeyPair. Otherwise the generator does not create
		// the keys with these templates and this token.
		keyPairGenerator.initialize(algorithmSpecification);

		keyPair = keyPairGenerator.generateKeyPair();

		return keyPair;
	}

	/**
	 * Works like the provider-based overload but uses a session that the caller has already
	 * opened. That session must be able to create private token objects.
	 */
	public static KeyPair generateRSAKeyPair(TokenManager tokenManager, Session session,
			int keySize, char[] label) {

		if (session == null) {
			throw new IllegalArgumentException("session is null");
		}

		if (keySize <= 0) {
			throw new IllegalArgumentException("keySize must be grater than zero");
		}

		if (label == null) {
			throw new IllegalArgumentException("label is null");
		}

		byte[] id = new byte[20];
		Random rnd = new Random();

		rnd.nextBytes(id);

		RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
		privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
		privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getLabel().setCharArrayValue(label);
		privateKeyTemplate.getId().setByteArrayValue(id);

		RSAPublicKey publicKeyTemplate = new RSAPublicKey();
		publicKeyTemplate.getModulusBits().setLongValue((long) keySize);
		publicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getLabel().setCharArrayValue(label);
		publicKeyTemplate.getId().setByteArrayValue(id);
		byte[] publicExponent = { 1, 0, 1 };
		publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
		publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

		// Key generation runs on the token itself. The result holds only token object references,
		// not key material.
		iaik.pkcs.pkcs11.objects.KeyPair autoGeneratedKeys = session.generateKeyPair(
				Mechanism.RSA_PKCS_KEY_PAIR_GEN, publicKeyTemplate, privateKeyTemplate);

		// Wrapping the token objects as IAIK provider keys lets the returned KeyPair be used with
		// standard JCA signature and cipher APIs.
		IAIKPKCS11PublicKey pubKey = IAIKPKCS11PublicKey.create(tokenManager,
				autoGeneratedKeys.getPublicKey());
		IAIKPKCS11PrivateKey privKey = IAIKPKCS11PrivateKey.create(tokenManager,
				autoGeneratedKeys.getPrivateKey());

		return new KeyPair(pubKey, privKey);
	}

	/**
	 * Stores the key under an alias taken from the certificate's subject DN, with a one-element
	 * chain holding just that certificate.
	 */
	public static void addKeyAndCertificate(TokenKeyStore keyStore, PrivateKey privateKey,
			X509Certificate certificate) throws KeyStoreException {
		iaik.x509.X509Certificate[] chain = new iaik.x509.X509Certificate[1];
		try {
			chain[0] = Util.convertCertificate(certificate);
		} catch (CertificateException e) {
			// A certificate that cannot be converted to the IAIK type is reported as a
			// KeyStoreException, with the parse error as its cause.
			throw new KeyStoreException("Błąd podczas parsowania certyfikatu", e);
		}
		String baseAlias = null;

		if (chain != null && chain.length > 0) {
			baseAlias = chain[0].getSubjectDN().toString();
		} else {
			baseAlias = "Private Key";
		}

		// a taken alias gets a numeric suffix: "name(2)", "name(3)", ...
		String alias = baseAlias;
		// Worked example: if "CN=A" and "CN=A(2)" are both taken, the loop tries "CN=A(2)" and
		// then settles on "CN=A(3)".
		int idx = 2;
		while (keyStore.containsAlias(alias)) {
			alias = baseAlias + "(" + idx + ")";
			idx++;
		}

		// No password is passed, because the key already lives on the token and the store needs
		// none to protect it.
		keyStore.setKeyEntry(alias, privateKey, null, chain);
	}

}
