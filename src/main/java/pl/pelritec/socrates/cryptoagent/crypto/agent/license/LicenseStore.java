/*
 * In-memory cache of license status per domain. store records a status only when the domain has
 * none yet. checkAndStore queries LicenseClient with the type from the license.type property and
 * always overwrites the entry. getLicenseInfo is empty for domains that were never stored.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.AgentProperties;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStatus;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStoreApi;

@Singleton
public class LicenseStore implements LicenseStoreApi {

    private static final String LICENSE_TYPE_KEY = "license.type";
    private static final Logger LOG = LoggerFactory.getLogger(LicenseStore.class);

    private final Map<String, LicenseStatus> licenses;
    private final AgentProperties properties;

    public LicenseStore() {
        this.licenses = new HashMap<>();
        this.properties = AgentProperties.getInstance();
    }

    @Override
    public void store(String domain, LicenseStatus status) {
        if(domain == null || status == null){
            return;
        }
        // First write wins. store("a", VALID) followed by store("a", EXPIRED) keeps VALID, and
        // only checkAndStore replaces it.
        if(!licenses.containsKey(domain)) {
            licenses.put(domain, status);
        }
    }

    @Override
    public void checkAndStore(String domain) {
        if(domain == null){
            return;
        }
        LicenseClient client = new LicenseClient();
        // Fallback used when the property is missing or not a number, since Integer.parseInt
        // throws NumberFormatException for both null and bad text.
        int type = 1;
        try {
            type = Integer.parseInt(properties.getProperty(LICENSE_TYPE_KEY));
        }catch (NumberFormatException e){
            LOG.error("Cannot parse license type", e);
        }
        LicenseStatus licenseInfo = client.getLicenseInfo(domain, type);
        // Stored even when the lookup failed and LicenseClient returned NO_LICENSE.
        licenses.put(domain, licenseInfo);
    }

    @Override
    public Optional<LicenseStatus> getLicenseInfo(String domain) {
        return Optional.ofNullable(licenses.get(domain));
    }
}
