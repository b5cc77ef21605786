/*
 * Fixed snapshot of one license check. The status and domain are set by the constructor and only
 * read afterwards, and a null domain is reported as an empty Optional.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import com.google.inject.Singleton;

import java.util.Optional;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfoProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStatus;

@Singleton
public class LicenseHolder implements LicenseInfoProvider {
    private LicenseStatus licenseInfo;

    private String domain;

    public LicenseHolder(LicenseStatus licenseInfo, String domain) {
        this.licenseInfo = licenseInfo;
        this.domain = domain;
    }

    @Override
    public LicenseStatus getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }
}
