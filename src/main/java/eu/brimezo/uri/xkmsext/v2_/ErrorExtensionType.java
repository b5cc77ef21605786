package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ErrorExtensionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorExtensionType", propOrder = { "reason", "detail" })
public class ErrorExtensionType {

    // With field access, JAXB reads and writes these fields directly and skips the accessors.
    // required = true does not stop setReason(null). propOrder writes Reason before Detail and
    // must name any renamed field.
    @XmlElement(name = "Reason", required = true)
    protected ReasonType   reason;
    @XmlElement(name = "Detail")
    protected String       detail;

    /**
     * Gets the value of the reason property.
     * 
     * @return possible object is {@link ReasonType }
     * 
     */
    public ReasonType getReason() {
        return reason;
    }

    /**
     * Sets the value of the reason property.
     * 
     * @param value
     *            allowed object is {@link ReasonType }
     * 
     */
    public void setReason(ReasonType value) {
        this.reason = value;
    }

    /**
     * Gets the value of the detail property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Sets the value of the detail property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDetail(String value) {
        this.detail = value;
    }

}
