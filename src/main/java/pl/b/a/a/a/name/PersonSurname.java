package pl.b.a.a.a.name;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for NazwiskoTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NazwiskoTyp", propOrder = {
    "value"
})
public class PersonSurname {

    @XmlValue
    protected String value;
    @XmlAttribute
    protected MemberKind rodzajCzlonu;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the rodzajCzlonu property.
     * 
     * @return
     *     possible object is
     *     {@link MemberKind }
     *     
     */
    public MemberKind getRodzajCzlonu() {
        return rodzajCzlonu;
    }

    /**
     * Sets the value of the rodzajCzlonu property.
     * 
     * @param value
     *     allowed object is
     *     {@link MemberKind }
     *     
     */
    public void setRodzajCzlonu(MemberKind value) {
        this.rodzajCzlonu = value;
    }

}
