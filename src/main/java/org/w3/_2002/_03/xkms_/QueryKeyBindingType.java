package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for QueryKeyBindingType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="QueryKeyBindingType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2002/03/xkms#}KeyBindingAbstractType">
 *       &lt;sequence>
 *         &lt;element name="TimeInstant" type="{http://www.w3.org/2002/03/xkms#}TimeInstantType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryKeyBindingType", propOrder = {
    "timeInstant"
})
public class QueryKeyBindingType
    extends KeyBindingAbstractType
{

    // Optional (minOccurs 0). A null value writes no TimeInstant element, and the field stays null
    // after reading XML that has none. JAXB places it after the elements inherited from
    // KeyBindingAbstractType.
    @XmlElement(name = "TimeInstant")
    protected TimeInstantType timeInstant;

    /**
     * Gets the value of the timeInstant property.
     * 
     * @return
     *     possible object is
     *     {@link TimeInstantType }
     *     
     */
    public TimeInstantType getTimeInstant() {
        return timeInstant;
    }

    /**
     * Sets the value of the timeInstant property.
     * 
     * @param value
     *     allowed object is
     *     {@link TimeInstantType }
     *     
     */
    public void setTimeInstant(TimeInstantType value) {
        // Stores the reference as given, with no copy, so the caller and this binding share one
        // TimeInstantType.
        this.timeInstant = value;
    }

}
