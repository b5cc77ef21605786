package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.AgentProperties;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStatus;

public class LicenseClient {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseClient.class);

    public static String getDomainName(String url){
        if(url == null){
            LOG.info("Provided uri to parse is null");
            return null;
        }
        URI uri ;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            LOG.error("Cannot parse uri", e);
            return null;
        }
        // The host is null for URIs without an authority. For example, "example.com" without a
        // scheme parses but has no host.
        String host = uri.getHost();
        if(host == null){
            LOG.warn("Cannot retrieve domain from uri {}", uri);
            return null;
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public LicenseStatus getLicenseInfo(String domain, int type) {
        LicenseStatus status = LicenseStatus.NO_LICENSE;
        // The argument must be a full URL. A bare host yields null here, and the method returns
        // NO_LICENSE without any network call.
        String domainName = getDomainName(domain);
        if(domainName == null){
            return status;
        }
        String serviceUrl = AgentProperties.getInstance().getProperty("license.service.url");
        Client vymireClient = null;
        Response vymireResponse = null;
        try {
            vymireClient = new ResteasyClientBuilder().httpEngine(new URLConnectionEngine()).build();
            vymireResponse = vymireClient.target(serviceUrl + "?domain=" + domainName + "&type=" + type)
                    .request("text/plain").get();
            // valueOf needs an exact constant name. A reply such as "valid" or "VALID\n" throws,
            // and the catch below turns it into NO_LICENSE.
            return LicenseStatus.valueOf(vymireResponse.readEntity(String.class));
        } catch (Exception e) {
            LOG.error("Error while getting license info.", e);
            return status;
        } finally {
            vymireClient.close();
            if (null != vymireResponse) {
                vymireResponse.close();
            }
        }

    }
}
