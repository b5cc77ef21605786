package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;

import java.security.Key;

/**
 * Adds lookup of keys by KeyIdentifier to the CertificateDatabase lookups.
 */
public interface KeyDatabase extends CertificateDatabase{

    /**
     * Returns the key matching the KeyIdentifier.
     *
     * @param keyIdentifier the KeyIdentifier of the searched key
     * @return the key with the specified key identifier
     */
    public Key getKey(KeyIdentifier keyIdentifier);

}
