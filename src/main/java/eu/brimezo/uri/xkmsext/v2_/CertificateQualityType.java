/*
 * Binds the seven CertificateQualityType schema strings to Java constants for XML use. Each
 * constant keeps its URI in both its @XmlEnumValue annotation and its value field, and value() and
 * fromValue convert between constant and string in the two directions.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CertificateQualityType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="CertificateQualityType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityLow"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CertificateQualityType")
@XmlEnum
public enum CertificateQualityType {

    /**
     * Constructor arguments repeat the annotation strings exactly. Keep each pair identical when
     * editing, because the binding reads the annotation and fromValue reads the field.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown")
    UNKNOWN("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow")
    LOW("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP")
    LCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP")
    NCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS")
    NCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP")
    QCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS")
    QCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS");
    private final String value;

    CertificateQualityType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares v against each constant's string in declaration order. Seven distinct strings mean
     * at most seven comparisons and a single match; for example QCP.value() returns QCP on the
     * sixth comparison.
     */
    public static CertificateQualityType fromValue(String v) {
        for (CertificateQualityType c: CertificateQualityType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unmatched input, null included, ends here with an unchecked exception whose message
        // is v, so callers that may see other strings must catch it.
        throw new IllegalArgumentException(v);
    }

}
