/*
 * Contract for caching license statuses per domain, stored directly or after a check.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Optional;

public interface LicenseStoreApi {
    void store(String domain, LicenseStatus status);
    void checkAndStore(String domain);
    Optional<LicenseStatus> getLicenseInfo(String domain);
}
