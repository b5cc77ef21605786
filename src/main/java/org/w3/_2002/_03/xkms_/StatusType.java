/*
 * Holds a key binding's StatusValue together with the reason URIs JAXB reads from the ValidReason,
 * InvalidReason and IndeterminateReason elements, written in that order.
 */
package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/** Status of a key binding: the StatusValue and the reasons behind it. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusType", propOrder = {"validReason", "invalidReason", "indeterminateReason"})
public class StatusType {
    // Each reason list starts null and only getValidReason and getInvalidReason create theirs on
    // first call, so those two getters never return null.
    @XmlElement(name = "ValidReason")
    protected List<String> validReason;
    @XmlElement(name = "InvalidReason")
    protected List<String> invalidReason;
    @XmlElement(name = "IndeterminateReason")
    protected List<String> indeterminateReason;
    @XmlAttribute(name = "StatusValue", required = true)
    protected String statusValue;

    public List<String> getValidReason() {
        if (validReason == null) validReason = new ArrayList<String>();
        return validReason;
    }

    public List<String> getInvalidReason() {
        if (invalidReason == null) invalidReason = new ArrayList<String>();
        return invalidReason;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String value) {
        this.statusValue = value;
    }
}
