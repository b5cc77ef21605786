package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * TSP Service represents a service provided by a TSP that is trusted against
 * the scheme operator and being part of the scope of the trusted list
 * applicability.TSP Service contains current status of the service trust
 * anchors and optionally definitions related to service history information
 * providing how the service was operated in the past within the trusted list.
 * 
 * <p>
 * Java class for TSPServiceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * 
 * <pre>
 * &lt;complexType name="TSPServiceType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServiceInformation" type="{http://uri.etsi.org////2231/v2#}TSPServiceInformationType"/>
 *         &lt;element name="ServiceHistory" type="{http://uri.etsi.org////2231/v2#}ServiceHistoryType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServiceType", propOrder = { "serviceInformation",
	"serviceHistory" })
public class TspService {

    // ServiceInformation is always written before ServiceHistory, following propOrder. A null
    // value is left out on marshal, so callers must set it before writing a valid list.
    @XmlElement(name = "ServiceInformation", required = true)
    protected TspServiceInformation serviceInformation;

    // This is optional. Null means no ServiceHistory element is written, and input without one
    // leaves it null, so readers must check for null.
    @XmlElement(name = "ServiceHistory")
    protected ServiceHistory serviceHistory;


    public TspServiceInformation getServiceInformation() {
	return serviceInformation;
    }


    public void setServiceInformation(TspServiceInformation value) {
	this.serviceInformation = value;
    }


    public ServiceHistory getServiceHistory() {
	return serviceHistory;
    }


    public void setServiceHistory(ServiceHistory value) {
	this.serviceHistory = value;
    }

}
