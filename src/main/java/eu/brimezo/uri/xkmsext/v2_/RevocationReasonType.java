/*
 * Maps the eleven RevocationReasonType schema strings to Java constants for XML binding. Every
 * constant holds its URI twice, in its @XmlEnumValue annotation and in the value field. value()
 * returns the field and fromValue scans all constants for an equal string, so conversion either
 * way is lossless for the listed strings and fails for any other.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RevocationReasonType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="RevocationReasonType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonUnspecified"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonKeyCompromise"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCACompromise"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAffiliationChanged"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonSuperseded"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCessationOfOperation"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCertificateHold"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonRemoveFromCRL"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonPrivilegeWithdrawn"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAACompromise"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#revocationReasonNone"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "RevocationReasonType")
@XmlEnum
public enum RevocationReasonType {

    /**
     * The string in each annotation must match the constructor argument on the next line, because
     * the binding works from the annotation while value() and fromValue work from the field.
     * UNSPECIFIED and NONE are separate entries with separate strings.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonUnspecified")
    UNSPECIFIED("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonUnspecified"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonKeyCompromise")
    KEY_COMPROMISE("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonKeyCompromise"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCACompromise")
    CA_COMPROMISE("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCACompromise"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAffiliationChanged")
    AFFILIATION_CHANGED("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAffiliationChanged"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonSuperseded")
    SUPERSEDED("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonSuperseded"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCessationOfOperation")
    CESSATION_OF_OPERATION("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCessationOfOperation"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCertificateHold")
    CERTIFICATE_HOLD("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonCertificateHold"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonRemoveFromCRL")
    REMOVE_FROM_CRL("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonRemoveFromCRL"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonPrivilegeWithdrawn")
    PRIVILEGE_WITHDRAWN("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonPrivilegeWithdrawn"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAACompromise")
    AA_COMPROMISE("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonAACompromise"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonNone")
    NONE("http://uri.brimezo.eu/xkmsExt/v2#revocationReasonNone");
    /**
     * Final and set only in the constructor, giving one string per constant.
     */
    private final String value;

    RevocationReasonType(String v) {
        value = v;
    }

    /**
     * Yields the schema URI string, which is not the same as the constant name that name() would
     * give, such as REMOVE_FROM_CRL.
     */
    public String value() {
        return value;
    }

    /**
     * Tries constants in declaration order with case-sensitive equals, and with eleven distinct
     * strings at most one matches. UNSPECIFIED.value() returns on the first comparison, while
     * NONE.value() returns only after all eleven.
     */
    public static RevocationReasonType fromValue(String v) {
        for (RevocationReasonType c: RevocationReasonType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // When the loop finds nothing, an IllegalArgumentException with v as its message is
        // thrown. This includes null, since equals(null) is false, and there is no default such as
        // UNSPECIFIED or NONE.
        throw new IllegalArgumentException(v);
    }

}
