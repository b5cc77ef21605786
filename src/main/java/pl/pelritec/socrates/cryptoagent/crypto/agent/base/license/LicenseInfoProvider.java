/*
 * Exposes the current license status and, if known, its domain.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Optional;

public interface LicenseInfoProvider {
    LicenseStatus getLicenseInfo();
    Optional<String> getDomain();
}
