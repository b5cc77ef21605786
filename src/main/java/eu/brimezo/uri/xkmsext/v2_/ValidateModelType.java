package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ValidateModelType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="ValidateModelType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valModelPKIX"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valModelChain"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#valModelEscapeRoute"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ValidateModelType")
@XmlEnum
public enum ValidateModelType {

    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valModelPKIX")
    PKIX("http://uri.brimezo.eu/xkmsExt/v2#valModelPKIX"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valModelChain")
    CHAIN("http://uri.brimezo.eu/xkmsExt/v2#valModelChain"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valModelEscapeRoute")
    ESCAPE_ROUTE("http://uri.brimezo.eu/xkmsExt/v2#valModelEscapeRoute");
    private final String value;

    ValidateModelType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact match on the full URI. "PKIX" alone, or the URI in another case, is not found.
     */
    public static ValidateModelType fromValue(String v) {
        for (ValidateModelType c: ValidateModelType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Null and unlisted strings both end here.
        throw new IllegalArgumentException(v);
    }

}
