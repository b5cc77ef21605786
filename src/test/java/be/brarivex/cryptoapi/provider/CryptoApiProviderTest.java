/*
 * Checks the CryptoAPI bridge provider and its native structures on a JVM that is not on Windows,
 * where the native layer cannot load. The first test adds providers to the JVM-wide Security list
 * and removes every provider it added in a finally block, so later tests see the list as it was.
 * The second builds structures that need no native memory and checks their zero defaults, their
 * little-endian reading and the errors of calls that would reach the native layer.
 */
package be.brarivex.cryptoapi.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import be.brarivex.nativecall.NativeStructException;
import be.brarivex.nativecall.NativeValue;
import be.brarivex.nativecall.cryptoapi.CertUsageMatch;
import be.brarivex.nativecall.cryptoapi.CryptDataBlob;
import be.brarivex.nativecall.cryptoapi.CryptStatusPair;
import be.brarivex.nativecall.cryptoapi.CryptoAPICalls;
import be.brarivex.nativecall.cryptoapi.CryptoApiException;
import be.brarivex.nativecall.cryptoapi.RsaPublicKeyBlob;
import be.brarivex.utils.OperatingSystem;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.ProviderRegistry;

class CryptoApiProviderTest {

	@Test
	void installsOffWindowsAndFailsPlainly() throws Exception {
		// Skipped on Windows, where the library would load and the expected failures would not
		// happen.
		assumeFalse(OperatingSystem.isWindows());
		java.util.List<java.security.Provider> before = java.util.Arrays.asList(Security.getProviders());
		new ProviderRegistry(); // constructs CryptoAPIProvider, installs IAIK beside the JDK's providers
		assertNotNull(Security.getProvider("IAIK"));
		CryptoAPIProvider provider = new CryptoAPIProvider();
		// addProvider returns the position given, or -1 when a provider of that name is already
		// installed, so a positive result shows the name was free.
		assertTrue(Security.addProvider(provider) > 0);
		try {
			assertSame(provider, Security.getProvider("MicrosoftCryptoAPIBridge"));
			KeyStore ks = KeyStore.getInstance("CryptoAPI", "MicrosoftCryptoAPIBridge");
			// The stream carries the store name; loading it reaches the native layer, so the
			// failure surfaces as an IOException whose cause is the NativeStructException, with a
			// message saying the platform is not Windows.
			IOException e = assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream("ROOT".getBytes()), null));
			assertInstanceOf(NativeStructException.class, e.getCause());
			assertTrue(e.getMessage().contains("not on Windows"), e.getMessage());
			// its RSA cipher takes only CryptoAPI keys; the library itself refuses to load off Windows
			Cipher rsa = Cipher.getInstance("RSA", provider);
			assertThrows(java.security.InvalidKeyException.class,
			    () -> rsa.init(Cipher.DECRYPT_MODE, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
			// Constructing the native call wrapper fails as well, and the exception carries error
			// code 0.
			assertEquals(0, assertThrows(CryptoApiException.class, CryptoAPICalls::new).getErrorCode());
		} finally {
			// Compares with the snapshot taken at the start, so IAIK and this provider are both
			// removed whatever failed in between.
			for (java.security.Provider installed : Security.getProviders()) {
				if (!before.contains(installed)) {
					Security.removeProvider(installed.getName());
				}
			}
		}
	}

	@Test
	void structuresWithoutNativeMemory() throws Exception {
		CryptDataBlob blob = new CryptDataBlob();
		assertEquals(0, blob.cbData().get());
		assertEquals(0, blob.data().read().length);
		assertEquals("magic: 0, bitlen:0, pubexp: 0, modulus len: 0", new RsaPublicKeyBlob().toString());
		// The four bytes are read little-endian: 78 56 34 12 gives 0x12345678.
		assertEquals(0x12345678, NativeValue.newInstance(new byte[] { 0x78, 0x56, 0x34, 0x12 }).get());
		assertThrows(NativeStructException.class, () -> new CertUsageMatch().Usage());
		// Eight bytes are refused, while the four bytes above are accepted.
		assertThrows(NativeStructException.class, () -> NativeValue.newInstance(new byte[8]));
		// Reading a field of a pair built over a value fails when not on Windows, and the message
		// says so.
		NativeStructException e = assertThrows(NativeStructException.class, () -> new CryptStatusPair(0x1000).dwErrorStatus());
		assertTrue(e.getMessage().contains("not on Windows"));
	}
}
