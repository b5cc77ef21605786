// Stand-in for IAIK's iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl: called members only, written from the callers;
// the xenc:DHKeyValue element (P, Q, Generator, Public) of XML Encryption for a Diffie-Hellman public key.
package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DHKeyValueImpl extends KeyValueType {
  public DHKeyValueImpl(DHPublicKey key) {
    super(key);
  }

  public String getLocalName() {
    return "DHKeyValue";
  }

  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  private void add(DOMCryptoContext context, Element parent, String name, BigInteger v) {
    String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
    Element e = parent.getOwnerDocument().createElementNS(getNamespace(), getQualifiedName(prefix, name));
    parent.appendChild(e);
    DOMUtils.addBigIntegerToElement(e, v);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) {
      DHPublicKey k = (DHPublicKey) publicKey_;
      add(context, e, "P", k.getParams().getP());
      add(context, e, "Generator", k.getParams().getG());
      add(context, e, "Public", k.getY());
    }
    return e;
  }
}
