/*
 * Tests the generateKey command in two modes. CARD makes the pair on the SoftHSM2 token, and LOCAL
 * keeps it in the agent's KeyStorage under user.home. Replies carry the public key as Base64 X.509
 * SubjectPublicKeyInfo, which publicKey decodes for the checks. The card test checks modulus size,
 * a PIN cache entry and that the key is on the token. The local test rebuilds the injector, as a
 * new run would, and checks that each stored private key signs data its returned public key
 * verifies.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.entry.Pkcs11Manager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.cache.PinCache;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;
import pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentInjector;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;
import pl.pelritec.socrates.cryptoagent.keys.KeyStorage;

class GenerateKeyHandlerTest {

	private static PublicKey publicKey(JsonObject reply, String algorithm) throws Exception {
		// An error reply has no result object, so this throws instead of returning a key.
		byte[] encoded = Base64.getDecoder().decode(reply.getJsonObject("result").getString("publicKey"));
		return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
	}

	@Test
	void cardMakesAnRsa2048PairOnTheToken() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		ManagementEndpoint endpoint = token.endpoint();
		// a PIN cached for one use stays cached when the request brings its own PIN
		PinCache cache = CryptoAgentInjector.getInjector().getInstance(PinCache.class);
		// The final 1 is the single use that the comment above refers to.
		cache.add(token.getSerialNumber(), false, new PinEntry(SoftHsmToken.PIN.toCharArray()), null, 1);
		JsonObject reply = token.send(endpoint, "{\"name\":\"generateKey\",\"parameters\":{\"mode\":\"CARD\","
				+ "\"cardInfo\":" + token.cardInfo() + ",\"keySize\":2048,\"pin\":\"" + SoftHsmToken.PIN + "\"}}");
		RSAPublicKey key = (RSAPublicKey) publicKey(reply, "RSA");
		// The modulus bit length confirms the requested keySize of 2048 reached the token.
		assertEquals(2048, key.getModulus().bitLength());
		// A non-null entry shows the request carrying its own PIN did not use up the cached one.
		assertNotNull(cache.get(token.getSerialNumber(), false));

		Pkcs11Manager manager = Pkcs11Manager.getInstance(token.driverPath());
		try {
			// Matched by modulus because the shared token also holds keys made by other tests.
			assertTrue(manager.getPublicKeys(token.getSerialNumber()).stream()
					.anyMatch(onToken -> ((RSAPublicKey) onToken).getModulus().equals(key.getModulus())));
		} finally {
			manager.finalize(null);
		}
	}

	@Test
	void cardWithAWrongPinFails() throws Exception {
		SoftHsmToken token = SoftHsmToken.get();
		JsonObject reply = token.send(token.endpoint(), "{\"name\":\"generateKey\",\"parameters\":{\"mode\":\"CARD\","
				+ "\"cardInfo\":" + token.cardInfo() + ",\"keySize\":2048,\"pin\":\"9999\"}}");
		// A PIN that differs from the token's makes the card fail; the blank PIN below gets the
		// invalid-parameter message instead.
		assertEquals("The key pair could not be generated", reply.getString("message"));
		reply = token.send(token.endpoint(), "{\"name\":\"generateKey\",\"parameters\":{\"mode\":\"CARD\","
				+ "\"cardInfo\":" + token.cardInfo() + ",\"keySize\":2048,\"pin\":\" \"}}");
		assertEquals("Invalid value of a parameter", reply.getString("message"));
	}

	@Test
	void localKeepsRsaAndEcKeysInTheStoreForTheNextRun() throws Exception {
		// Called first so that target/softhsm is on java.library.path before the injector is
		// built.
		SoftHsmToken.get();
		String home = System.getProperty("user.home");
		// Deleted so the store starts empty and the isDirectory check below shows that this run
		// created it.
		File agentHome = new File("target/agent-home").getAbsoluteFile();
		FileUtils.deleteDirectory(agentHome);
		System.setProperty("user.home", agentHome.getPath()); // the injector puts the store in ~/.cryptoagent
		try {
			// Re-initialised after user.home changes so the injector places the store under the
			// new home.
			CryptoAgentInjector.init(new pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions(new String[] { "-t", "en" }));
			ManagementEndpoint endpoint = CryptoAgentInjector.getInjector().getInstance(ManagementEndpoint.class);
			SoftHsmToken token = SoftHsmToken.get();
			PublicKey rsa = publicKey(token.send(endpoint,
					"{\"name\":\"generateKey\",\"parameters\":{\"mode\":\"LOCAL\",\"type\":\"RSA\",\"keySize\":2048}}"), "RSA");
			PublicKey ec = publicKey(token.send(endpoint,
					"{\"name\":\"generateKey\",\"parameters\":{\"mode\":\"LOCAL\",\"type\":\"EC\",\"keySize\":256}}"), "EC");
			((AutoCloseable) CryptoAgentInjector.getInjector().getInstance(KeyStorage.class)).close();
			// The store is closed before this check and before the second init, so its data is on
			// disk.
			assertTrue(new File(agentHome, ".cryptoagent/data").isDirectory());

			// A fresh injector reads back from disk what the first one wrote, as the next run of
			// the agent would.
			CryptoAgentInjector.init(new pl.pelritec.socrates.cryptoagent.crypto.agent.CommandLineOptions(new String[] { "-t", "en" }));
			KeyStorage store = CryptoAgentInjector.getInjector().getInstance(KeyStorage.class);
			try {
				// Each private key is looked up by its public key.
				assertPair("SHA256withRSA", store.load(rsa), rsa);
				assertPair("SHA256withECDSA", store.load(ec), ec);
			} finally {
				((AutoCloseable) store).close();
			}
		} finally {
			// Restored in finally so later tests in the same JVM see the real home even when an
			// assertion fails.
			System.setProperty("user.home", home);
		}
	}

	/**
	 * Signs "data" with the private key and verifies it with the public one, so the check passes
	 * only if the two form a pair; the algorithm must suit the key type.
	 */
	private static void assertPair(String algorithm, PrivateKey privateKey, PublicKey publicKey) throws Exception {
		byte[] data = "data".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(privateKey);
		signer.update(data);
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(publicKey);
		verifier.update(data);
		assertTrue(verifier.verify(signer.sign()));
	}
}
