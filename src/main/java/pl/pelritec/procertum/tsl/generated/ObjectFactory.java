/*
 * Declares the trusted list's root element, so JAXB can marshal a TrustServiceStatusList as a
 * document root and recognise it when unmarshalling.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import pl.pelritec.procertum.tsl.TrustServiceStatusList;

/** The JAXB context of the trusted list: declares its root element over the types in pl.pelritec.procertum.tsl. */
@XmlRegistry
public class ObjectFactory {
    /**
     * Created once and shared by every element this factory makes; it must match the namespace and
     * name in the declaration below.
     */
    private static final QName TRUST_SERVICE_STATUS_LIST = new QName("http://uri.etsi.org/02231/v2#", "TrustServiceStatusList");

    @XmlElementDecl(namespace = "http://uri.etsi.org/02231/v2#", name = "TrustServiceStatusList")
    public JAXBElement<TrustServiceStatusList> createTrustServiceStatusList(TrustServiceStatusList value) {
        // A null scope makes this a global element rather than one local to an enclosing type.
        return new JAXBElement<TrustServiceStatusList>(TRUST_SERVICE_STATUS_LIST, TrustServiceStatusList.class, null, value);
    }
}
