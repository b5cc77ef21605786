package pl.b.a.a.a.signature;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import pl.b.a.a.a.name.PersonSurname;

/**
 * <p>Java class for DaneZPOsobyFizycznejTyp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOsobyFizycznejTyp", propOrder = {
    "nazwisko",
    "imie",
    "pesel",
    "idZaufanegoProfilu",
    "idKontaUzytkownikaEpuap"
})
public class PersonData {

    @XmlElement(name = "Nazwisko", namespace = "http://crd.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected PersonSurname nazwisko;
    @XmlElement(name = "Imie", namespace = "http://crd.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String imie;
    @XmlElement(name = "PESEL", namespace = "http://crd.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String pesel;
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;

    /**
     * Gets the value of the nazwisko property.
     * 
     * @return
     *     possible object is
     *     {@link PersonSurname }
     *     
     */
    public PersonSurname getNazwisko() {
        return nazwisko;
    }

    /**
     * Sets the value of the nazwisko property.
     * 
     * @param value
     *     allowed object is
     *     {@link PersonSurname }
     *     
     */
    public void setNazwisko(PersonSurname value) {
        this.nazwisko = value;
    }

    /**
     * Gets the value of the imie property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImie() {
        return imie;
    }

    /**
     * Sets the value of the imie property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImie(String value) {
        this.imie = value;
    }

    /**
     * Gets the value of the pesel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPESEL() {
        return pesel;
    }

    /**
     * Sets the value of the pesel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPESEL(String value) {
        this.pesel = value;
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

}
