/*
 * JAXB binding of the trusted-list root, read and written through its fields: the provider list is
 * a child element and the tag is an attribute. It has no root-element annotation, so it is
 * unmarshalled only through the generated ObjectFactory's element declaration, wrapped in a
 * JAXBElement.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** The trusted list (TrustStatusListType); its root element is declared in the generated ObjectFactory. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustStatusListType", propOrder = { "trustServiceProviderList" })
public class TrustServiceStatusList {
    @XmlElement(name = "TrustServiceProviderList")
    protected TrustServiceProviderList trustServiceProviderList;
    // Null when the TSLTag attribute is absent; attributes take no part in propOrder.
    @XmlAttribute(name = "TSLTag")
    protected String tslTag;

    public TrustServiceProviderList getTrustServiceProviderList() {
        return trustServiceProviderList;
    }

    public void setTrustServiceProviderList(TrustServiceProviderList value) {
        this.trustServiceProviderList = value;
    }

    public String getTSLTag() {
        return tslTag;
    }

    public void setTSLTag(String value) {
        this.tslTag = value;
    }
}
