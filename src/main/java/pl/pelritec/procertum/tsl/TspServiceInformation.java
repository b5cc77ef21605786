/*
 * Represents one service's description: type identifier, names, digital identities, status and the
 * time that status started, plus optional definition URIs, supply points and extensions. JAXB
 * reads and writes the nine fields directly and emits them in propOrder sequence. The accessors
 * are plain pass-throughs with no copying or checks, so any object handed to a setter stays shared
 * with the caller.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 *         <p/>
 *         The ServiceInformation complex type contains the description of the service as it is represented within the TSL.
 *         
 *         <p>Java class for TSPServiceInformationType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="TSPServiceInformationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServiceTypeIdentifier" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="ServiceName" type="{http://uri.etsi.org////2231/v2#}InternationalNamesType"/>
 *         &lt;element name="ServiceDigitalIdentity" type="{http://uri.etsi.org////2231/v2#}DigitalIdentityListType"/>
 *         &lt;element name="ServiceStatus" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="StatusStartingTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="SchemeServiceDefinitionURI" type="{http://uri.etsi.org////2231/v2#}NonEmptyMultiLangURIListType" minOccurs="0"/>
 *         &lt;element name="ServiceSupplyPoints" type="{http://uri.etsi.org////2231/v2#}ServiceSupplyPointsType" minOccurs="0"/>
 *         &lt;element name="TSPServiceDefinitionURI" type="{http://uri.etsi.org////2231/v2#}NonEmptyMultiLangURIListType" minOccurs="0"/>
 *         &lt;element name="ServiceInformationExtensions" type="{http://uri.etsi.org////2231/v2#}ExtensionsListType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServiceInformationType", propOrder = {
    "serviceTypeIdentifier",
    "serviceName",
    "serviceDigitalIdentity",
    "serviceStatus",
    "statusStartingTime",
    "schemeServiceDefinitionURI",
    "serviceSupplyPoints",
    "tspServiceDefinitionURI",
    "serviceInformationExtensions"
})
public class TspServiceInformation {

    // Holds the service type as an anyURI value kept in a plain String, so no URI syntax check
    // happens here.
    @XmlElement(name = "ServiceTypeIdentifier", required = true)
    protected String serviceTypeIdentifier;
    @XmlElement(name = "ServiceName", required = true)
    protected InternationalNames serviceName;
    // DigitalIdentityList creates its inner list lazily, but this reference itself stays null
    // until set or unmarshalled.
    @XmlElement(name = "ServiceDigitalIdentity", required = true)
    protected DigitalIdentityList serviceDigitalIdentity;
    // Status URI paired with statusStartingTime; setting one does not touch the other, so a caller
    // changing the status must update both.
    @XmlElement(name = "ServiceStatus", required = true)
    protected String serviceStatus;
    // Null when not set; the XMLGregorianCalendar keeps the dateTime as parsed, including its time
    // zone if one was given.
    @XmlElement(name = "StatusStartingTime", required = true)
    protected XMLGregorianCalendar statusStartingTime;
    // This field and tspServiceDefinitionURI share the NonEmptyMultiLangUriList type and are told
    // apart only by their element names.
    @XmlElement(name = "SchemeServiceDefinitionURI")
    protected NonEmptyMultiLangUriList schemeServiceDefinitionURI;
    @XmlElement(name = "ServiceSupplyPoints")
    protected ServiceSupplyPoints serviceSupplyPoints;
    @XmlElement(name = "TSPServiceDefinitionURI")
    protected NonEmptyMultiLangUriList tspServiceDefinitionURI;
    // Optional extension list; each Extension carries a Critical flag that consumers can read with
    // isCritical.
    @XmlElement(name = "ServiceInformationExtensions")
    protected ExtensionList serviceInformationExtensions;


    public String getServiceTypeIdentifier() {
        return serviceTypeIdentifier;
    }


    public void setServiceTypeIdentifier(String value) {
        this.serviceTypeIdentifier = value;
    }


    public InternationalNames getServiceName() {
        return serviceName;
    }


    public void setServiceName(InternationalNames value) {
        this.serviceName = value;
    }


    public DigitalIdentityList getServiceDigitalIdentity() {
        return serviceDigitalIdentity;
    }


    public void setServiceDigitalIdentity(DigitalIdentityList value) {
        this.serviceDigitalIdentity = value;
    }


    public String getServiceStatus() {
        return serviceStatus;
    }


    public void setServiceStatus(String value) {
        this.serviceStatus = value;
    }


    // Returns the stored calendar itself, which is mutable, so changes made by the caller alter
    // this object.
    public XMLGregorianCalendar getStatusStartingTime() {
        return statusStartingTime;
    }


    public void setStatusStartingTime(XMLGregorianCalendar value) {
        this.statusStartingTime = value;
    }


    public NonEmptyMultiLangUriList getSchemeServiceDefinitionURI() {
        return schemeServiceDefinitionURI;
    }


    public void setSchemeServiceDefinitionURI(NonEmptyMultiLangUriList value) {
        this.schemeServiceDefinitionURI = value;
    }


    public ServiceSupplyPoints getServiceSupplyPoints() {
        return serviceSupplyPoints;
    }


    public void setServiceSupplyPoints(ServiceSupplyPoints value) {
        this.serviceSupplyPoints = value;
    }


    // Accessor spelled with TSP while the field is tspServiceDefinitionURI; JAXB binds by field,
    // so renaming accessors does not change the XML.
    public NonEmptyMultiLangUriList getTSPServiceDefinitionURI() {
        return tspServiceDefinitionURI;
    }


    public void setTSPServiceDefinitionURI(NonEmptyMultiLangUriList value) {
        this.tspServiceDefinitionURI = value;
    }


    public ExtensionList getServiceInformationExtensions() {
        return serviceInformationExtensions;
    }


    public void setServiceInformationExtensions(ExtensionList value) {
        this.serviceInformationExtensions = value;
    }

}
