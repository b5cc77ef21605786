package pl.b.a.a.a.signature;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DanePodpisuTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DanePodpisuTyp", propOrder = {
    "idKontaUzytkownikaEpuap",
    "idPolitykiAutoryzacji"
})
public class SignatureDataInfo {

    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;
    @XmlElement(name = "IdPolitykiAutoryzacji", required = true)
    protected BigInteger idPolitykiAutoryzacji;

    /**
     * Gets the value of the idKontaUzytkownikaEpuap property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdKontaUzytkownikaEpuap() {
        return idKontaUzytkownikaEpuap;
    }

    /**
     * Sets the value of the idKontaUzytkownikaEpuap property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdKontaUzytkownikaEpuap(String value) {
        this.idKontaUzytkownikaEpuap = value;
    }

	/**
	 * Gets the value of the idPolitykiAutoryzacji property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getIdPolitykiAutoryzacji() {
		return idPolitykiAutoryzacji;
	}

	/**
	 * Sets the value of the idPolitykiAutoryzacji property.
	 * 
	 * @param idPolitykiAutoryzacji allowed object is {@link BigInteger }
	 * 
	 */
	public void setIdPolitykiAutoryzacji(BigInteger idPolitykiAutoryzacji) {
		this.idPolitykiAutoryzacji = idPolitykiAutoryzacji;
	}

}
