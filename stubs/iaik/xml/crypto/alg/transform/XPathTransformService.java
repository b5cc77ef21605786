// Stand-in for IAIK's iaik.xml.crypto.alg.transform.XPathTransformService: called members only, written from the
// callers; the XPath filtering transform: keeps the input nodes for which the expression is true (evaluated by the
// first commit's XPathSieve); parameters read and written by the JDK's XPath TransformService.
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathSieve;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

public class XPathTransformService extends TransformServiceImpl {
  public XPathTransformService() {
    super(Transform.XPATH);
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    XPathFilterParameterSpec spec = (XPathFilterParameterSpec) getParameterSpec();
    Node here = null;
    if (transformElement_ != null)
      for (Node n = transformElement_.getFirstChild(); n != null && here == null; n = n.getNextSibling())
        if ("XPath".equals(n.getLocalName())) here = n.getFirstChild() != null ? n.getFirstChild() : n;
    try {
      return new DOMNodeSetData(new XPathSieve(nodes(data), spec.getXPath(), here, spec.getNamespaceMap(),
          context instanceof DOMCryptoContext ? (DOMCryptoContext) context : null));
    } catch (XPathException e) {
      throw new TransformException(e);
    }
  }
}
