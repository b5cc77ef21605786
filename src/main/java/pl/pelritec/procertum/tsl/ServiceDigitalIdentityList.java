package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ServiceDigitalIdentityListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="ServiceDigitalIdentityListType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="ServiceDigitalIdentity" type="{http://uri.etsi.org/02231/v2#}DigitalIdentityListType" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceDigitalIdentityListType", propOrder = {
    "serviceDigitalIdentity"
})
public class ServiceDigitalIdentityList {

    @XmlElement(name = "ServiceDigitalIdentity", required = true)
    protected List<DigitalIdentityList> serviceDigitalIdentity;

    /**
     * Gets the value of the serviceDigitalIdentity property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the serviceDigitalIdentity property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServiceDigitalIdentity().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DigitalIdentityList }
     * 
     * 
     */
    public List<DigitalIdentityList> getServiceDigitalIdentity() {
        if (serviceDigitalIdentity == null) {
            serviceDigitalIdentity = new ArrayList<DigitalIdentityList>();
        }
        return this.serviceDigitalIdentity;
    }

}
