// Stand-in for IAIK's iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl: called members only, written from the callers;
// the ds:DSAKeyValue element (P, Q, G, Y), written and read back into a JCA DSA public key.
package iaik.xml.crypto.dsig.keyinfo;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DSAKeyValueImpl extends KeyValueType {
  public DSAKeyValueImpl(DSAPublicKey key) {
    super(key);
  }

  public DSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    Element e = (Element) node;
    String ns = getNamespace();
    try {
      publicKey_ = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
          RSAKeyValueImpl.CryptoBinary.read(e, ns, "Y"), RSAKeyValueImpl.CryptoBinary.read(e, ns, "P"),
          RSAKeyValueImpl.CryptoBinary.read(e, ns, "Q"), RSAKeyValueImpl.CryptoBinary.read(e, ns, "G")));
    } catch (GeneralSecurityException ex) {
      throw new MarshalException("Invalid DSAKeyValue", ex);
    }
  }

  public String getLocalName() {
    return "DSAKeyValue";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) {
      DSAPublicKey k = (DSAPublicKey) publicKey_;
      DSAParams p = k.getParams();
      String ns = getNamespace();
      RSAKeyValueImpl.CryptoBinary.write(context, e, ns, "P", p.getP());
      RSAKeyValueImpl.CryptoBinary.write(context, e, ns, "Q", p.getQ());
      RSAKeyValueImpl.CryptoBinary.write(context, e, ns, "G", p.getG());
      RSAKeyValueImpl.CryptoBinary.write(context, e, ns, "Y", k.getY());
    }
    return e;
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
