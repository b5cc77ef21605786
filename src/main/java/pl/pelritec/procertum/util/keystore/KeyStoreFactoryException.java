package pl.pelritec.procertum.util.keystore;

/** A key store could not be made. */
public class KeyStoreFactoryException extends Exception {
    public KeyStoreFactoryException(Throwable cause) {
        super(cause);
    }
}
