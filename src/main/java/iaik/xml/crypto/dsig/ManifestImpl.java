package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A Manifest element holding the References and an optional Id. It is either unmarshalled from a
 * DOM node or built from a list of ReferenceImpl objects.
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest {

    protected String id_;
    protected List references_;

    /**
     * Unmarshals a {@link Manifest} from an {@link Element}
     * @param context
     * @param element
     * @throws MarshalException
     */
    public ManifestImpl(DOMCryptoContext context, Node element) throws MarshalException {
        super(element);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        } // if
        // we need to check this before we fetch the child structure info because it is needed
        // in order to fetch the later
        references_ = new ArrayList();
        unmarshal(context);
        // check element state
        if (references_.isEmpty()) {
            throw new MarshalException("The content of element '" + element + "' is not complete");
        } // if
    }

    public ManifestImpl(List references, String id) {
        references_ = Utils.copyList(references, ReferenceImpl.class, "references", false, false);
        id_ = id;
    }

    /**
     * Returns the local name of this XMLStructure's XML element.
     * @return the local name of the XML element
     */
    public String getLocalName() {
        return "Manifest";
    }

    /**
     * Returns the optional <i>Id</i> attribute of this Manifest.
     * @return the Id, or <code>null</code> if not specified
     */
    public String getId() {
        return id_;
    }

    /**
     * Returns an unmodifiable list of the {@link Reference}s of this Manifest.
     * @return an unmodifiable list of the {@link Reference}s (never <code>null</code> or empty).
     *         Each element of the list is an immutable {@link Reference}
     */
    public List getReferences() {
        return Collections.unmodifiableList(references_);
    }

    /**
     * Digests are generated in list order, and each entry must be a ReferenceImpl or the cast
     * throws. The first failure ends the loop, so later references are left without a generated
     * digest.
     */
    public void generateReferences(DOMCryptoContext context) 
        throws MarshalException, XMLSignatureException {
        for (Iterator it = references_.iterator(); it.hasNext();) {
            ((ReferenceImpl)it.next()).generateReference(context);
        } // for
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
        // The superclass's structures come first and the References follow in list order.
        // Marshalling uses this order.
        List structs = super.getChildStructures();
        if (!references_.isEmpty()) {
            structs.addAll(references_);
        } // if
        return structs; 
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure dstruct) {
        super.putChildStructure(dstruct);
        // Only Reference children are collected here. Any other child is recorded only by the
        // superclass.
        if (dstruct instanceof Reference) {
            references_.add(dstruct);
        } else { // should never happen
            return;
        } // if
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context,
                                        Element   mblock) {
        // Whatever the superclass returns is dropped. The result is the unqualified Id attribute,
        // or null when no Id is set.
        super.marshalIDAttribute(context, mblock);
        if (id_ != null) {
            Attr attr = mblock.getOwnerDocument().createAttributeNS("", "Id");
            attr.setValue(id_);
            return attr;
        } 
        return null; // id_ == null
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attrs, 
                                         DOMCryptoContext context) 
            throws MarshalException {
        super.unmarshalAttributes(attrs, context);
        // The Id is read after the superclass has processed its attributes.
        id_ = unmarshalIDAttribute(attrs, context, "Id");
    }
    static Class referenceImplClass;
    /**
     * A missing class surfaces as NoClassDefFoundError, an unchecked Error, so callers need no
     * catch clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
