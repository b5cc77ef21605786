/*
 * Binds a list of DigitalId elements to a lazily created Java list that callers fill or read in
 * place, since there is no setter.
 */
package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalIdentityListType", propOrder = {
    "digitalId"
})
public class DigitalIdentityList {

    @XmlElement(name = "DigitalId")
    protected List<DigitalIdentity> digitalId;

    // Creates the backing list on first call, so the result is never null and edits to it change
    // what gets marshalled.
    public List<DigitalIdentity> getDigitalId() {
        if (digitalId == null) {
            digitalId = new ArrayList<DigitalIdentity>();
        }
        return this.digitalId;
    }
}
