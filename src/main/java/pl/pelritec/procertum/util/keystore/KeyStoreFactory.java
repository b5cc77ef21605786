package pl.pelritec.procertum.util.keystore;

import java.security.KeyStore;

/** Makes key stores. */
public final class KeyStoreFactory {
    private KeyStoreFactory() {
    }

    /** A new, empty in-memory key store of the platform's default type. */
    public static KeyStore createEmptyKeystore() throws KeyStoreFactoryException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            throw new KeyStoreFactoryException(e);
        }
    }
}
