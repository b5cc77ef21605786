/*
 * Contract for a collection of RSA public keys that can be listed and extended.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.key;

import java.security.interfaces.RSAPublicKey;
import java.util.List;

public interface PublicKeyStore {
	
	List<RSAPublicKey> getPublicKeys();

	void addPublicKey(RSAPublicKey publicKey);

	
}
