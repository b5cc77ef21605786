package pl.b.a.a.a.signature;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DaneZPOrganizacjiTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOrganizacjiTyp", propOrder = {
    "nazwaInstytucji",
    "nip",
    "regon",
    "idZaufanegoProfilu",
    "idKontaOrganizacjiEpuap"
})
public class OrganizationData {

    @XmlElement(name = "NazwaInstytucji", namespace = "http://crd.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nazwaInstytucji;
    @XmlElement(name = "NIP", namespace = "http://crd.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nip;
    @XmlElement(name = "REGON", namespace = "http://crd.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String regon;
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    @XmlElement(name = "IdKontaOrganizacjiEpuap", required = true)
    protected String idKontaOrganizacjiEpuap;

    /**
     * Gets the value of the nazwaInstytucji property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNazwaInstytucji() {
        return nazwaInstytucji;
    }

    /**
     * Sets the value of the nazwaInstytucji property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNazwaInstytucji(String value) {
        this.nazwaInstytucji = value;
    }

    /**
     * Gets the value of the nip property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNIP() {
        return nip;
    }

    /**
     * Sets the value of the nip property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNIP(String value) {
        this.nip = value;
    }

    /**
     * Gets the value of the regon property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getREGON() {
        return regon;
    }

    /**
     * Sets the value of the regon property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setREGON(String value) {
        this.regon = value;
    }
    
	/**
	 * Gets the value of the idZaufanegoProfilu property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getIdZaufanegoProfilu() {
		return idZaufanegoProfilu;
	}

	/**
	 * Sets the value of the idZaufanegoProfilu property.
	 * 
	 * @param idZaufanegoProfilu allowed object is {@link BigInteger }
	 * 
	 */
	public void setIdZaufanegoProfilu(BigInteger idZaufanegoProfilu) {
		this.idZaufanegoProfilu = idZaufanegoProfilu;
	}
	
	/**
     * Gets the value of the idKontaOrganizacjiEpuap property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdKontaOrganizacjiEpuap() {
        return idKontaOrganizacjiEpuap;
    }

    /**
     * Sets the value of the idKontaOrganizacjiEpuap property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdKontaOrganizacjiEpuap(String value) {
        this.idKontaOrganizacjiEpuap = value;
    }

}
