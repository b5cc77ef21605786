/*
 * A JAXB binding for ds:KeyInfo whose single content list mixes text with X509Data and other
 * elements.
 */
package org.w3._2000._09.xmldsig_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.*;

/** ds:KeyInfoType: mixed content of key information elements (X509Data etc.). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyInfoType", namespace = ObjectFactory.NS)
public class KeyInfoType {
    @XmlElementRef(name = "X509Data", namespace = ObjectFactory.NS, type = JAXBElement.class)
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    @XmlAttribute(name = "Id")
    protected String id;

    public List<Object> getContent() {
        if (content == null) content = new ArrayList<Object>();
        return content;
    }
}
