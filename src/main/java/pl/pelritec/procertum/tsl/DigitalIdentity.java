/*
 * Field-bound JAXB bean with plain getters and setters. The XML element order follows propOrder,
 * and any of the three values may be left null, in which case its element is omitted on marshal.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** One service identity: a DER certificate (base64 in the XML), a subject name or a key identifier. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalIdentityType", propOrder = { "x509Certificate", "x509SubjectName", "x509SKI" })
public class DigitalIdentity {
    // byte[] maps to base64Binary: the bytes are base64-encoded on marshal and decoded on
    // unmarshal. The setters and getters store and return the array itself, not a copy.
    @XmlElement(name = "X509Certificate")
    protected byte[] x509Certificate;
    @XmlElement(name = "X509SubjectName")
    protected String x509SubjectName;
    @XmlElement(name = "X509SKI")
    protected byte[] x509SKI;

    public byte[] getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(byte[] value) {
        this.x509Certificate = value;
    }

    public String getX509SubjectName() {
        return x509SubjectName;
    }

    public void setX509SubjectName(String value) {
        this.x509SubjectName = value;
    }

    public byte[] getX509SKI() {
        return x509SKI;
    }

    public void setX509SKI(byte[] value) {
        this.x509SKI = value;
    }
}
