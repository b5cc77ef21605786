/*
 * Maps the four reason URIs to enum constants, both for JAXB binding and for code that builds or
 * reads these values. The URI held in each constant equals its @XmlEnumValue, so value() yields
 * exactly the text JAXB writes, and fromValue() turns that text back into the constant.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReasonEnum.
 * <p/>
 * <p/>
 * <pre>
 * &lt;simpleType name="ReasonEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyURI">
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#IssuerTrust"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#RevocationStatus"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#ValidityInterval"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Signature"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ReasonEnum")
@XmlEnum
public enum ReasonEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#IssuerTrust")
    ISSUER_TRUST("http://www.w3.org/2002/03/xkms#IssuerTrust"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#RevocationStatus")
    REVOCATION_STATUS("http://www.w3.org/2002/03/xkms#RevocationStatus"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#ValidityInterval")
    VALIDITY_INTERVAL("http://www.w3.org/2002/03/xkms#ValidityInterval"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Signature")
    SIGNATURE("http://www.w3.org/2002/03/xkms#Signature");
    /**
     * Set once per constant by the constructor and never changed afterwards; fromValue() compares
     * input strings against it.
     */
    private final String value;

    ReasonEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the first constant whose URI equals v exactly. A URI that differs only in letter
     * case, or that carries surrounding whitespace, matches nothing.
     */
    public static ReasonEnum fromValue(String v) {
        for (ReasonEnum c : ReasonEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unmatched input ends here, with v as the exception message, so callers that accept
        // outside text must catch IllegalArgumentException.
        throw new IllegalArgumentException(v);
    }

}
