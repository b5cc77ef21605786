package pl.pelritec.socrates.cryptoagent.crypto.agent.base.key;

import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/**
 * The paired keys, kept in memory for the life of the agent. Safe to read while another thread
 * adds a key.
 */
@Singleton
public class MemoryPublicKeyStore implements PublicKeyStore {

    private final CopyOnWriteArrayList<RSAPublicKey> publicKeys = new CopyOnWriteArrayList<>();

    /**
     * A read-only view, in the order the keys were added.
     */
    @Override
    public List<RSAPublicKey> getPublicKeys() {
        return Collections.unmodifiableList(publicKeys);
    }

    /**
     * Adds the key unless an equal key is already held.
     */
    @Override
    public void addPublicKey(RSAPublicKey publicKey) {
        publicKeys.addIfAbsent(publicKey);
    }
}
