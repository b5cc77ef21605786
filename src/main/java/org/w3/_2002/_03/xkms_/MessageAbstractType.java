/*
 * The abstract JAXB base for XKMS messages. It holds a list of extension elements in the EU
 * namespace, required Id and Service attributes, and an optional Nonce. On unmarshalling, each
 * extension element's name picks the subclass that fills its list slot. On marshalling, each
 * entry's runtime class picks the element name it is written under.
 */
package org.w3._2002._03.xkms_;

import eu.brimezo.uri.xkmsext.v2_.RequestingNodeChainType;
import eu.brimezo.uri.xkmsext.v2_.ValidateRequestExtEUType;
import eu.brimezo.uri.xkmsext.v2_.ValidateResultExtEUType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/** Common part of XKMS requests and results: message extensions and the Id, Service and Nonce attributes. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageAbstractType", propOrder = {"validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain"})
public abstract class MessageAbstractType {
    // This is the same namespace string that the extension package's package-info declares, so the
    // elements keep one qualified name across both packages.
    private static final String EU = "http://uri.brimezo.eu/xkmsExt/v2#";
    // Only these three classes are mapped, so an entry of any other MessageExtensionAbstractType
    // subclass has no element name to be marshalled under.
    @XmlElements({
        @XmlElement(name = "ValidateResultExtEU", namespace = EU, type = ValidateResultExtEUType.class),
        @XmlElement(name = "ValidateRequestExtEU", namespace = EU, type = ValidateRequestExtEUType.class),
        @XmlElement(name = "RequestingNodeChain", namespace = EU, type = RequestingNodeChainType.class)})
    protected List<MessageExtensionAbstractType> validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain;
    // @XmlID makes this String the target of IDREF references elsewhere in the document.
    @XmlAttribute(name = "Id", required = true)
    @XmlID
    protected String id;
    @XmlAttribute(name = "Service", required = true)
    protected String service;
    // A byte[] attribute maps to base64Binary, so the nonce is written Base64-encoded. No getter
    // or setter is declared for it here.
    @XmlAttribute(name = "Nonce")
    protected byte[] nonce;

    public List<MessageExtensionAbstractType> getValidateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain() {
        if (validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain == null)
            validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain = new ArrayList<MessageExtensionAbstractType>();
        return validateResultExtEUOrValidateRequestExtEUOrRequestingNodeChain;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getService() {
        return service;
    }

    public void setService(String value) {
        this.service = value;
    }
}
