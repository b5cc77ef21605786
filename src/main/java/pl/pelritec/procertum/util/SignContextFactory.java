/*
 * Builds the DOM contexts used to create, counter-sign, validate and extend XML signatures. Each
 * factory method then walks the signature node and every node below it, and registers each element
 * that has a plain "Id" attribute as an ID on the context. This lets same-document references to
 * those ids resolve. The sign, counter-sign and validate factories skip that step when the node is
 * null.
 */
package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignContextFactory {
    
    /**
     * Only an attribute named exactly "Id" with no namespace is registered; "ID" or "id" are
     * ignored.
     */
    private static void addIdAttributes(DOMCryptoContext xmlDsCtx, Node node) 
    {
        List nodes = DomUtils.getAllChildNodes(node);
        // The node itself is appended so that its own Id is registered along with its descendants'
        // ids.
        nodes.add(node);
        
        for( Object element : nodes )
        {
            Node child = (Node)element;
            if(child.getNodeType() == Node.ELEMENT_NODE) {
                if(((Element)child).hasAttribute("Id")) {
                    xmlDsCtx.setIdAttributeNS((Element)child, null, "Id");
                }
            }
        }
    }
    
    public static DOMSignContext createSignContext(Key key, Node document, Node signatureNode)
    {
        DOMSignContext result = new DOMSignContext( key, document );
        if( null != signatureNode )
            addIdAttributes(result, signatureNode);
        return result;
    }
    
    public static DOMSignContext createCounterSignContext(DOMExtensionContext xadesContext, Key key, Node document, Node signatureNode)
    {
        // The counter-signature context comes from the XAdES context and uses a selector that
        // always returns the given key.
        DOMSignContext result =  xadesContext.createCounterSignContext( KeySelector.singletonKeySelector(key), document );
        if( null != signatureNode )
            addIdAttributes(result, signatureNode);
        return result;
    }
    
    public static DOMValidateContext createValidateContext(Key key, Node signature, Node signatureNode )
    {
        DOMValidateContext result;
        // A null key lets KeySelectorImpl pick the validation key instead of using a fixed one.
        if( null == key )
            result = new DOMValidateContext(new KeySelectorImpl(), signature );
        else
            result = new DOMValidateContext( key, signature );
        
        if( null != signatureNode )
            addIdAttributes(result, signatureNode);
        
        return result;
    }
    
    public static DOMExtensionContext createExtensionContext(Node signatureNode) 
    {
        DOMExtensionContext result = new DOMExtensionContext();
        
        // Unlike the other factories, this one has no null check, so signatureNode is expected to
        // be present.
        addIdAttributes(result, signatureNode);
        return result;
    }
}
