/*
 * Shared base for XML algorithm elements that carry an Algorithm URI attribute and optional
 * parameters. Parameters live in two linked forms: spec_, the Java parameter spec, and params_, a
 * JCA AlgorithmParameters object that encodes to and decodes from XML bytes. A spec given at
 * construction is turned into params_ either at once or, under late instantiation, later through
 * getAlgorithmInstance or marshal. marshal writes the URI attribute and then the parameter XML
 * directly under this element, while unmarshalling reads the attribute and canonicalizes child
 * elements back into params_. Subclasses supply the concrete algorithm lookup and the spec class
 * used to turn params_ back into spec_.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AlgorithmMethodImpl extends DOMStructure implements AlgorithmMethod {

  /**
   * Parsed Algorithm attribute, set from the constructor argument or from the unmarshalled
   * attribute.
   */
  protected URI algorithm_;

  protected AlgorithmParameterSpec spec_;

  protected AlgorithmParameters params_;

  /**
   * A URI that fails to parse is reported as NoSuchAlgorithmException; with a null spec, params_
   * stays null and no parameter lookup happens.
   */
  protected AlgorithmMethodImpl(String algorithm, AlgorithmParameterSpec spec) throws NoSuchAlgorithmException {

    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    }
    catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }

    if (spec != null) {
      spec_ = spec;
      // Under late instantiation the parameter lookup is deferred to getAlgorithmInstance or
      // marshal.
      if (!XSecProvider.lateAlgorithmInstantiation()) {
        getParamInstanceUncaught(null);
      }
    }
  }

  protected abstract void getAlgorithmInstanceUncaught(XSecProvider.Purpose p) throws NoSuchAlgorithmException;

  /**
   * Does nothing without a spec or once params_ exists, so repeated calls keep the first instance.
   * It looks up "AlgorithmParameters.<uri>" at the delegation provider for purpose p and otherwise
   * uses the default provider lookup.
   */
  protected void getParamInstanceUncaught(XSecProvider.Purpose p) throws NoSuchAlgorithmException {
    if ((spec_ != null) && (params_ == null)) {
      // looking for Algorithm Parameters of spec
      String algURIStr = algorithm_.toString();
      String fullName = "AlgorithmParameters." + algURIStr;
      Provider delProvider = XSecProvider.getDelegationProvider(fullName, p);
      if (delProvider != null) {
        try {
          params_ = AlgorithmParameters.getInstance(algURIStr, delProvider);
        }
        catch (NoSuchMethodError nme) {
          try {
            params_ = AlgorithmParameters.getInstance(algURIStr, delProvider.getName());
          }
          catch (final NoSuchProviderException e1) {
            throw new NoSuchAlgorithmException("Signature." + algURIStr + " delegation provider not registered, any more.") {
              public Throwable getCause() {
                return e1;
              }
            };
          }
        }
      }
      if (params_ == null) {
        params_ = AlgorithmParameters.getInstance(algURIStr);
      }

      try {
        // A spec the parameters object rejects becomes a NoSuchAlgorithmException whose getCause
        // returns the original error.
        params_.init(spec_);
      }
      catch (final InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmException() {
          public Throwable getCause() {
            return e;
          };
        };
      }
    }
  }

  /**
   * Parameters are resolved before the algorithm, so subclass lookups can already read params_ and
   * spec_.
   */
  protected final void getAlgorithmInstance(XSecProvider.Purpose p) throws NoSuchAlgorithmException {
    if (params_ == null) {
      getParamInstanceUncaught(p);
    }
    getAlgorithmInstanceUncaught(p);
  }

  /**
   * Leaves algorithm_ null until unmarshal reads the Algorithm attribute.
   */
  protected AlgorithmMethodImpl(Node node) {
    super(node);
  }

  public String getAlgorithm() {
    return algorithm_.toString();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Algorithm");
    attr.setValue(algorithm_.toString());
    element.setAttributeNodeNS(attr);
  }

  protected void unmarshalAttributes(NamedNodeMap nmap, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(nmap, context);
    // A missing attribute leaves algorithm_ unchanged, which is null for node-built objects.
    Attr attr = (Attr) nmap.getNamedItemNS(null, "Algorithm");
    if (attr != null) {
      String str = attr.getValue();

      try {
        algorithm_ = new URI(str);
      }
      catch (URIException e) {
        throw new MarshalException("The algorithm URI '" + str + "' is not RFC 2396 compliant.");
      }
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    super.marshal(context, parent, nextSibling);

    // Forces the deferred lookup so that a spec given under late instantiation is still written
    // out.
    if ((spec_ != null) && (params_ == null)) {
      try {
        getAlgorithmInstance(null);
      }
      catch (NoSuchAlgorithmException e) {
        throw new MarshalException(e);
      }
    }

    if (params_ != null) {
      // algorithm takes parameter: copy content of params_
      byte[] paramData;
      try {
        paramData = params_.getEncoded("XML");
      }
      catch (IOException e) {
        throw new MarshalException(e);
      }

      WrapInputStream is = new WrapInputStream(new ByteArrayInputStream(paramData), null);
      Document d;
      try {
        d = DOMUtils.parse(is, (String) null, (String) null, context);
      }
      catch (ParserConfigurationException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      }
      catch (SAXException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      }
      catch (IOException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      }
      // Only the children of the parsed root are imported into the parent's document, so the root
      // element of the encoding never appears under this element; text nodes are copied as well.
      Element e = d.getDocumentElement();
      if (e != null) {
        // parameters are not to be wrapped by an element! just copy them.
        Document document = DOMUtils.getOwnerDocument(parent);
        NodeList dc = e.getChildNodes();
        for (int i = 0, n = dc.getLength(); i < n; i++) {
          Node toCopy = dc.item(i);
          getNode().appendChild(document.importNode(toCopy, true));
        }
      }
    }

    return getNode();
  }

  /**
   * True once any child is an element; children that are only text or comments count as no
   * parameters.
   */
  protected boolean containsElements(NodeList dc) {
    if ((dc == null) || (dc.getLength() == 0)) {
      return false;
    }
    for (int i = 0, n = dc.getLength(); i < n; i++) {
      if (dc.item(i).getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
    }
    return false;
  }

  /**
   * Overridden so children are not turned into DOMStructures; parameters are read only when at
   * least one child element exists.
   */
  protected void unmarshalStructures(NodeList dc, DOMCryptoContext context) throws MarshalException {
    // the children of this node are not to be converted to DOM Structures
    // because the parameters are not to be wrapped inside an element.
    if (containsElements(dc)) {
      // get AlgorithmParameters for mechanism algorithm_ and initialise it.
      try {
        // Uses the default provider lookup only, without consulting a delegation provider.
        params_ = AlgorithmParameters.getInstance(algorithm_.toString());
      }
      catch (NoSuchAlgorithmException e) {
        throw new MarshalException(new InvalidAlgorithmParameterException(algorithm_.toString() + " does not support algorithm parameter."));
      }
      // retrieve parameter data by eating element 'this' and canonicalise it.
      List nsdecls = DOMUtils.distributeNSDeclarations((Element) getNode());
      SequenceTraverser tr = new SequenceTraverser(Nodes.iterator(dc), true, true);
      InputStream data = new CanonInputStream(new Canonicalizer(tr, true, false, null));
      try {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytes_read = 0;

        // Reads the canonical bytes in 1024-byte chunks until read returns -1, then hands them to
        // the parameters object as XML.
        while ((bytes_read = data.read(b)) != -1) {
          buf.write(b, 0, bytes_read);
        }

        params_.init(buf.toByteArray(), "XML");
        data.close();
      }
      catch (IOException e) {
        throw new MarshalException(new InvalidAlgorithmParameterException(e.getMessage()));
      }
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), nsdecls);
      // Clearing spec_ lets getParameterSpec rebuild it from the freshly read params_.
      if (spec_ != null) {
        spec_ = null;
      }
    }
  }

  /**
   * Converts params_ lazily into a spec of the subclass's spec class and caches it; returns null
   * when neither form exists, and a failed conversion becomes an unchecked exception carrying the
   * cause.
   */
  public final AlgorithmParameterSpec getParameterSpec() {
    if ((spec_ == null) && (params_ != null)) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      }
      catch (final InvalidParameterSpecException e) {
        throw new RuntimeException(e.getMessage()) {
          public Throwable getCause() {
            return e;
          }
        };
      }
    }
    return spec_;
  }

  protected abstract java.lang.Class getParameterSpecClass();

}
