// Stand-in for IAIK's iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl: called members only, written from the
// callers; the RSAPSSParams element of RFC 6931 (DigestMethod, MaskGenerationFunction, SaltLength, TrailerField),
// read from and written to XML as SignatureMethod parameters.
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RSASSAPSSParameterImpl extends DOMStructure implements SignatureMethodParameterSpec {
  static final String NS = "http://www.w3.org/2007/05/xmldsig-more#";
  static final String DS = "http://www.w3.org/2000/09/xmldsig#";
  private DigestMethod digestMethod_;
  private String mgf_;
  private DigestMethod mgfDigestMethod_;
  private Integer saltLength_;
  private int trailerField_ = 1;

  public RSASSAPSSParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      String name = n.getLocalName();
      if (DS.equals(n.getNamespaceURI()) && "DigestMethod".equals(name)) digestMethod_ = new DigestMethodImpl(context, n);
      else if ("MaskGenerationFunction".equals(name)) {
        mgf_ = ((Element) n).getAttributeNS(null, "Algorithm");
        for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling())
          if (m.getNodeType() == Node.ELEMENT_NODE && "DigestMethod".equals(m.getLocalName()))
            mgfDigestMethod_ = new DigestMethodImpl(context, m);
      } else if ("SaltLength".equals(name)) saltLength_ = Integer.valueOf(DOMUtils.getAllTextFromChildren((Element) n).trim());
      else if ("TrailerField".equals(name)) trailerField_ = Integer.parseInt(DOMUtils.getAllTextFromChildren((Element) n).trim());
    }
  }

  public String getLocalName() {
    return "RSAPSSParams";
  }

  public String getNamespace() {
    return NS;
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public String getMGF() {
    return mgf_;
  }

  public DigestMethod getMGFDigestMethod() {
    return mgfDigestMethod_;
  }

  public Integer getSaltLength() {
    return saltLength_;
  }

  public int getTrailerField() {
    return trailerField_;
  }

  private Element child(DOMCryptoContext context, Node parent, String ns, String name) {
    String prefix = context.getNamespacePrefix(ns, ns.equals(NS) ? "pss" : "ds");
    Element e = DOMUtils.getOwnerDocument(parent).createElementNS(ns, getQualifiedName(prefix, name));
    if (prefix != null && !prefix.isEmpty()) e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
    parent.appendChild(e);
    return e;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element root = child(context, parent, NS, "RSAPSSParams");
    if (digestMethod_ != null) child(context, root, DS, "DigestMethod").setAttributeNS(null, "Algorithm", digestMethod_.getAlgorithm());
    if (mgf_ != null || mgfDigestMethod_ != null) {
      Element mgf = child(context, root, NS, "MaskGenerationFunction");
      mgf.setAttributeNS(null, "Algorithm", mgf_ != null ? mgf_ : NS + "MGF1");
      if (mgfDigestMethod_ != null) child(context, mgf, DS, "DigestMethod").setAttributeNS(null, "Algorithm", mgfDigestMethod_.getAlgorithm());
    }
    if (saltLength_ != null) DOMUtils.addTextToElement(child(context, root, NS, "SaltLength"), saltLength_.toString());
    DOMUtils.addTextToElement(child(context, root, NS, "TrailerField"), String.valueOf(trailerField_));
    return root;
  }
}
