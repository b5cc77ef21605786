/*
 * Holds an extension's mixed content in one list, in document order: text runs become String
 * entries and child elements are kept as DOM elements.
 */
package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** The schema's AnyType: mixed content whose child elements stay DOM elements. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnyType", propOrder = { "content" })
@XmlSeeAlso({ Extension.class })
public class AbstractExtension {
    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;

    // Creates the list lazily, so callers never get null and can add to it directly; the returned
    // list is the field itself.
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }
}
