package pl.b.a.a.a.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DaneZPTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPTyp", propOrder = {
    "daneZPOrganizacji",
    "daneZPOsobyFizycznej"
})
public class ProfileData {

    @XmlElement(name = "DaneZPOrganizacji")
    protected OrganizationData daneZPOrganizacji;
    @XmlElement(name = "DaneZPOsobyFizycznej")
    protected PersonData daneZPOsobyFizycznej;

    /**
     * Gets the value of the daneZPOrganizacji property.
     * 
     * @return
     *     possible object is
     *     {@link OrganizationData }
     *     
     */
    public OrganizationData getDaneZPOrganizacji() {
        return daneZPOrganizacji;
    }

    /**
     * Sets the value of the daneZPOrganizacji property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrganizationData }
     *     
     */
    public void setDaneZPOrganizacji(OrganizationData value) {
        this.daneZPOrganizacji = value;
    }

    /**
     * Gets the value of the daneZPOsobyFizycznej property.
     * 
     * @return
     *     possible object is
     *     {@link PersonData }
     *     
     */
    public PersonData getDaneZPOsobyFizycznej() {
        return daneZPOsobyFizycznej;
    }

    /**
     * Sets the value of the daneZPOsobyFizycznej property.
     * 
     * @param value
     *     allowed object is
     *     {@link PersonData }
     *     
     */
    public void setDaneZPOsobyFizycznej(PersonData value) {
        this.daneZPOsobyFizycznej = value;
    }

}
