/*
 * A JAXB binding for ds:X509Data that keeps its children in one ordered list. The known children
 * arrive as JAXBElement values from ObjectFactory's scoped declarations, so callers tell them
 * apart by the element name.
 */
package org.w3._2000._09.xmldsig_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.*;

/** ds:X509DataType: X509IssuerSerial, X509SKI, X509SubjectName, X509Certificate and X509CRL elements. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509DataType", namespace = ObjectFactory.NS)
@XmlRootElement(name = "X509Data", namespace = ObjectFactory.NS)
public class X509DataType {
    /**
     * Elements outside these four references, X509IssuerSerial among them, fall to the lax
     * any-element rule and are not wrapped as these JAXBElements.
     */
    @XmlElementRefs({
        @XmlElementRef(name = "X509SKI", namespace = ObjectFactory.NS, type = JAXBElement.class),
        @XmlElementRef(name = "X509SubjectName", namespace = ObjectFactory.NS, type = JAXBElement.class),
        @XmlElementRef(name = "X509Certificate", namespace = ObjectFactory.NS, type = JAXBElement.class),
        @XmlElementRef(name = "X509CRL", namespace = ObjectFactory.NS, type = JAXBElement.class)})
    @XmlAnyElement(lax = true)
    protected List<Object> x509IssuerSerialOrX509SKIOrX509SubjectName;

    public List<Object> getX509IssuerSerialOrX509SKIOrX509SubjectName() {
        // The list is created on first access and returned live, so entries added to it are
        // marshalled.
        if (x509IssuerSerialOrX509SKIOrX509SubjectName == null)
            x509IssuerSerialOrX509SKIOrX509SubjectName = new ArrayList<Object>();
        return x509IssuerSerialOrX509SKIOrX509SubjectName;
    }
}
