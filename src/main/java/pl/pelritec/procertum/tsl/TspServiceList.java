package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *         <p/>
 *         <p/>
 *         The TSPServicesListType complex type contains a list of services for each TSP.
 *         
 *         
 *         <p>Java class for TSPServicesListType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="TSPServicesListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TSPService" type="{http://uri.etsi.org////2231/v2#}TSPServiceType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServicesListType", propOrder = {
	"tspService"
})
public class TspServiceList {

	// An empty list marshals no TSPService elements, while the schema needs at least one, so
	// callers must add an entry before marshalling.
	@XmlElement(name = "TSPService", required = true)
	protected List<TspService> tspService;


	/**
	 * Gets the value of the tspService property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the tspService property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getTSPService().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TspService }
	 */
	public List<TspService> getTSPService() {
		// Input with no TSPService elements leaves the field null until this call, which then
		// creates an empty list. Because of this, the getter never returns null.
		if (tspService == null) {
			tspService = new ArrayList<TspService>();
		}
		return this.tspService;
	}
}
