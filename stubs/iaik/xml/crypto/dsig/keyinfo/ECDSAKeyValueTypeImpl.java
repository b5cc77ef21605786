// Stand-in for IAIK's iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueTypeImpl: called members only, written from the
// callers; the RFC 4050 ECDSAKeyValue element for keys on named curves (NamedCurve URN, X and Y of the point),
// curves and points handled by Bouncy Castle.
package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ECDSAKeyValueTypeImpl extends KeyValueType {
  static final String NS = "http://www.w3.org/2001/04/xmldsig-more#";

  public ECDSAKeyValueTypeImpl(PublicKey key) {
    super(key);
  }

  public ECDSAKeyValueTypeImpl(Node node) {
    super(node);
  }

  public ECDSAKeyValueTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public static KeyValueType newInstance(PublicKey key) {
    return new ECDSAKeyValueTypeImpl(key);
  }

  public String getLocalName() {
    return "ECDSAKeyValue";
  }

  public String getNamespace() {
    return NS;
  }

  private Element child(Element parent, DOMCryptoContext context, String localName) {
    String prefix = context.getNamespacePrefix(NS, context.getDefaultNamespacePrefix());
    Element e = parent.getOwnerDocument().createElementNS(NS, getQualifiedName(prefix, localName));
    parent.appendChild(e);
    return e;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (getClass() != ECDSAKeyValueTypeImpl.class || e.getFirstChild() != null) return e;
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(publicKey_.getEncoded());
    Object params = spki.getAlgorithm().getParameters();
    if (!(params instanceof ASN1ObjectIdentifier)) throw new MarshalException("Only keys on named curves are supported.");
    child(child(e, context, "DomainParameters"), context, "NamedCurve").setAttributeNS(null, "URN", "urn:oid:" + params);
    ECPublicKey k = (ECPublicKey) publicKey_;
    Element pk = child(e, context, "PublicKey");
    child(pk, context, "X").setAttributeNS(null, "Value", k.getW().getAffineX().toString());
    child(pk, context, "Y").setAttributeNS(null, "Value", k.getW().getAffineY().toString());
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    try {
      String urn = ((Element) node.getElementsByTagNameNS(NS, "NamedCurve").item(0)).getAttribute("URN");
      ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(urn.substring(urn.lastIndexOf(':') + 1));
      X9ECParameters curve = ECNamedCurveTable.getByOID(oid);
      BigInteger x = new BigInteger(((Element) node.getElementsByTagNameNS(NS, "X").item(0)).getAttribute("Value"));
      BigInteger y = new BigInteger(((Element) node.getElementsByTagNameNS(NS, "Y").item(0)).getAttribute("Value"));
      ECPoint p = curve.getCurve().createPoint(x, y);
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, oid), p.getEncoded(false));
      publicKey_ = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
    } catch (Exception e) {
      throw new MarshalException("Invalid or unsupported ECDSAKeyValue: " + e.getMessage(), e);
    }
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
