/*
 * A JAXB message extension carrying one required EIDQuality element that wraps the certificate
 * quality. MessageAbstractType maps it to the ValidateResultExtEU element of a message's extension
 * list.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.*;
import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/** Extension of a validate result with the certificate's eID quality. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateResultExtEUType", propOrder = {"eidQuality"})
public class ValidateResultExtEUType extends MessageExtensionAbstractType {
    // Filled directly by JAXB on unmarshalling, and read back through getEIDQuality.
    @XmlElement(name = "EIDQuality", required = true)
    protected EIDQualityType eidQuality;

    public EIDQualityType getEIDQuality() {
        return eidQuality;
    }

    public void setEIDQuality(EIDQualityType value) {
        this.eidQuality = value;
    }
}
