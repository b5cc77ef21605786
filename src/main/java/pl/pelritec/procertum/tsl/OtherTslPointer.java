/*
 * Maps one pointer to another trust list: a location string, plus optional service digital
 * identities and additional information. JAXB reads and writes the fields directly and emits them
 * in propOrder sequence.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherTSLPointerType", propOrder = {
    "serviceDigitalIdentities",
    "tslLocation",
    "additionalInformation"
})
public class OtherTslPointer {


    // Optional; stays null when the element is absent from the input.
    @XmlElement(name = "ServiceDigitalIdentities")
    protected ServiceDigitalIdentityList serviceDigitalIdentities;
    // Marked required for the schema, yet left null if the unmarshalled input lacks TSLLocation
    // and no schema validation is applied.
    @XmlElement(name = "TSLLocation", required = true)
    protected String tslLocation;
    @XmlElement(name = "AdditionalInformation")
    protected AdditionalInformation additionalInformation;


    public ServiceDigitalIdentityList getServiceDigitalIdentities() {
        return serviceDigitalIdentities;
    }


    public void setServiceDigitalIdentities(ServiceDigitalIdentityList value) {
        this.serviceDigitalIdentities = value;
    }


    // The accessors are spelled TSLLocation while the field is tslLocation; with field access JAXB
    // ignores accessor names, so renaming them leaves the XML unchanged.
    public String getTSLLocation() {
        return tslLocation;
    }


    public void setTSLLocation(String value) {
        this.tslLocation = value;
    }

    public AdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }


    public void setAdditionalInformation(AdditionalInformation value) {
        this.additionalInformation = value;
    }

}
