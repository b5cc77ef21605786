package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.*;
import org.w3c.dom.Element;

/** The recovered private key: one xenc:EncryptedData element, kept as DOM. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivateKeyType", propOrder = {"encryptedData"})
public class PrivateKeyType {
    @XmlAnyElement
    protected Element encryptedData;
}
