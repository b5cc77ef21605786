/*
 * Binds the fourteen minor result-code URIs to enum constants. JAXB converts between the XML text
 * and the constants through the @XmlEnumValue on each one. Java code converts through value() and
 * fromValue(), which use the URI stored in each constant. Because each stored URI matches its
 * annotation, the two conversion paths agree for every constant.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ResultMinorEnum.
 * <p/>
 * <p/>
 * <pre>
 * &lt;simpleType name="ResultMinorEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyURI">
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#NoMatch"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#TooManyResponses"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Incomplete"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Failure"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#Refused"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#NoAuthentication"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#MessageNotSupported"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#UnknownResponseId"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#RepresentRequired"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#NotSynchronous"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#OptionalElementNotSupported"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#ProofOfPossessionRequired"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#TimeInstantNotSupported"/>
 *     &lt;enumeration value="http://www.w3.org/2002/03/xkms#TimeInstantOutOfRange"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ResultMinorEnum")
@XmlEnum
public enum ResultMinorEnum {

    /**
     * Constant names are only Java identifiers, and neither JAXB nor fromValue() reads them.
     * Renaming a constant changes the source that refers to it but not the XML. Editing a URI must
     * be done in both the annotation and the constructor argument, or the two conversion paths
     * will disagree.
     */
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NoMatch")
    NO_MATCH("http://www.w3.org/2002/03/xkms#NoMatch"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TooManyResponses")
    TOO_MANY_RESPONSES("http://www.w3.org/2002/03/xkms#TooManyResponses"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Incomplete")
    INCOMPLETE("http://www.w3.org/2002/03/xkms#Incomplete"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Failure")
    FAILURE("http://www.w3.org/2002/03/xkms#Failure"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Refused")
    REFUSED("http://www.w3.org/2002/03/xkms#Refused"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NoAuthentication")
    NO_AUTHENTICAION("http://www.w3.org/2002/03/xkms#NoAuthentication"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#MessageNotSupported")
    MESSAGE_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#MessageNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#UnknownResponseId")
    UNKNOWN_RESPONSE_ID("http://www.w3.org/2002/03/xkms#UnknownResponseId"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#RepresentRequired")
    REPRESENT_REQUIRED("http://www.w3.org/2002/03/xkms#RepresentRequired"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NotSynchronous")
    NOT_SYNCHRONOUS("http://www.w3.org/2002/03/xkms#NotSynchronous"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#OptionalElementNotSupported")
    OPTIONAL_ELEMENT_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#OptionalElementNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#ProofOfPossessionRequired")
    PROOF_OF_POSSESSION_REQUIRED("http://www.w3.org/2002/03/xkms#ProofOfPossessionRequired"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TimeInstantNotSupported")
    TIME_INSTANT_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#TimeInstantNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TimeInstantOutOfRange")
    TIME_INSTANT_OUT_OF_RANGE("http://www.w3.org/2002/03/xkms#TimeInstantOutOfRange");
    /**
     * Fixed per constant at class initialization; this is the only state the enum holds.
     */
    private final String value;

    /**
     * Enum constructors run once for each constant when the type is first loaded, so value is set
     * before any lookup can run.
     */
    ResultMinorEnum(String v) {
        value = v;
    }

    /**
     * Returns the full namespace-qualified URI, for code that writes the string itself rather than
     * through JAXB.
     */
    public String value() {
        return value;
    }

    /**
     * Compares v against each constant in declaration order with case-sensitive equals. The string
     * ending in "#TimeInstantOutOfRange" matches only the last constant, after fourteen
     * comparisons. An unmatched string also makes fourteen comparisons before the method throws.
     */
    public static ResultMinorEnum fromValue(String v) {
        for (ResultMinorEnum c : ResultMinorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for null, for an unknown URI, or for a correct fragment without its namespace
        // prefix; the message is v itself.
        throw new IllegalArgumentException(v);
    }

}
