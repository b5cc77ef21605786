/*
 * A registry of JAXB element declarations for the XML-DSig namespace. Each method wraps a value in
 * a JAXBElement under that element's qualified name, so the value can be marshalled as that
 * element or placed in a content list. KeyInfo and X509Data are declared globally. The four
 * certificate, CRL, SKI and subject-name elements are scoped to X509DataType, so they are matched
 * only inside X509Data.
 */
package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** Element declarations of the XML-DSig namespace used by the XKMS client. */
@XmlRegistry
public class ObjectFactory {
    /**
     * Package-private and reused by the KeyInfoType and X509DataType annotations, so all of these
     * change together.
     */
    static final String NS = "http://www.w3.org/2000/09/xmldsig#";

    @XmlElementDecl(namespace = NS, name = "KeyInfo")
    public JAXBElement<KeyInfoType> createKeyInfo(KeyInfoType value) {
        return new JAXBElement<KeyInfoType>(new QName(NS, "KeyInfo"), KeyInfoType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "X509Data")
    public JAXBElement<X509DataType> createX509Data(X509DataType value) {
        return new JAXBElement<X509DataType>(new QName(NS, "X509Data"), X509DataType.class, value);
    }

    /**
     * The scope limits this declaration to X509DataType content. By JAXB default, the byte array
     * is written as base64Binary text.
     */
    @XmlElementDecl(namespace = NS, name = "X509Certificate", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509Certificate(byte[] value) {
        // The four-argument constructor records X509DataType as the element's scope, which matches
        // the scoped declaration above.
        return new JAXBElement<byte[]>(new QName(NS, "X509Certificate"), byte[].class, X509DataType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "X509CRL", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509CRL(byte[] value) {
        return new JAXBElement<byte[]>(new QName(NS, "X509CRL"), byte[].class, X509DataType.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "X509SKI", scope = X509DataType.class)
    public JAXBElement<byte[]> createX509DataTypeX509SKI(byte[] value) {
        return new JAXBElement<byte[]>(new QName(NS, "X509SKI"), byte[].class, X509DataType.class, value);
    }

    /**
     * Unlike the three byte-array children, the subject name is carried as plain text.
     */
    @XmlElementDecl(namespace = NS, name = "X509SubjectName", scope = X509DataType.class)
    public JAXBElement<String> createX509DataTypeX509SubjectName(String value) {
        return new JAXBElement<String>(new QName(NS, "X509SubjectName"), String.class, X509DataType.class, value);
    }
}
