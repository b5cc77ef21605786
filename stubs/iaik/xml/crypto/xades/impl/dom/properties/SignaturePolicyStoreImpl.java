// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyStoreImpl: called members only, written from the callers;
// the XAdES SignaturePolicyStore element, its content kept as child structures.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignaturePolicyStore;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignaturePolicyStoreImpl extends XadesPropertyContainer implements SignaturePolicyStore {
  public SignaturePolicyStoreImpl(List content, String id) {
    super(id, (XMLStructure[]) content.toArray(new XMLStructure[0]));
  }

  public SignaturePolicyStoreImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignaturePolicyStore";
  }
}
