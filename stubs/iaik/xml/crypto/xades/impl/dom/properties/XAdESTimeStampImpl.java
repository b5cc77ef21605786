// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl: called members only, written from
// the callers; the common content of the XAdES time-stamp properties (ds:CanonicalizationMethod, EncapsulatedTimeStamp
// holding an RFC 3161 token); the token is read and its signature checked with Bouncy Castle.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XAdESTimeStampImpl extends XadesPropertyContainer implements XAdESTimeStamp {
  private byte[] token_;

  protected XAdESTimeStampImpl(CanonicalizationMethod c14n, String id) {
    super(id, c14n);
  }

  protected XAdESTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  /** Puts the DER time-stamp token in (written into EncapsulatedTimeStamp, now if marshalled already). */
  public void setTimeStampToken(DOMCryptoContext context, byte[] token) {
    token_ = token.clone();
    if (getNode() != null) writeToken(context, (Element) getNode());
  }

  private void writeToken(DOMCryptoContext context, Element e) {
    Element ets = XadesText.add(context, e, getNamespace(), "EncapsulatedTimeStamp", null);
    addBytesToElement(ets, token_, context);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (token_ != null && XadesText.child(e, "EncapsulatedTimeStamp") == null) writeToken(context, e);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    Element ets = XadesText.child(node, "EncapsulatedTimeStamp");
    if (ets != null) token_ = getBytesFromElement(ets);
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return (CanonicalizationMethod) child(CanonicalizationMethodImpl.class);
  }

  public TimeStampToken getTimeStampToken() {
    if (token_ == null) return null;
    try {
      final org.bouncycastle.tsp.TimeStampToken t = new org.bouncycastle.tsp.TimeStampToken(
          new org.bouncycastle.cms.CMSSignedData(token_));
      final byte[] der = token_.clone();
      return new TSPTimeStampToken() {
        public X509Certificate getTSACertificate() {
          Collection<X509CertificateHolder> c = t.getCertificates().getMatches(t.getSID());
          try {
            return c.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(c.iterator().next());
          } catch (java.security.cert.CertificateException e) {
            throw new IllegalStateException(e.getMessage(), e);
          }
        }

        public Date getTime() {
          return t.getTimeStampInfo().getGenTime();
        }

        public byte[] getDEREncoded() {
          return der.clone();
        }
      };
    } catch (Exception e) {
      throw new IllegalStateException("Invalid time-stamp token: " + e.getMessage(), e);
    }
  }

  /** The octets this time-stamp covers (before hashing), or null where this stand-in cannot compute them. */
  protected byte[] timeStampedData(XMLCryptoContext context) throws XMLSignatureException {
    return null;
  }

  /** The canonical form (by this property's CanonicalizationMethod, default C14N 1.0) of the given elements, concatenated. */
  protected byte[] canonicalize(java.util.List<Node> elements) throws XMLSignatureException {
    CanonicalizationMethod c = getCanonicalizationMethod();
    String alg = c == null ? CanonicalizationMethod.INCLUSIVE : c.getAlgorithm();
    try {
      org.apache.xml.security.Init.init();
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      for (Node e : elements) {
        java.util.Set<Node> nodes = new java.util.LinkedHashSet<>();
        for (java.util.Iterator it = new iaik.xml.filter.impl.dsig.Traverser(e, alg.endsWith("#WithComments"), true); it.hasNext();)
          nodes.add((Node) it.next());
        org.apache.xml.security.c14n.Canonicalizer.getInstance(alg).canonicalizeXPathNodeSet(nodes, out);
      }
      return out.toByteArray();
    } catch (Exception e) {
      throw new XMLSignatureException(e);
    }
  }

  /** The elements of the enclosing signature with the given XAdES / XMLDSig local names, in document order. */
  protected java.util.List<Node> signatureElements(String... localNames) throws XMLSignatureException {
    Node sig = getParentSignatureOf(this).getNode();
    java.util.List<String> names = java.util.Arrays.asList(localNames);
    java.util.List<Node> found = new java.util.ArrayList<>();
    for (java.util.Iterator it = new iaik.xml.filter.impl.dsig.Traverser(sig, false, true); it.hasNext();) {
      Node n = (Node) it.next();
      if (n.getNodeType() == Node.ELEMENT_NODE && names.contains(n.getLocalName()) && n != getNode()
          && (XADES_NS.equals(n.getNamespaceURI()) || javax.xml.crypto.dsig.XMLSignature.XMLNS.equals(n.getNamespaceURI())))
        found.add(n);
    }
    return found;
  }

  /** Time-stamps the data this property covers with the TimeStampProcessor the context holds. */
  public void timeStamp(DOMCryptoContext context) throws XMLSignatureException {
    Object p = context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor");
    if (p == null) p = context.getProperty("iaik.xml.crypto.xades.timestamp.TimeStampProcessor");
    if (!(p instanceof iaik.xml.crypto.xades.timestamp.TimeStampProcessor))
      throw new XMLSignatureException("The context holds no TimeStampProcessor.");
    byte[] data = timeStampedData(context);
    if (data == null) throw new XMLSignatureException("Time-stamping a " + getLocalName() + " is not supported.");
    try {
      TimeStampToken t = ((iaik.xml.crypto.xades.timestamp.TimeStampProcessor) p).timeStamp(
          new javax.xml.crypto.OctetStreamData(new java.io.ByteArrayInputStream(data)));
      setTimeStampToken(context, ((TSPTimeStampToken) t).getDEREncoded());
    } catch (iaik.xml.crypto.xades.timestamp.TimeStampTokenException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Checks the token's signature by its embedded TSA certificate and the message imprint against the covered data. */
  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (token_ == null) return false;
    byte[] data = timeStampedData(context);
    if (data == null) throw new XMLSignatureException("Validating a " + getLocalName() + " is not supported.");
    try {
      org.bouncycastle.tsp.TimeStampToken t = new org.bouncycastle.tsp.TimeStampToken(new org.bouncycastle.cms.CMSSignedData(token_));
      X509Certificate tsa = getTimeStampToken().getTSACertificate();
      if (tsa == null) return false;
      t.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
      String alg = t.getTimeStampInfo().getMessageImprintAlgOID().getId();
      byte[] digest = MessageDigest.getInstance(alg).digest(data);
      return MessageDigest.isEqual(digest, t.getTimeStampInfo().getMessageImprintDigest());
    } catch (org.bouncycastle.tsp.TSPValidationException e) {
      return false;
    } catch (Exception e) {
      throw new XMLSignatureException(e);
    }
  }
}
