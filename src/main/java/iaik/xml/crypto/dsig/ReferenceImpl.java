package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Reference carrying its digest method, its stated digest value and the digest calculated during
 * processing. valid_ stays true until validateReference compares the two.
 */
public class ReferenceImpl extends ReferenceType implements DOMURIReference, Reference {

    protected DigestMethodImpl      digestMethod_;
    protected DigestValueImpl       digestValue_;

    protected byte[]                calculatedDigestValue_;
    protected boolean               valid_ = true;
    protected List                  distNS_; /* namespace declarations distributed from the parent
                                              * of the first node of a supplied node set result. */ 

    /**
     * Unmarshals a {@link ReferenceImpl} from an {@link Element}.
     * @param context
     * @param element
     * @throws MarshalException
     */
    public ReferenceImpl(DOMCryptoContext context, Node element) throws MarshalException {
        // this sets all the state variables of ReferenceType except
        // for DigestMethod, DigestValue an const result value
        // this has to be checked at the end.
        super(element);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        } // if
        // unmarshal fills digestMethod_ and digestValue_ through putChildStructure. Both are
        // mandatory.
        unmarshal(context);
        if ((digestMethod_ == null) || (digestValue_ == null)) {
            throw new MarshalException("The content of element '" + element +
                                        "' is not complete.");
        } // if
    }

    protected ReferenceImpl(String id, 
                            TransformsImpl transforms, 
                            String type,
                            String uri) {
        super(id, transforms, type, uri);
    }

    public ReferenceImpl(String id, 
                            DigestMethodImpl digestMethod, 
                            List transforms, 
                            String type,
                            String uri) {
        super(id, transforms, type, uri);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null");
        } // if
        digestMethod_ = digestMethod;
        // An empty digest value that generateReference fills later.
        digestValue_ = new DigestValueImpl();
    }

    public ReferenceImpl(String id,
                         DigestMethodImpl      digestMethod,
                         List                  transforms, 
                         String                type,
                         String                uri,
                         byte[]                digestValue) {

        super(id, transforms, type, uri);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        } // if
        digestMethod_ = digestMethod;
        if (digestValue == null) {
            throw new NullPointerException("Argument 'digestValue' must not be null.");
        } // if
        this.digestValue_ = new DigestValueImpl(digestValue);

        // The calculated digest is a private copy of the caller's array. Because it is set,
        // validateReference compares directly without dereferencing.
        this.calculatedDigestValue_ = new byte[digestValue.length];
        System.arraycopy(digestValue, 0, this.calculatedDigestValue_, 0, digestValue.length);

        valid_ = true;
    }

    public ReferenceImpl(final String  id,
                         final DigestMethodImpl digestMethod,
                         List         transforms, 
                         Data         result,
                         List         baseRefs, 
                         String       type,
                         String       uri) {
        super(id, transforms, result, baseRefs, type, uri);
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        } // if
        this.digestMethod_ = digestMethod;
        digestValue_ = new DigestValueImpl();
        // Namespace declarations in scope at the first node's element, or at the parent of a
        // non-element first node, are distributed and kept in distNS_. Reading the first node
        // consumes it, so the result is rewrapped in an iterator that returns that node first and
        // then the rest.
        if (result_ instanceof NodeSetData) {
            Iterator it = ((NodeSetData) result_).iterator();
            // An empty node set is rejected with NullPointerException.
            if (!it.hasNext()) {
                throw new NullPointerException("The supplied result does not contain any Nodes");
            } // if.
            Node n = (Node) it.next();
            Node parent = n;
            if (parent.getNodeType() != Node.ELEMENT_NODE) {
                parent = parent.getParentNode();
            }
            distNS_ = DOMUtils.distributeNSDeclarations((Element) parent);
            final Node firstNode = n;
            final Iterator it2 = it;
            result_ = new DOMNodeSetData(new Iterator(){
                    private Node pendingNode = firstNode;
                    public boolean hasNext() {
                        return pendingNode != null || it2.hasNext();
                    }
                    public Object next() {
                        if (pendingNode != null) {
                            Node n = pendingNode;
                            pendingNode = null;
                            return n;
                        } else {
                            return it2.next();
                        }
                    }
                    public void remove() {
                        // While the first node is still pending, remove() discards it instead of
                        // delegating.
                        if (pendingNode != null) {
                            pendingNode = null;
                        } else {
                            it2.remove();
                        }
                    }
                });
        }
        // This replaces the placeholder set above. When no value has been stored yet, it adopts
        // the calculated digest, so the reported value follows the last calculation.
        digestValue_ = new DigestValueImpl() {
                public byte[] getDigestValue() {
                    if ((ReferenceImpl.this.getCalculatedDigestValue() != null) && (value_ == null)){
                        value_ = ReferenceImpl.this.getCalculatedDigestValue();
                    } // if
                    return super.getDigestValue();
                }
            };
    }

    /**
     * Returns the namespace of this {@link ReferenceImpl}.
     * @return the namespace URI
     */
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * Returns the {@link DigestMethod} specifying the digest algorithm of this {@link ReferenceImpl}.
     * @return the {@link DigestMethod} specifying the digest algorithm
     * @see DigestMethod
     */
    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }

    /**
     * Returns the digest value of this {@link ReferenceImpl}.
     * @return the digest value, or <code>null</code> if not pre-computed
     */
    public byte[] getDigestValue() {
        // This is null only when no DigestValue structure exists.
        return digestValue_ != null ? digestValue_.getDigestValue() : null;
    }

    /**
     * Returns the digest value calculated by the digest method during 
     * signature generation or validation.
     * @return the digest value, or <code>null</code> if reference is not yet processed.
     */
    public byte[] getCalculatedDigestValue() {
        return calculatedDigestValue_;
    }

    /**
     * Returns an input stream via which this reference can be forwarded to calculate
     *   a digest. Usably only when is used in combination with setPreDigestValue.
     * @return an input stream via which data can be pushed through the reference transforms.
     */
    public InputStream getDigestInputStream() {
        // Each call returns a fresh stream over the bytes cached during processing, or null if
        // nothing was cached.
        return (this.cachedDigestInput_ == null) ? null : new ByteArrayInputStream(this.cachedDigestInput_.getCachedBytes());
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
        // DigestMethod is added before DigestValue, matching their order inside an XML-DSig
        // Reference element.
        List children = super.getChildStructures();
        if (digestMethod_ != null) {
            children.add(digestMethod_);
        }
        if (digestValue_ != null) {
            children.add(digestValue_);
        }

        return children;
    }

    /**
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure dstruct) {
        super.putChildStructure(dstruct);
        // A DigestMethod child must be a DigestMethodImpl or the cast throws.
        if (dstruct instanceof DigestMethod) {
            digestMethod_ = (DigestMethodImpl) dstruct;
        } else if (dstruct instanceof DigestValueImpl) {
            digestValue_ = (DigestValueImpl) dstruct;
        } else {
        } // else
    }

    
    /**
     * Calculates the reference digest value according to the document and context as passed 
     * by the context argument.
     * @param context  - the signature context and base document.
     * @exception MarshalException - if an error occurs
     * @exception XMLSignatureException - if an error occurs
     */
    public void generateReference(DOMCryptoContext context) 
        throws MarshalException, XMLSignatureException {
        // With sign-over set to TRUE and a signing context, any existing value is cleared so the
        // digest is always recomputed. Otherwise an existing value is kept and no digest is
        // calculated. digestValue_ must be non-null here.
        if (Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.dsig.sign-over")) &&
            (context instanceof DOMSignContext)
            ) {
            digestValue_.value_ = null;
        } // if
        if (digestValue_.getDigestValue() == null) {
            InputStream in;
            try {
                in = dereferenceAndCanonicalize(context);
            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            } catch (TransformException e) {
                throw new XMLSignatureException(e);
            } catch (URIReferenceException e) {
                throw new XMLSignatureException(e);
            }
            try {
                // The digest is taken over the dereferenced and transformed bytes, and the context
                // is used to write it into the DigestValue element.
                byte[] digest = digestMethod_.calculateDigestValue(in);
                digestValue_.appendValue(context, digest);
            } catch (IOException ioE) {
                throw new XMLSignatureException(ioE);
            } // catch
        } // if
    }

    /**
     * Sets a pre-calculated digest value for this reference.
     * @param context - the signing context
     * @param digestValue - precalculated digest value
     * @exception MarshalException - if no digest value element is available
     * @exception XMLSignatureException - if called with a validation context
     */
    public void setPreCalculatedDigestValue(DOMCryptoContext context, byte[] digestValue) 
        throws MarshalException, XMLSignatureException {
        // Validation contexts are refused. Any other context may set the value.
        if (context instanceof DOMValidateContext) {
            // TODO: do we allow to set this for a validation ? take no exception
            // test proper DOM state of this Reference
            throw new XMLSignatureException("Setting pre calculated digest value" +
                " is only allowed for signature creation");
        } // if
        if (digestValue_ != null) {
            digestValue_.appendValue(context, digestValue);
        } else {
            throw new MarshalException("Unable add digest value to reference.");
        } // else
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.Reference#validate(javax.xml.crypto.dsig.XMLValidateContext)
     */
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
        if (validateContext == null) {
            throw new NullPointerException("Argument 'validateContext' must not be null");
        } // if

        List applyNamespaces = null;

        // When there is neither an explicit result nor a calculated digest, namespace declarations
        // are distributed onto this Reference's node for the validation and withdrawn afterwards.
        if ((result_ == null) && (calculatedDigestValue_ == null)) {
            /* workaround: apply ns declarations of referenced node
             * to URI reference node set result to prevent signature validation
             * errors caused by namespace attributes associated with 
             * a document subset node set ...
             * Caution: if the signed document is modified already this
             * workaround is inappropriate since the Reference Transforms will
             * create a subset of the referenced node set. Since we are not going to
             * fetch the final data from the validation stream to fix the applied
             * namespaces a Transform which removes substantial ns declarations
             * will cause false signature invalidation.
             */
            applyNamespaces = DOMUtils.distributeNSDeclarations((Element) getNode());
        } // if
        try {
            validateReference(validateContext);
        } finally {
            if (applyNamespaces != null) {
                DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), applyNamespaces);
            } // if
        } // finally
        if ((applyNamespaces == null) && (distNS_ != null) && !distNS_.isEmpty()) {
            /* withdraw distributed attributes. TODO: take care that the undo reference's 
             * transform unwrapping transform does not remove the attributes anyway. or find
             * a way to set the attributes !somewhere! (how? now :-))
             */
            DOMUtils.withdrawDistributedNSDeclarations(((Attr) distNS_.get(0)).getOwnerElement(), distNS_);

            OutputStreamWriter owriter = Debug.getOutputStreamWriterFrom(validateContext);
            if (owriter != null) {
                try {
                owriter.write("\n Had to apply the tree model workaround for supplied NodeSetData.\n");
                owriter.flush();
                } catch (IOException ioE) {
                    Debug.topLevelLog("Failed to write to debug output stream. " + ioE.getMessage());
                } // catch
            } // if
        } // else if
        return valid_;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.Reference#validate(javax.xml.crypto.dsig.XMLValidateContext)
     */
    public boolean validateReference(XMLValidateContext validateContext) throws XMLSignatureException {
        // The digest is computed only once. Later calls, or a digest supplied to the constructor,
        // skip dereferencing and only repeat the comparison.
        if (this.calculatedDigestValue_ == null) {
            InputStream in;
            try {
                in = dereferenceAndCanonicalize(validateContext);
                calculatedDigestValue_ = digestMethod_.calculateDigestValue(in);
            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            } catch (IOException ioE) {
                throw new XMLSignatureException(ioE);
            } catch (TransformException e) {
                throw new XMLSignatureException(e);
            } catch (URIReferenceException e) {
                throw new XMLSignatureException(e);
            }
        } // if
        // compare
        this.valid_ = Arrays.equals(digestValue_.getDigestValue(), calculatedDigestValue_);

        // Both values are printed in Base64 only on a mismatch and only when a debug writer
        // exists. Write failures are logged, not thrown.
        if (!valid_) {
            OutputStreamWriter owriter = Debug.getOutputStreamWriterFrom(validateContext);
    
            if (owriter != null) {
                try {
                owriter.write("Digest values do not match\n");
                owriter.write("DigestValue:\t " + DOMUtils.bytesToBase64String(getDigestValue(), null) + "\n");
                owriter.write("CalculatedValue: " + DOMUtils.bytesToBase64String(getCalculatedDigestValue(), null) +
                    "\n\n");
                owriter.flush();
                } catch (IOException ioE) {
                    Debug.topLevelLog("Failed to write to debug output stream. " + ioE.getMessage());
                } // catch
            } // if
        } // if

        return valid_;
    }
}
