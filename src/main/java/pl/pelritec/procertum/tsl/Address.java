package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AddressType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * 
 * 
 * <pre>
 * &lt;complexType name="AddressType">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PostalAddresses" type="{http://uri.etsi.org////2231/v2#}PostalAddressListType"/>
 *         &lt;element name="ElectronicAddress" type="{http://uri.etsi.org////2231/v2#}ElectronicAddressType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressType", propOrder = { "postalAddresses",
	"electronicAddress" })
public class Address {

    // The XML type name comes from @XmlType, not the class name, so renaming this class leaves the
    // XML unchanged. Both addresses are marked required, but a null field is left out on marshal
    // and stays null when absent on unmarshal.
    @XmlElement(name = "PostalAddresses", required = true)
    protected PostalAddressList postalAddresses;
    @XmlElement(name = "ElectronicAddress", required = true)
    protected ElectronicAddress electronicAddress;


    public PostalAddressList getPostalAddresses() {
	return postalAddresses;
    }


    public void setPostalAddresses(PostalAddressList value) {
	this.postalAddresses = value;
    }


    public ElectronicAddress getElectronicAddress() {
	return electronicAddress;
    }


    public void setElectronicAddress(ElectronicAddress value) {
	this.electronicAddress = value;
    }

}
