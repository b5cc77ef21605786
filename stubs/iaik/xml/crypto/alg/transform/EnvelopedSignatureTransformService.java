// Stand-in for IAIK's iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService: called members only, written
// from the callers; the enveloped-signature transform: the input node set without the Signature element that holds
// this transform (and its descendants and attributes).
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.FilterIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class EnvelopedSignatureTransformService extends TransformServiceImpl {
  public EnvelopedSignatureTransformService() {
    super(Transform.ENVELOPED);
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    Node sig = transformElement_;
    while (sig != null && !("Signature".equals(sig.getLocalName()) && XMLSignature.XMLNS.equals(sig.getNamespaceURI())))
      sig = sig.getParentNode();
    if (sig == null) throw new TransformException("The enveloped-signature transform is not inside a Signature.");
    final Node signature = sig;
    return new DOMNodeSetData(new FilterIterator(nodes(data)) {
      protected boolean skip(Object o) {
        for (Node n = (Node) o; n != null; n = n instanceof Attr ? ((Attr) n).getOwnerElement() : n.getParentNode())
          if (n == signature) return true;
        return false;
      }
    });
  }
}
