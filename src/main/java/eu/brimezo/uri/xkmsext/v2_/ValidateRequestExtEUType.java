package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/**
 * <p>
 * Java class for ValidateRequestExtEUType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ValidateRequestExtEUType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2002/03/xkms#}MessageExtensionAbstractType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.brimezo.eu/xkmsExt/v2#}RequestingNodeChain"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateRequestExtEUType", propOrder = { "requestingNodeChain" })
public class ValidateRequestExtEUType extends MessageExtensionAbstractType {

    // The schema restricts the base extension to a single RequestingNodeChain element. With field
    // access, JAXB sets this field directly on unmarshal and skips setRequestingNodeChain.
    // required = true records the schema rule, but the setter still accepts null.
    @XmlElement(name = "RequestingNodeChain", required = true)
    protected RequestingNodeChainType requestingNodeChain;

    /**
     * Gets the value of the requestingNodeChain property.
     * 
     * @return possible object is {@link RequestingNodeChainType }
     * 
     */
    public RequestingNodeChainType getRequestingNodeChain() {
        return requestingNodeChain;
    }

    /**
     * Sets the value of the requestingNodeChain property.
     * 
     * @param value
     *            allowed object is {@link RequestingNodeChainType }
     * 
     */
    public void setRequestingNodeChain(RequestingNodeChainType value) {
        // This stores the reference as given and replaces any earlier chain.
        this.requestingNodeChain = value;
    }

}
