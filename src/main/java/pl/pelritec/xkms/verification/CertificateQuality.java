/*
 * Maps each certificate quality URI used in XKMS messages to an enum constant for JAXB. value()
 * gives the URI and fromValue does the reverse lookup. XkmsCertificateVerifier counts only QCP and
 * QCPPLUS as qualified.
 */
package pl.pelritec.xkms.verification;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Possible certificate quality types.
 */
@XmlEnum
@XmlType(name = "CertificateQualityType")
public enum CertificateQuality {

    /**
     * Unknown certificate quality
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown")
    UNKNOWN("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown"),
    /**
     * Low certificate quality
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow")
    LOW("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow"),
    /**
     * LCP certificate quality type
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP")
    LCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP"),
     /**
     * NCP certificate quality type
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP")
    NCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP"),
    /**
     * NCP+ certificate quality type
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS")
    NCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS"),
    /**
     * QCP certificate quality type
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP")
    QCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP"),
    /**
     * Like QCP, this quality makes XkmsCertificateVerifier report the certificate as qualified.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS")
    QCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS");
    
    
    /**
     * The exact URI written to and read from XML for this constant.
     */
    private final String value;

    CertificateQuality(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear search over all constants by exact string match. An unknown URI, or null, throws
     * IllegalArgumentException whose message is the given string.
     */
    public static CertificateQuality fromValue(String v) {
        for (CertificateQuality c : CertificateQuality.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
