package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         The ExtensionsListType contains one or more extension.
 *         
 *         
 *         <p>Java class for ExtensionsListType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="ExtensionsListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Extension" type="{http://uri.etsi.org////2231/v2#}ExtensionType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionsListType", propOrder = {
    "extension"
})
public class ExtensionList {

    // The schema requires at least one Extension, but an empty list marshals to a
    // ServiceInformationExtensions element with no children. Since that element is optional in
    // TspServiceInformation, leave that field null instead of setting an empty list.
    @XmlElement(name = "Extension", required = true)
    protected List<Extension> extension;


    public List<Extension> getExtension() {
        if (extension == null) {
            extension = new ArrayList<Extension>();
        }
        return this.extension;
    }
}
