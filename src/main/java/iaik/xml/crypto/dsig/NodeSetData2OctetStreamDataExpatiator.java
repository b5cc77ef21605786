/*
 * Wraps a node set produced while signing so that it can later be turned into octets by a
 * canonicalization transform. wrapNodeSetData wraps only when the context is an XMLSignContext and
 * the data is NodeSetData, keeping the parent structure, the structure list iterator and the
 * context for later. expatiateNodeSetData2OctetstreamData then picks the transform. If the context
 * property "iaik.xml.crypto#NodeSetData2OctetStreamData" names an algorithm, it inserts a
 * parent-bound transform into the structure list and marshals it into the DOM. Otherwise it uses
 * an inclusive C14N transform that stays outside the document. It then canonicalizes the wrapped
 * nodes, with optional debug output.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeSetData2OctetStreamDataExpatiator implements NodeSetData {

    /**
     * The wrapped node set; iterator() delegates to it and the canonicalization step reads it.
     */
    private NodeSetData nodeSet;
    /**
     * Cursor into the parent's list of child structures; the expatiation step inserts the new
     * transform at this position.
     */
    private ListIterator structureIterator;
    private XMLCryptoContext cryptoContext;
    private DOMStructure parentStructure;

    /**
     * Any other combination of context and data is returned unchanged, so validation and
     * octet-stream inputs are never wrapped.
     */
    static Data wrapNodeSetData(final DOMStructure parentStructure,
                                final ListIterator structureIterator,
                                Data data,
                                XMLCryptoContext context) {
        if ((context instanceof XMLSignContext) && (data instanceof NodeSetData)) {
            return new NodeSetData2OctetStreamDataExpatiator(parentStructure,
                                            (NodeSetData) data,
                                            structureIterator,
                                            context);
        } else return data;
    }

    private NodeSetData2OctetStreamDataExpatiator(DOMStructure parentStructure,
                                                  NodeSetData nodeSetData, 
                                                  ListIterator structureIterator,
                                                  XMLCryptoContext context) {
        this.nodeSet = nodeSetData;
        this.structureIterator = structureIterator;
        this.parentStructure = parentStructure;
        this.cryptoContext = context;
    }

    public Iterator iterator() {
        return nodeSet.iterator();
    }

    public OctetStreamData expatiateNodeSetData2OctetstreamData(
                                XMLCryptoContext context, 
                                boolean iteratorAddWasCalledBeforeThisMethod) throws TransformException {
        // The context must be the very object given at wrap time (identity, not equals), because
        // the iterator and parent structure belong to that signing run.
        if (context != cryptoContext) {
            throw new TransformException("Internal Error");
        } // if
        // instantiate an apropriate transform object
        String cpAlgo = (String) context.getProperty("iaik.xml.crypto#NodeSetData2OctetStreamData");
        TransformImpl transform;
        try {
            // Validation contexts, and signing without the property, fall back to the fixed
            // inclusive C14N transform, which is neither added to the structure list nor
            // marshalled.
            if ((cpAlgo != null) && !(context instanceof XMLValidateContext)) {
                transform = new ParentStructureTransform(cpAlgo, (C14NMethodParameterSpec) null, parentStructure);
                Node afterNode;
                // If add() was not called on this iterator yet, stepping back puts the cursor
                // before the structure just returned. Example: with list [A, B] and the cursor
                // after B, previous() returns B, add inserts T to give [A, T, B], and next()
                // returns B again, whose node goes to marshal.
                if (!iteratorAddWasCalledBeforeThisMethod) {
                    // get the DOMStructure before this one
                    structureIterator.previous();
                    structureIterator.add(transform);
                    afterNode = ((DOMStructure) structureIterator.next()).getNode();
                } else {
                    // After an earlier add() the transform goes right after the last insertion,
                    // and no following node is passed.
                    structureIterator.add(transform);
                    afterNode = null;
                } // else
                // The namespace declarations added while marshalling are collected so they can be
                // undone later.
                List addedAttributes = DOMUtils.distributeNSDeclarations((Element) transform.marshal((DOMCryptoContext) context, 
                        parentStructure.getNode(), 
                        afterNode));
                // Precondition: the context must already hold a List stored under the context
                // object itself as key; without it this line fails with a NullPointerException.
                List groping = (List) context.get(context);
                groping.addAll(addedAttributes);
            } else {
                transform = new TransformImpl("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        (C14NMethodParameterSpec) null);
            } // else
        } catch (GeneralSecurityException gse) {
            throw new TransformException("Error expatiating canonicalization step " +
                    cpAlgo,
                    gse);
        } catch (MarshalException me) {
            throw new TransformException("Error expatiating canonicalization step " +
                    cpAlgo,
                    me);
        }
        // here we could insert a debug output into the input Data object
        OutputStream out = Debug.getOutputStreamFrom(context);

        // Debug output is written only when the context supplies a debug stream; write failures
        // are logged and do not stop canonicalization.
        if (out != null) {
            // TODO: replace platform dependend line seperator by system independent one
            OutputStreamWriter writer = new OutputStreamWriter(out);
            
            try {
                writer.write("==========================================================================\n");
                writer.write("Expatiated Transform (" + transform.getAlgorithm() + ")\n");
                writer.write(transform.toString() + "\n");
                writer.flush();
            } catch (IOException ioE) {
                Debug.topLevelLog("Failed to write to debug output stream. " + ioE.getMessage());
            } // catch
        } // if

        // The cast relies on the chosen canonicalization transform returning OctetStreamData for
        // node-set input.
        OctetStreamData canonData = (OctetStreamData) transform.transform(nodeSet, context);
        if (out != null) {
            try {
                canonData = (OctetStreamData) Debug.data(canonData, out);
            } catch (IOException ioE) {
                Debug.topLevelLog("Failed to write to debug output stream. " + ioE.getMessage());
            } // catch
        } // if

        return canonData;
    }
    /**
     * Binds its transform to the given parent structure in the same way as
     * ParentStructureTransform.
     */
    private static class TransformParentHelperImpl extends TransformImpl {

        public TransformParentHelperImpl(String algorithm,
                TransformParameterSpec params,
                DOMStructure parentStructure)
                throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
            super(algorithm, params);
            setParentStructure((iaik.xml.crypto.dom.DOMStructure) parentStructure);
        }
    }
    /**
     * Transform tied to the signed parent structure, so that marshal can attach it under that
     * structure's node.
     */
    private static class ParentStructureTransform extends TransformImpl {
        public ParentStructureTransform(String canonizationAlgorithmURI,
                TransformParameterSpec params, 
                DOMStructure parentStructure) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
            super(canonizationAlgorithmURI, params);
            setParentStructure((iaik.xml.crypto.dom.DOMStructure) parentStructure);
        }
    }
}
