/*
 * Maps one XML element to a Java object through JAXB: the element's boolean text content goes into
 * one field, and its name attribute is turned into a constant of the nested enum. The enum keeps
 * each constant's XML spelling, so code can convert between enum constants and attribute strings
 * in both directions.
 */
package org.etsi.uri.trstsvc.svcinfoext.esigdir_1999_93_ec_trustedlist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * With FIELD access, JAXB reads and writes the fields directly and does not use the getters and
 * setters, so logic added to those methods is skipped during binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyUsageBitType", propOrder = {
    "value"
})
public class KeyUsageBitType {

    // Bound to the element's text content; as a primitive it reads false until it is set.
    @XmlValue
    protected boolean value;
    // Bound to an XML attribute rather than a child element, which is why the propOrder above
    // lists only value; it stays null when the attribute is absent.
    @XmlAttribute
    protected KeyUsageBitNameType name;

    /**
     * Gets the value of the value property.
     * 
     */
    public boolean isValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     */
    public void setValue(boolean value) {
        this.value = value;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public KeyUsageBitNameType getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     */
    public void setName(KeyUsageBitNameType value) {
        this.name = value;
    }


    /**
     * <p>
     * NOTE: Usages mapped to KeyUsageBitNameType values:
     * - digitalSignature    -> KeyUsageBitNameType.DIGITAL_SIGNATURE
     * - nonRepudiation      -> KeyUsageBitNameType.NON_REPUDIATION
     * - keyEncipherment     -> KeyUsageBitNameType.KEY_ENCIPHERMENT
     * - dataEncipherment    -> KeyUsageBitNameType.DATA_ENCIPHERMENT
     * - keyAgreement        -> KeyUsageBitNameType.KEY_AGREEMENT
     * - keyCertSign         -> KeyUsageBitNameType.KEY_CERT_SIGN
     * - crlSign             -> KeyUsageBitNameType.CRL_SIGN
     * - encipherOnly        -> KeyUsageBitNameType.ENCIPHER_ONLY
     * - decipherOnly        -> KeyUsageBitNameType.DECIPHER_ONLY
     *
     */
    @XmlType(name = "")
    @XmlEnum
    public enum KeyUsageBitNameType {

        @XmlEnumValue("digitalSignature")
        DIGITAL_SIGNATURE("digitalSignature"),
        @XmlEnumValue("nonRepudiation")
        NON_REPUDIATION("nonRepudiation"),
        @XmlEnumValue("keyEncipherment")
        KEY_ENCIPHERMENT("keyEncipherment"),
        @XmlEnumValue("dataEncipherment")
        DATA_ENCIPHERMENT("dataEncipherment"),
        @XmlEnumValue("keyAgreement")
        KEY_AGREEMENT("keyAgreement"),
        @XmlEnumValue("keyCertSign")
        KEY_CERT_SIGN("keyCertSign"),
        @XmlEnumValue("crlSign")
        CRL_SIGN("crlSign"),
        @XmlEnumValue("encipherOnly")
        ENCIPHER_ONLY("encipherOnly"),
        @XmlEnumValue("decipherOnly")
        DECIPHER_ONLY("decipherOnly");
        private final String value;

        KeyUsageBitNameType(String v) {
            value = v;
        }

        public String value() {
            return value;
        }

        /**
         * Scans every constant and compares its string exactly, so case matters: "crlSign" returns
         * CRL_SIGN, while "CRLSign" or null matches nothing and throws.
         */
        public static KeyUsageBitNameType fromValue(String v) {
            for (KeyUsageBitNameType c: KeyUsageBitNameType.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

    }

}
