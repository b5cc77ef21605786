/*
 * Carries the attributes that every XKMS response shares; ValidateResultType adds key bindings,
 * and JAXB reads and writes the three fields directly as XML attributes.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.*;

/** Common part of XKMS results: ResultMajor, ResultMinor and RequestId. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultType")
@XmlSeeAlso({ValidateResultType.class})
public class ResultType extends MessageAbstractType {
    // Declared required for the XML schema, but the setter accepts any string, null included, so
    // nothing here enforces it.
    @XmlAttribute(name = "ResultMajor", required = true)
    protected String resultMajor;
    @XmlAttribute(name = "ResultMinor")
    protected String resultMinor;
    // All three values are plain strings and are not checked against any set of XKMS URIs in this
    // class.
    @XmlAttribute(name = "RequestId")
    protected String requestId;

    public String getResultMajor() {
        return resultMajor;
    }

    public void setResultMajor(String value) {
        this.resultMajor = value;
    }

    public String getResultMinor() {
        return resultMinor;
    }

    public void setResultMinor(String value) {
        this.resultMinor = value;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String value) {
        this.requestId = value;
    }
}
