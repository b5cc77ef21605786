/*
 * Gives Java constants for the twelve ReasonType schema strings so that error content can carry
 * one of them through XML binding. Each constant stores its full URI both in its annotation and in
 * its value field. value() reads the field, and fromValue searches the constants for an equal
 * string, so the pair round-trips every listed value and rejects anything else.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReasonType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="ReasonType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonOpaqueClientDataTooLong"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonTrustCenterNotReachable"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonWrongCertificateFormat"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonUnknownCA"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonWrongTimeInstant"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonSignatureKeyTooShort"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonNextResponderInChainNotReached"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonResponderChainLoop"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonUnknown"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonNotUnderstood"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonRevocationStatusNoLongerProvided"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#reasonCertQualityNotConsistent"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ReasonType")
@XmlEnum
public enum ReasonType {

    /**
     * Declaration order fixes the order of values() and so the order in which fromValue tries
     * constants. UNKNOWN and NOT_UNDERSTOOD are ordinary entries matched only by their own
     * strings, not fallbacks for unmatched input. Keep each annotation string identical to its
     * constructor argument.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonOpaqueClientDataTooLong")
    OPAQUE_CLIENT_DATA_TOO_LONG("http://uri.brimezo.eu/xkmsExt/v2#reasonOpaqueClientDataTooLong"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonTrustCenterNotReachable")
    TRUST_CENTER_NOT_REACHABLE("http://uri.brimezo.eu/xkmsExt/v2#reasonTrustCenterNotReachable"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonWrongCertificateFormat")
    WRONG_CERTIFICATE_FORMAT("http://uri.brimezo.eu/xkmsExt/v2#reasonWrongCertificateFormat"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonUnknownCA")
    UNKNOWN_CA("http://uri.brimezo.eu/xkmsExt/v2#reasonUnknownCA"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonWrongTimeInstant")
    WRONG_TIME_INSTANT("http://uri.brimezo.eu/xkmsExt/v2#reasonWrongTimeInstant"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonSignatureKeyTooShort")
    SIGNATURE_KEY_TOO_SHORT("http://uri.brimezo.eu/xkmsExt/v2#reasonSignatureKeyTooShort"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonNextResponderInChainNotReached")
    NEXT_RESPONDER_IN_CHAIN_NOT_REACHED("http://uri.brimezo.eu/xkmsExt/v2#reasonNextResponderInChainNotReached"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonResponderChainLoop")
    RESPONDER_CHAIN_LOOP("http://uri.brimezo.eu/xkmsExt/v2#reasonResponderChainLoop"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonUnknown")
    UNKNOWN("http://uri.brimezo.eu/xkmsExt/v2#reasonUnknown"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonNotUnderstood")
    NOT_UNDERSTOOD("http://uri.brimezo.eu/xkmsExt/v2#reasonNotUnderstood"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonRevocationStatusNoLongerProvided")
    REVOCATION_STATUS_NO_LONGER_PROVIDED("http://uri.brimezo.eu/xkmsExt/v2#reasonRevocationStatusNoLongerProvided"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#reasonCertQualityNotConsistent")
    CERT_QUALITY_NOT_CONSISTENT("http://uri.brimezo.eu/xkmsExt/v2#reasonCertQualityNotConsistent");
    /**
     * Immutable per constant and assigned only by the enum constructor, which is implicitly
     * private.
     */
    private final String value;

    ReasonType(String v) {
        value = v;
    }

    /**
     * Returns the full URI string, not the constant name; name() would instead give something like
     * UNKNOWN_CA.
     */
    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match via String.equals in declaration order. The first hit wins, and
     * the twelve strings are distinct. UNKNOWN_CA.value() matches on the fourth pass, while
     * CERT_QUALITY_NOT_CONSISTENT.value() matches only on the twelfth.
     */
    public static ReasonType fromValue(String v) {
        for (ReasonType c: ReasonType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any string with no match, null included, throws IllegalArgumentException with v as its
        // message rather than mapping to UNKNOWN.
        throw new IllegalArgumentException(v);
    }

}
