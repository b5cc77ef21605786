/*
 * Wraps the repeated OtherTSLPointer elements in one lazily created list; callers add pointers
 * through the getter because there is no setter.
 */
package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherTSLPointersType", propOrder = {
    "otherTSLPointer"
})
public class OtherTslPointers {

    @XmlElement(name = "OtherTSLPointer", required = true)
    protected List<OtherTslPointer> otherTSLPointer;

    // Allocates the list on first access and afterwards returns that same instance, never null.
    public List<OtherTslPointer> getOtherTSLPointer() {
        if (otherTSLPointer == null) {
            otherTSLPointer = new ArrayList<OtherTslPointer>();
        }
        return this.otherTSLPointer;
    }
}
