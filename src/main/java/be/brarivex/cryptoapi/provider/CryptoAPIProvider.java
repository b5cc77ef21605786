package be.brarivex.cryptoapi.provider;

import java.security.Provider;

/**
 * JCA provider "MicrosoftCryptoAPIBridge" over Windows CryptoAPI: KeyStore "CryptoAPI" (a Windows
 * system certificate store, named by the load stream) and Cipher "RSA" (decryption with its keys).
 * It installs on any OS; its services fail plainly where the Windows host is missing.
 */
public class CryptoAPIProvider extends Provider {

	public CryptoAPIProvider() {
		super("MicrosoftCryptoAPIBridge", "1.0", "Windows CryptoAPI bridge (KeyStore CryptoAPI, Cipher RSA)");
		put("KeyStore.CryptoAPI", CapiKeyStoreSpi.class.getName());
		put("Cipher.RSA", RsaCipherSpi.class.getName());
		// only CryptoAPI keys, so RSA ciphers for other keys are left to the other providers
		put("Cipher.RSA SupportedKeyClasses", RsaCapiPrivateKey.class.getName());
	}
}
