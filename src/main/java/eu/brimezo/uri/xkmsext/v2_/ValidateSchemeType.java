/*
 * Binds the seven ValidateSchemeType schema strings to Java constants for XML use. Each URI is
 * stored in both the @XmlEnumValue annotation and the value field, and value() and fromValue
 * convert a constant to its string and back.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ValidateSchemeType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="ValidateSchemeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeLOCAL"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSPCommonPKI"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRL"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRLLDAP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeLDAP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valSchemeNONE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ValidateSchemeType")
@XmlEnum
public enum ValidateSchemeType {

    /**
     * Keep each annotation and constructor argument identical. OCSP and OCSP_COMMON_PKI, and
     * likewise CRL and CRL_LDAP, are separate strings that fromValue never treats as prefixes of
     * one another.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLOCAL")
    LOCAL("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLOCAL"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSP")
    OCSP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSPCommonPKI")
    OCSP_COMMON_PKI("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSPCommonPKI"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRL")
    CRL("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRL"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRLLDAP")
    CRL_LDAP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRLLDAP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLDAP")
    LDAP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLDAP"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeNONE")
    NONE("http://uri.brimezo.eu/xkmsExt/v2#valSchemeNONE");
    /**
     * One final string per constant, fixed at construction.
     */
    private final String value;

    ValidateSchemeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact whole-string equals in declaration order, so LOCAL.value() returns on the first
     * comparison and NONE.value() only after seven.
     */
    public static ValidateSchemeType fromValue(String v) {
        for (ValidateSchemeType c: ValidateSchemeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unmatched or null input throws IllegalArgumentException with v as its message; NONE is
        // returned only for its own string.
        throw new IllegalArgumentException(v);
    }

}
