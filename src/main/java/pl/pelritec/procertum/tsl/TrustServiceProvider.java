/*
 * Pairs a provider's TSPInformation with its TSPServices list, marshalled in that order. JAXB
 * fills both from the fields, not through these accessors.
 */
package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPType", propOrder = {
    "tspInformation",
    "tspServices"
})
public class TrustServiceProvider {


    // Both fields start null and the getters return them unchanged, so a provider built in code
    // has no information or services until the setters run.
    @XmlElement(name = "TSPInformation", required = true)
    protected TspInformation tspInformation;
    @XmlElement(name = "TSPServices", required = true)
    protected TspServiceList tspServices;


    public TspInformation getTSPInformation() {
        return tspInformation;
    }


    public void setTSPInformation(TspInformation value) {
        this.tspInformation = value;
    }


    public TspServiceList getTSPServices() {
        return tspServices;
    }


    public void setTSPServices(TspServiceList value) {
        this.tspServices = value;
    }
}
