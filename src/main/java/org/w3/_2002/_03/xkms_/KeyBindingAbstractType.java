/*
 * The abstract JAXB base for XKMS key bindings. It writes KeyInfo and then the KeyUsage values, in
 * propOrder order, plus an Id attribute. @XmlSeeAlso brings both subclasses into the JAXB context.
 */
package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.w3._2000._09.xmldsig_.KeyInfoType;

/** Common part of key bindings: ds:KeyInfo, KeyUsage and the Id attribute. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyBindingAbstractType", propOrder = {"keyInfo", "keyUsage"})
@XmlSeeAlso({UnverifiedKeyBindingType.class, QueryKeyBindingType.class})
public abstract class KeyBindingAbstractType {
    // The namespace is set here so that the element is written as ds:KeyInfo whatever the package
    // namespace is.
    @XmlElement(name = "KeyInfo", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected KeyInfoType keyInfo;
    @XmlElement(name = "KeyUsage")
    protected List<KeyUsageEnum> keyUsage;
    @XmlAttribute(name = "Id")
    protected String id;

    public KeyInfoType getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfoType value) {
        this.keyInfo = value;
    }

    public List<KeyUsageEnum> getKeyUsage() {
        // The list is created lazily and returned live. Each entry becomes one KeyUsage element,
        // and an empty list writes none.
        if (keyUsage == null) keyUsage = new ArrayList<KeyUsageEnum>();
        return keyUsage;
    }
}
