package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         <p>Java class for ExtensionType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="ExtensionType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://uri.etsi.org////2231/v2#}AbstractExtensionType">
 *       &lt;attribute name="Critical" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionType")
public class Extension
    extends AbstractExtension
{

    /**
     * As a primitive, this attribute is always written and never absent on output. Input that
     * lacks Critical leaves it false, which reads as non-critical, unless schema validation is on.
     */
    @XmlAttribute(name = "Critical", required = true)
    protected boolean critical;


    public boolean isCritical() {
        return critical;
    }


    public void setCritical(boolean value) {
        this.critical = value;
    }

}
