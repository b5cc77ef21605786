// Stand-in for IAIK's iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl: called members only, written from the callers;
// the ds:RSAKeyValue element (Modulus, Exponent as CryptoBinary), written and read back into a JCA RSA public key.
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RSAKeyValueImpl extends KeyValueType {
  public RSAKeyValueImpl(RSAPublicKey key) {
    super(key);
  }

  public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    try {
      publicKey_ = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
          CryptoBinary.read((Element) node, getNamespace(), "Modulus"), CryptoBinary.read((Element) node, getNamespace(), "Exponent")));
    } catch (GeneralSecurityException e) {
      throw new MarshalException("Invalid RSAKeyValue", e);
    }
  }

  public String getLocalName() {
    return "RSAKeyValue";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) {
      RSAPublicKey k = (RSAPublicKey) publicKey_;
      CryptoBinary.write(context, e, getNamespace(), "Modulus", k.getModulus());
      CryptoBinary.write(context, e, getNamespace(), "Exponent", k.getPublicExponent());
    }
    return e;
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }

  /** Child elements holding a CryptoBinary (Base64 of the unsigned big-endian value). */
  static final class CryptoBinary {
    static void write(DOMCryptoContext context, Element parent, String ns, String localName, BigInteger value) {
      String prefix = context.getNamespacePrefix(ns, context.getDefaultNamespacePrefix());
      Element child = parent.getOwnerDocument().createElementNS(ns,
          prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName);
      parent.appendChild(child);
      DOMUtils.addBigIntegerToElement(child, value);
    }

    static BigInteger read(Element parent, String ns, String localName) throws MarshalException {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
          return new BigInteger(1, java.util.Base64.getMimeDecoder().decode(DOMUtils.getAllTextFromChildren((Element) n).trim()));
      return null;
    }
  }
}
