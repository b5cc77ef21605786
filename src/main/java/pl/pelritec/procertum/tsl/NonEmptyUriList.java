package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         The NonEmptyURIListType type represents a non-empty list of URIs.
 *         
 *         
 *         <p>Java class for NonEmptyURIListType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="NonEmptyURIListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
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
@XmlType(name = "NonEmptyURIListType", propOrder = {
    "uri"
})
public class NonEmptyUriList {

    // The entries are plain strings, so URI syntax is not checked. Despite the type's name, the
    // list starts empty and stays non-empty only if callers add entries. An empty list writes no
    // URI elements.
    @XmlElement(name = "URI", required = true)
    protected List<String> uri;


    public List<String> getURI() {
        if (uri == null) {
            uri = new ArrayList<String>();
        }
        return this.uri;
    }
}
