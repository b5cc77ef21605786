// Stand-in for IAIK's XAdES SignaturePolicyIdentifierImpl (iaik.xml.crypto.xades.impl.dom.properties): written from the
// callers; the XAdES SignaturePolicyIdentifier element: a SignaturePolicyId, or SignaturePolicyImplied when none is given.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignaturePolicyIdentifier;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignaturePolicyIdentifierImpl extends XadesPropertyContainer implements SignaturePolicyIdentifier {
  private boolean implied_;

  public SignaturePolicyIdentifierImpl(SignaturePolicyIdImpl policyId) {
    super(null, policyId);
    implied_ = policyId == null;
  }

  public SignaturePolicyIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignaturePolicyIdentifier";
  }

  public boolean isImplied() {
    return implied_;
  }

  public SignaturePolicyIdImpl getSignaturePolicyId() {
    return (SignaturePolicyIdImpl) child(SignaturePolicyIdImpl.class);
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = super.marshalElement(context, parent, nextSibling);
    if (implied_) XadesText.add(context, e, getNamespace(), "SignaturePolicyImplied", null);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    implied_ = XadesText.child(node, "SignaturePolicyImplied") != null;
  }
}
