/*
 * Holds the URI elements of a multilingual URI list as a live, lazily created list of MultiLangUri
 * entries.
 */
package pl.pelritec.procertum.tsl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonEmptyMultiLangURIListType", propOrder = {
    "uri"
})
public class NonEmptyMultiLangUriList {

    @XmlElement(name = "URI", required = true)
    protected List<MultiLangUri> uri;


    // Returns the same list instance on every call; an empty list yields no URI elements when
    // marshalled.
    public List<MultiLangUri> getURI() {
        if (uri == null) {
            uri = new ArrayList<MultiLangUri>();
        }
        return this.uri;
    }
}
