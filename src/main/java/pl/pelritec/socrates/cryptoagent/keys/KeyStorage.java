/*
 * Contract for storing a key pair and later retrieving its private key by the matching public key;
 * KeyType lists the algorithm names used.
 */
package pl.pelritec.socrates.cryptoagent.keys;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import pl.pelritec.socrates.cryptoagent.keys.exception.CryptoException;

public interface KeyStorage {
	
	void save(KeyPair keyPair) throws CryptoException;
	
	PrivateKey load(PublicKey publicKey) throws CryptoException;
	
	enum KeyType {
		RSA,
		EC
	}
	
}
