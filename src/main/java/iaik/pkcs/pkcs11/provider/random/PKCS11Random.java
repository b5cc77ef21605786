package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This class provides a random number generator chip on an PKCS#11 token.
 * 
 * @see java.security.SecureRandom
 * 
 */
public class PKCS11Random extends SecureRandom {
    /**
     * Constructor.
     * 
     */
    public PKCS11Random () {
        super(new PKCS11RandomSpi(), IAIKPkcs11.getProviderInstance(1));
    }

    /**
     * Constructor.
     * 
     * @param provider
     *          The provider to use.
     * 
     */
    public PKCS11Random (IAIKPkcs11 provider) {
        // The SPI and the provider share one token manager, so random bytes come from the token
        // this provider is bound to.
        super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
    }

    /**
     * Constructor.
     * 
     * @param spi
     *          TheSpi to use.
     * @param provider
     *          The provider to use.
     * 
     */
    public PKCS11Random (SecureRandomSpi spi, IAIKPkcs11 provider) {
        super(spi, provider);
    }

}
