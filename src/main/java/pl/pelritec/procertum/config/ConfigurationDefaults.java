/*
 * Registers dash-less aliases for the four SHA-2 message digests in the platform's SUN security
 * provider, so a lookup by a name like SHA256 reaches the same engine as SHA-256. Constructing an
 * instance does the registration, and the change applies to the shared provider object.
 */
package pl.pelritec.procertum.config;

import java.security.Provider;
import java.security.Security;

public class ConfigurationDefaults {


    public ConfigurationDefaults() {
        registerDigestAliases();
    }

    /**
     * metoda rejestruje aliasy
     */
    private void registerDigestAliases() {

        Provider sunProv = Security.getProvider("SUN");
        if (sunProv == null) { return; }

        addAliasIfMissing(sunProv, "MessageDigest.SHA-224", "MessageDigest.SHA224");
        addAliasIfMissing(sunProv, "MessageDigest.SHA-256", "MessageDigest.SHA256");
        addAliasIfMissing(sunProv, "MessageDigest.SHA-384", "MessageDigest.SHA384");
        addAliasIfMissing(sunProv, "MessageDigest.SHA-512", "MessageDigest.SHA512");
    }

    /**
     * An alias is added only when the main entry exists and the alias is still unset, so running
     * this twice changes nothing.
     */
    private void addAliasIfMissing(Provider sunProv, String main, String alias) {

        Object digestEngine = sunProv.get(main);

        if (digestEngine != null) {
            if (sunProv.get(alias) == null) {
                sunProv.put(alias, digestEngine);
            }

        }

    }
}
