package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This class provides a {@link java.security.SecureRandomSpi} implementation
 * which ignores calls to {@link #engineSetSeed(byte[])} except for the special
 * case that it is used via delegation to a software
 * {@link java.security.SecureRandom} engine.
 * 
 */
public class PKCS11RandomNoSetSeedSpi extends PKCS11RandomSpi {

    /**
     * Constructor.
     * 
     */
    public PKCS11RandomNoSetSeedSpi () {
        super();
    }

    /**
     * Constructor.
     * 
     * @param tokenManager
     *          The token manager from which we can get a token.
     * 
     */
    public PKCS11RandomNoSetSeedSpi (TokenManager tokenManager) {
        super(tokenManager);
    }

    /**
     * Set a seed for the random number generator.
     * 
     * @param seedBytes
     *          The seed bytes.
     */
    protected void engineSetSeed (byte[] seedBytes) {
        // A null seed is rejected even when the token path would drop it, so callers see the same
        // rule in both modes.
        if (seedBytes == null) {
            throw new NullPointerException("Argument \"seedBytes\" must not be null.");
        }

        // setting a seed on the token itself is silently ignored
        if (useSoftwareDelegation_) {
            // Only the software engine takes the seed; no token session is opened for a setSeed
            // call.
            softwareDelegate_.setSeed(seedBytes);
        }
    } // engineSetSeed

}
