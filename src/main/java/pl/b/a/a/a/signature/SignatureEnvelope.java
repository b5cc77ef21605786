package pl.b.a.a.a.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PodpisZPTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PodpisZPTyp", propOrder = {
    "daneZP",
    "danePodpisu"
})
public class SignatureEnvelope {

    @XmlElement(name = "DaneZP", required = true)
    protected ProfileData daneZP;
    @XmlElement(name = "DanePodpisu", required = true)
    protected SignatureDataInfo danePodpisu;

    /**
     * Gets the value of the daneZP property.
     * 
     * @return
     *     possible object is
     *     {@link ProfileData }
     *     
     */
    public ProfileData getDaneZP() {
        return daneZP;
    }

    /**
     * Sets the value of the daneZP property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProfileData }
     *     
     */
    public void setDaneZP(ProfileData value) {
        this.daneZP = value;
    }

    /**
     * Gets the value of the danePodpisu property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureDataInfo }
     *     
     */
    public SignatureDataInfo getDanePodpisu() {
        return danePodpisu;
    }

    /**
     * Sets the value of the danePodpisu property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureDataInfo }
     *     
     */
    public void setDanePodpisu(SignatureDataInfo value) {
        this.danePodpisu = value;
    }

}
