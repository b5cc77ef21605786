/*
 * A JAXB binding that holds the certificate quality as one required CertificateQuality element,
 * read and set through the getter and setter.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.*;

/** Quality of an eID certificate as told by the validation service. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EIDQualityType", propOrder = {"certificateQuality"})
public class EIDQualityType {
    // With FIELD access, JAXB writes this field directly during unmarshalling without calling the
    // setter.
    @XmlElement(name = "CertificateQuality", required = true)
    protected CertificateQualityType certificateQuality;

    public CertificateQualityType getCertificateQuality() {
        return certificateQuality;
    }

    public void setCertificateQuality(CertificateQualityType value) {
        this.certificateQuality = value;
    }
}
