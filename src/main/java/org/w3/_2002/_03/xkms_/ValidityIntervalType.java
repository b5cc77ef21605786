/*
 * Holds the NotBefore and NotOnOrAfter bounds as XML date-time attributes, read only through
 * getters.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.*;
import javax.xml.datatype.XMLGregorianCalendar;

/** Validity interval of a key binding. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidityIntervalType")
public class ValidityIntervalType {
    /**
     * Either bound is null when its attribute was absent from the parsed XML, so callers must
     * check before comparing.
     */
    @XmlAttribute(name = "NotBefore")
    protected XMLGregorianCalendar notBefore;
    @XmlAttribute(name = "NotOnOrAfter")
    protected XMLGregorianCalendar notOnOrAfter;

    public XMLGregorianCalendar getNotBefore() {
        return notBefore;
    }

    public XMLGregorianCalendar getNotOnOrAfter() {
        return notOnOrAfter;
    }
}
