package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         The InternationalNamesType contains information that references services and/or Trust Service Provider names.
 *         
 *         
 *         <p>Java class for InternationalNamesType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="InternationalNamesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://uri.etsi.org////2231/v2#}MultiLangNameType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternationalNamesType", propOrder = {
    "name"
})
public class InternationalNames {

    // List order is the element order on output and is kept from input. An empty list writes no
    // Name elements, though the schema needs at least one.
    @XmlElement(name = "Name", required = true)
    protected List<MultiLangName> name;


    public List<MultiLangName> getName() {
        if (name == null) {
            name = new ArrayList<MultiLangName>();
        }
        return this.name;
    }
}
