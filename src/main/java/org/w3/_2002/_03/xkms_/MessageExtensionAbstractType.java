package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Base of the message extensions (xkms:MessageExtension substitution group). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageExtensionAbstractType")
public abstract class MessageExtensionAbstractType {
}
