/*
 * Binds the six major result-code URIs to enum constants. JAXB converts between the XML text and
 * the constants through the @XmlEnumValue annotations, and value() and fromValue() do the same
 * conversion for Java callers. Each constant stores the same string as its annotation, so passing
 * value() of any constant to fromValue() returns that same constant.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ResultMajorEnum.
 * <p/>
 * <p/>
 * <pre>
 * &lt;simpleType name="ResultMajorEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyURI">
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Success"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#VersionMismatch"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Sender"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Receiver"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Represent"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Pending"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ResultMajorEnum")
@XmlEnum
public enum ResultMajorEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Success")
    SUCCESS("http://www.w3.org/2002/03/xkms#Success"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#VersionMismatch")
    VERSION_MISMATCH("http://www.w3.org/2002/03/xkms#VersionMismatch"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Sender")
    SENDER("http://www.w3.org/2002/03/xkms#Sender"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Receiver")
    RECEIVER("http://www.w3.org/2002/03/xkms#Receiver"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Represent")
    REPRESENT("http://www.w3.org/2002/03/xkms#Represent"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Pending")
    PENDING("http://www.w3.org/2002/03/xkms#Pending");
    /**
     * Holds the full URI, not just the part after '#'; lookups must supply the whole string.
     */
    private final String value;

    ResultMajorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Performs a linear scan over values() in declaration order. For example, the string ending in
     * "#Sender" fails against SUCCESS and VERSION_MISMATCH and returns SENDER on the third
     * comparison. At most six comparisons are made.
     */
    public static ResultMajorEnum fromValue(String v) {
        for (ResultMajorEnum c : ResultMajorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown when no constant matches, including for null or for a bare fragment such as
        // "Sender" without the namespace prefix.
        throw new IllegalArgumentException(v);
    }

}
