package pl.b.a.a.a.name;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rodzajCzlonuTyp.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="rodzajCzlonuTyp">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="pierwszy"/>
 *     &lt;enumeration value="drugi"/>
 *     &lt;enumeration value="trzeci"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "rodzajCzlonuTyp")
@XmlEnum
public enum MemberKind {

    @XmlEnumValue("pierwszy")
    PIERWSZY("pierwszy"),
    @XmlEnumValue("drugi")
    DRUGI("drugi"),
    @XmlEnumValue("trzeci")
    TRZECI("trzeci");
    private final String value;

    MemberKind(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static MemberKind fromValue(String v) {
        for (MemberKind c: MemberKind.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
