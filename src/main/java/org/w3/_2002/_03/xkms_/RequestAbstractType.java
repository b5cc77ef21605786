/*
 * Holds the RespondWith URIs that XKMS requests share, bound by JAXB field access; subclasses such
 * as ValidateRequestType add their own elements after this list.
 */
package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/** Common part of XKMS requests: the RespondWith values. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestAbstractType", propOrder = {"respondWith"})
@XmlSeeAlso({ValidateRequestType.class})
public abstract class RequestAbstractType extends MessageAbstractType {
    @XmlElement(name = "RespondWith")
    @XmlSchemaType(name = "anyURI")
    protected List<String> respondWith;

    public List<String> getRespondWith() {
        // The list is created on first access, so the getter never returns null and callers add
        // values straight to the live list.
        if (respondWith == null) respondWith = new ArrayList<String>();
        return respondWith;
    }
}
