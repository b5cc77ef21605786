package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ElectronicAddressType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * 
 * <pre>
 * &lt;complexType name="ElectronicAddressType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="URI" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElectronicAddressType", propOrder = { "uri" })
public class ElectronicAddress {

    // The entries are plain strings, so URI syntax is not checked when they are added.
    @XmlElement(name = "URI", required = true)
    protected List<String> uri;


    // This never returns null, and the list is the live field, so additions here change what is
    // marshalled. An empty list writes no URI elements, though the schema needs at least one.
    public List<String> getURI() {
	if (uri == null) {
	    uri = new ArrayList<String>();
	}
	return this.uri;
    }

}
