/*
 * Abstract base that is kept out of the schema by @XmlTransient, so its value and lang fields are
 * mapped into each concrete subclass's own XML type.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/** A text in one language (the xml:lang attribute); the multi-language types add their schema type names. */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class LangText {
    @XmlValue
    protected String value;
    /**
     * Bound to the XML namespace, so it marshals as xml:lang. The required flag only marks the
     * schema; a null lang is still left out.
     */
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace", required = true)
    protected String lang;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }
}
