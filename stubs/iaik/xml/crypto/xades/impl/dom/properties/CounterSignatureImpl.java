// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl: called members only, written
// from the callers; the XAdES CounterSignature property holding a ds:Signature.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.CounterSignature;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Node;

public class CounterSignatureImpl extends XadesPropertyContainer implements CounterSignature {
  public CounterSignatureImpl(XMLSignatureImpl signature, String id) {
    super(id, signature);
  }

  public CounterSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CounterSignature";
  }

  public XMLSignature getSignature() {
    return (XMLSignature) child(XMLSignature.class);
  }
}
