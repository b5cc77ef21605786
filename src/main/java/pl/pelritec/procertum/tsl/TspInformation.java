/*
 * JAXB binding of a trust service provider's information, read and written through its fields;
 * propOrder fixes the output order as name, trade name, address, information URI. The setters
 * replace whole values and check nothing.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPInformationType", propOrder = { "tspName", "tspTradeName", "tspAddress", "tspInformationURI" })
public class TspInformation {
    // The required flag only shapes a generated schema, so a document without TSPName still
    // unmarshals with this field null; readers must check for null.
    @XmlElement(name = "TSPName", required = true)
    protected InternationalNames tspName;
    // Optional: this stays null when no trade name is given.
    @XmlElement(name = "TSPTradeName")
    protected InternationalNames tspTradeName;
    @XmlElement(name = "TSPAddress", required = true)
    protected Address tspAddress;
    @XmlElement(name = "TSPInformationURI", required = true)
    protected NonEmptyMultiLangUriList tspInformationURI;

    public InternationalNames getTSPName() {
        return tspName;
    }

    public void setTSPName(InternationalNames value) {
        this.tspName = value;
    }

    public InternationalNames getTSPTradeName() {
        return tspTradeName;
    }

    public void setTSPTradeName(InternationalNames value) {
        this.tspTradeName = value;
    }

    public Address getTSPAddress() {
        return tspAddress;
    }

    public void setTSPAddress(Address value) {
        this.tspAddress = value;
    }

    public NonEmptyMultiLangUriList getTSPInformationURI() {
        return tspInformationURI;
    }

    public void setTSPInformationURI(NonEmptyMultiLangUriList value) {
        this.tspInformationURI = value;
    }
}
