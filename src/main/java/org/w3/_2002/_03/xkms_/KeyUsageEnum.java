/*
 * Maps each key-usage URI string to one enum constant in both directions. JAXB reads and writes
 * the string in each @XmlEnumValue, while value() and fromValue() give the same mapping to Java
 * code.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KeyUsageEnum.
 * <p/>
 * <p/>
 * <pre>
 * &lt;simpleType name="KeyUsageEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyURI">
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Encryption"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Signature"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Exchange"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "KeyUsageEnum")
@XmlEnum
public enum KeyUsageEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Encryption")
    ENCRYPTION("http://www.w3.org/2002/03/xkms#Encryption"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Signature")
    SIGNATURE("http://www.w3.org/2002/03/xkms#Signature"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Exchange")
    EXCHANGE("http://www.w3.org/2002/03/xkms#Exchange");
    private final String value;

    KeyUsageEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order with exact, case-sensitive String.equals. For
     * example, the string ending in "#Exchange" fails against ENCRYPTION and SIGNATURE and returns
     * EXCHANGE on the third comparison.
     */
    public static KeyUsageEnum fromValue(String v) {
        for (KeyUsageEnum c : KeyUsageEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any string that matches no constant, including null, because equals(null) is
        // false; v becomes the exception message.
        throw new IllegalArgumentException(v);
    }

}
