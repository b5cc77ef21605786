/*
 * Collects the TrustServiceProvider elements into one live Java list; each provider in turn holds
 * its information and its services.
 */
package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustServiceProviderListType", propOrder = {
    "trustServiceProvider"
})
public class TrustServiceProviderList {

    @XmlElement(name = "TrustServiceProvider", required = true)
    protected List<TrustServiceProvider> trustServiceProvider;

    // Creates the list lazily so it is never null; adding to the returned list is the only way to
    // add providers, since there is no setter.
    public List<TrustServiceProvider> getTrustServiceProvider() {
        if (trustServiceProvider == null) {
            trustServiceProvider = new ArrayList<TrustServiceProvider>();
        }
        return this.trustServiceProvider;
    }
}
