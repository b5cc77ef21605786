/*
 * A JAXB message extension that lists the URIs of the nodes a request passed through, as plain
 * strings in a repeated RequestingNode element.
 */
package eu.brimezo.uri.xkmsext.v2_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/** The chain of nodes a validation request passed through, by their URIs. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestingNodeChainType", propOrder = {"requestingNode"})
public class RequestingNodeChainType extends MessageExtensionAbstractType {
    @XmlElement(name = "RequestingNode")
    @XmlSchemaType(name = "anyURI")
    protected List<String> requestingNode;

    public List<String> getRequestingNode() {
        // The list is created on first call and returned live. There is no setter, so callers add
        // nodes to this list, and those nodes are marshalled as RequestingNode elements.
        if (requestingNode == null) requestingNode = new ArrayList<String>();
        return requestingNode;
    }
}
