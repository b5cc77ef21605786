/*
 * Unregisters every installed security provider whose name starts with IAIK PKCS#11. Matching
 * names are collected in a first loop and removed in a second one.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.provider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public final class ProviderCleaner {

    private ProviderCleaner() {

    }

    /**
     * Removes IAIK PKCS#11 providers.
     */
    public static void removeProviders() {
        final Provider[] providers = Security.getProviders();
        List<String> toRemove = new ArrayList<>();
        for (Provider p : providers) {
            String name = p.getName();
            if (name.startsWith("IAIK PKCS#11")) {
                toRemove.add(name);
            }
        }
        for (String name : toRemove) {
            // Security.removeProvider does nothing for a name that is no longer installed.
            Security.removeProvider(name);
        }
    }
}
