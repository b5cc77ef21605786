// Stand-in for IAIK's iaik.xml.crypto.dsig.TransformsImpl: called members only, written from the callers; the
// ds:Transforms element on top of the first commit's TransformsType.
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class TransformsImpl extends TransformsType {
  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    transforms_ = new ArrayList();
    unmarshal(context);
  }

  public TransformsImpl(List transforms) {
    super(transforms);
  }

  public TransformsImpl(List appliedTransforms, List transforms) {
    super(appliedTransforms, transforms);
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  boolean isEmpty() {
    return transforms_.isEmpty() && (appliedTransforms_ == null || appliedTransforms_.isEmpty());
  }
}
