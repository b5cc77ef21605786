// Stand-in for IAIK's iaik.xml.crypto.dsig.ReferenceType: called members only, written from the callers; the
// ds:Reference element without its digest parts (URI, Type, Id, Transforms), and the dereference -> transforms ->
// C14N pipeline whose output is digested (dereferencing handed on to the JDK's XMLDSig dereferencer, transforms and
// C14N to the JDK's TransformServices through the first commit's TransformImpl).
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Keeps a ds:Reference's URI, Type, Id and Transforms and turns them into digest input: the
 * handed-in result, or else the URI dereferenced with the context's dereferencer or a
 * URIDereferencerImpl, goes through the transforms, and any node set left over is canonicalized
 * with inclusive C14N 1.0 before it is cached as a stream.
 */
public abstract class ReferenceType extends IdentifiedStructure {
  protected String uri_;
  protected String type_;
  protected TransformsImpl transforms_;
  /** Data handed in already transformed by the applied transforms (null: dereference the URI). */
  protected Data result_;
  protected Data dereferencedData_;
  protected CachedInputStream cachedDigestInput_;

  protected ReferenceType(Node node) {
    super(node);
  }

  protected ReferenceType(String uri, TransformsImpl transforms, String type, String id) {
    uri_ = uri;
    transforms_ = transforms;
    type_ = type;
    id_ = id;
  }

  protected ReferenceType(String uri, List transforms, String type, String id) {
    this(uri, transforms == null || transforms.isEmpty() ? null : new TransformsImpl(transforms), type, id);
  }

  protected ReferenceType(String uri, List appliedTransforms, Data result, List transforms, String type, String id) {
    this(uri, new TransformsImpl(appliedTransforms, transforms), type, id);
    if (result == null) throw new NullPointerException("Argument 'result' must not be null.");
    result_ = result;
  }

  public String getLocalName() {
    return "Reference";
  }

  public String getURI() {
    return uri_;
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    return transforms_ == null ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  public Data getDereferencedData() {
    return dereferencedData_;
  }

  /** The URI attribute (the node a same-document reference is resolved from). */
  public Node getHere() {
    return super.getHere();
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (transforms_ != null && !transforms_.isEmpty()) children.add(transforms_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    super.putChildStructure(child);
    if (child instanceof TransformsImpl) transforms_ = (TransformsImpl) child;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri_ != null) element.setAttributeNS(null, "URI", uri_);
    if (type_ != null) element.setAttributeNS(null, "Type", type_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
    uri_ = uri == null ? null : uri.getValue();
    Attr type = (Attr) attributes.getNamedItemNS(null, "Type");
    type_ = type == null ? null : type.getValue();
  }

  /** Dereferences the URI (or takes the given result), applies the transforms, and canonicalizes a node set with C14N 1.0. */
  protected java.io.InputStream dereferenceAndCanonicalize(XMLCryptoContext context)
      throws NoSuchAlgorithmException, TransformException, URIReferenceException {
    Data data = result_;
    if (data == null) {
      URIDereferencer dereferencer = context.getURIDereferencer();
      if (dereferencer == null) dereferencer = new URIDereferencerImpl();
      data = dereferencer.dereference((javax.xml.crypto.URIReference) this, context);
    }
    // The dereferenced data is stored on every call, whereas the XMLDSig API's
    // Reference.getDereferencedData returns it only when reference caching is enabled and gives
    // null otherwise.
    dereferencedData_ = data;
    if (transforms_ != null) data = transforms_.applyTransforms(context, data);
    if (data instanceof NodeSetData) {
      try {
        data = new TransformImpl(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null).transform(data, context);
      } catch (InvalidAlgorithmParameterException e) {
        throw new TransformException(e);
      }
    }
    if (!(data instanceof OctetStreamData)) throw new TransformException("The reference does not yield octets: " + data);
    cachedDigestInput_ = new CachedInputStream(((OctetStreamData) data).getOctetStream());
    return cachedDigestInput_;
  }
}
