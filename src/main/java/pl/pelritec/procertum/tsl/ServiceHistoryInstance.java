/*
 * Read-only JAXB binding for one status record of a service: its type, names, identities and
 * status, the time that status began, and optional extensions. Values come only from
 * unmarshalling, since there are no setters.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceHistoryInstanceType", propOrder = { "serviceTypeIdentifier", "serviceName",
    "serviceDigitalIdentity", "serviceStatus", "statusStartingTime", "serviceInformationExtensions" })
public class ServiceHistoryInstance {
    // Type identifier and status are kept as raw strings; nothing here checks them against known
    // values.
    @XmlElement(name = "ServiceTypeIdentifier", required = true)
    protected String serviceTypeIdentifier;
    // Name and digital identity are wrapper list types, not single values.
    @XmlElement(name = "ServiceName", required = true)
    protected InternationalNames serviceName;
    @XmlElement(name = "ServiceDigitalIdentity", required = true)
    protected DigitalIdentityList serviceDigitalIdentity;
    @XmlElement(name = "ServiceStatus", required = true)
    protected String serviceStatus;
    // XMLGregorianCalendar keeps the dateTime as written, including any timezone offset, so
    // comparing it with other times needs care about zones.
    @XmlElement(name = "StatusStartingTime", required = true)
    protected XMLGregorianCalendar statusStartingTime;
    // The only element not marked required; it stays null when the record has no extensions.
    @XmlElement(name = "ServiceInformationExtensions")
    protected ExtensionList serviceInformationExtensions;

    public String getServiceTypeIdentifier() {
        return serviceTypeIdentifier;
    }

    public InternationalNames getServiceName() {
        return serviceName;
    }

    public DigitalIdentityList getServiceDigitalIdentity() {
        return serviceDigitalIdentity;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public XMLGregorianCalendar getStatusStartingTime() {
        return statusStartingTime;
    }

    public ExtensionList getServiceInformationExtensions() {
        return serviceInformationExtensions;
    }
}
