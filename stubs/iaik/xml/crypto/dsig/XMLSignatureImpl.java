// Stand-in for IAIK's iaik.xml.crypto.dsig.XMLSignatureImpl: called members only, written from the callers; the
// ds:Signature element in the first commit's DOMStructure frame: sign() marshals it, digests the references and
// signs the canonicalized SignedInfo (the first commit's SignedInfoImpl/ReferenceImpl), validate() checks both.
// As XAdESSignature it finds the QualifyingProperties among its Objects and adds unsigned properties to them.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a ds:Signature: sign marshals it where the DOMSignContext points (or under its
 * CounterSignature parent), digests the references, then stores the signature value computed with
 * the key from the context's KeySelector; validate checks the signature value and the references
 * once and caches the result; the XAdES methods append unsigned signature properties to the
 * QualifyingProperties found among the Objects, creating the containers that are missing.
 */
public class XMLSignatureImpl extends IdentifiedStructure implements XMLSignature, iaik.xml.crypto.xades.XAdESSignature {
  protected SignedInfoImpl signedInfo_;
  protected KeyInfo keyInfo_;
  protected List objects_;
  protected SignatureValueImpl signatureValue_;
  protected KeySelectorResult keySelectorResult_;
  private Boolean valid_;

  public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId) {
    if (signedInfo == null) throw new NullPointerException("Argument 'signedInfo' must not be null.");
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    objects_ = objects == null ? new ArrayList() : new ArrayList(objects);
    for (Object o : objects_)
      if (!(o instanceof XMLObject)) throw new ClassCastException("objects must hold XMLObjects: " + o);
    id_ = id;
    signatureValue_ = new SignatureValueImpl(signatureValueId);
  }

  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    objects_ = new ArrayList();
    unmarshal(context);
    if (signedInfo_ == null || signatureValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "Signature";
  }

  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public List getObjects() {
    return Collections.unmodifiableList(objects_);
  }

  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (signedInfo_ != null) children.add(signedInfo_);
    if (signatureValue_ != null) children.add(signatureValue_);
    if (keyInfo_ instanceof DOMStructure) children.add(keyInfo_);
    children.addAll(objects_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) {
    super.putChildStructure(child);
    if (child instanceof SignedInfoImpl) signedInfo_ = (SignedInfoImpl) child;
    else if (child instanceof KeyInfo) keyInfo_ = (KeyInfo) child;
    else if (child instanceof XMLObject) objects_.add(child);
  }

  protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node n = childNodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && "SignatureValue".equals(n.getLocalName())
          && getNamespace().equals(n.getNamespaceURI()) && (signatureValue_ == null || signatureValue_.getNode() != n)) {
        signatureValue_ = new SignatureValueImpl(context, n);
        signatureValue_.setParentStructure(this);
      }
    }
    super.unmarshalStructures(childNodes, context);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node sig = super.marshal(context, parent, nextSibling);
    if (keyInfo_ != null && !(keyInfo_ instanceof DOMStructure)) {
      // a KeyInfo of another implementation (e.g. the JDK's KeyInfoFactory) marshals itself; it goes before the Objects
      keyInfo_.marshal(new javax.xml.crypto.dom.DOMStructure(sig), context);
      Node ki = sig.getLastChild();
      Object o = objects_.isEmpty() ? null : objects_.get(0);
      Node firstObject = o instanceof DOMStructure ? ((DOMStructure) o).getNode() : null;
      if (firstObject != null) sig.insertBefore(ki, firstObject);
    }
    return sig;
  }

  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    if (signContext == null) throw new NullPointerException("Argument 'signContext' must not be null.");
    if (!(signContext instanceof DOMSignContext))
      throw new ClassCastException("This XMLSignature supports the DOM mechanism only.");
    DOMSignContext context = (DOMSignContext) signContext;
    iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet(context);
    if (getParentStructure() == null)
      marshal(context, context.getParent(), context.getNextSibling());
    else if (getNode() == null) // a countersignature placed in its CounterSignature element, not yet written
      marshal(context, getParentStructure().getNode(), null);
    signedInfo_.generateReferences(context);
    Key key = selectKey(context, KeySelector.Purpose.SIGN);
    signatureValue_.setValue(context, signedInfo_.calculateSignatureValue(context, key));
  }

  private Key selectKey(XMLCryptoContext context, KeySelector.Purpose purpose) throws XMLSignatureException {
    KeySelector selector = context.getKeySelector();
    if (selector == null) throw new XMLSignatureException("The context has no KeySelector.");
    try {
      keySelectorResult_ = selector.select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), context);
    } catch (KeySelectorException e) {
      throw new XMLSignatureException("Cannot find the " + (purpose == KeySelector.Purpose.SIGN ? "signing" : "validation") + " key.", e);
    }
    Key key = keySelectorResult_ == null ? null : keySelectorResult_.getKey();
    if (key == null) throw new XMLSignatureException("The KeySelector found no key.");
    return key;
  }

  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    if (validateContext == null) throw new NullPointerException("Argument 'validateContext' must not be null.");
    iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet(validateContext);
    if (valid_ != null) return valid_.booleanValue();
    boolean sigValid = signatureValue_.validate(validateContext);
    boolean refsValid = signedInfo_.validateReferences(validateContext);
    valid_ = Boolean.valueOf(sigValid && refsValid);
    return valid_.booleanValue();
  }

  /** The ds:SignatureValue element. */
  public class SignatureValueImpl extends IdentifiedStructure implements SignatureValue {
    private byte[] value_;
    private Boolean valid_;

    SignatureValueImpl(String id) {
      id_ = id;
    }

    SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      unmarshal(context);
    }

    public String getLocalName() {
      return "SignatureValue";
    }

    public byte[] getValue() {
      return value_ == null ? null : value_.clone();
    }

    void setValue(DOMCryptoContext context, byte[] value) {
      value_ = value.clone();
      Element e = (Element) getNode();
      while (e.getFirstChild() != null) e.removeChild(e.getFirstChild());
      addBytesToElement(e, value_, context);
    }

    protected void setParentStructure(DOMStructure structure) {
      super.setParentStructure(structure);
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
      if (valid_ == null) {
        Key key = selectKey(context, KeySelector.Purpose.VERIFY);
        valid_ = Boolean.valueOf(signedInfo_.validateSignatureValue(context, value_, key));
      }
      return valid_.booleanValue();
    }

    protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
      super.unmarshalElement(context, node);
      value_ = getBytesFromElement(node);
    }

    protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context) {
    }
  }

  // ---- XAdES ----

  public iaik.xml.crypto.xades.QualifyingProperties getQualifyingProperties() {
    for (Object o : objects_)
      for (Object c : ((XMLObject) o).getContent())
        if (c instanceof iaik.xml.crypto.xades.QualifyingProperties) return (iaik.xml.crypto.xades.QualifyingProperties) c;
    return null;
  }

  private iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl unsignedSignatureProperties(
      DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl qp =
        (iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl) getQualifyingProperties();
    if (qp == null) throw new XMLSignatureException("The signature has no QualifyingProperties.");
    if (qp.getUnsignedProperties() == null)
      qp.appendUnsignedProperties(new iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl(
          new iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl((String) null), null, null), context);
    Object usp = qp.getUnsignedProperties().getUnsignedSignatureProperties();
    if (usp == null) {
      usp = new iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl((String) null);
      ((iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl) qp.getUnsignedProperties()).appendUnsignedSignatureProperties(
          (iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl) usp, context);
    }
    return (iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl) usp;
  }

  private static void stamp(Object timeStamp, DOMCryptoContext context) throws XMLSignatureException {
    iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl ts = (iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl) timeStamp;
    if (ts.getTimeStampToken() == null) ts.timeStamp(context);
  }

  public void appendSignatureTimeStamp(iaik.xml.crypto.xades.SignatureTimeStamp timeStamp,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    unsignedSignatureProperties(context).appendSignatureTimeStamp(
        (iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl) timeStamp, context);
    stamp(timeStamp, context);
  }

  public void appendArchiveTimeStamp(iaik.xml.crypto.xades.ArchiveTimeStamp timeStamp,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    unsignedSignatureProperties(context).appendArchiveTimeStamp(
        (iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStampImpl) timeStamp, context);
    stamp(timeStamp, context);
  }

  public void appendValidationRefsTimeStamp(iaik.xml.crypto.xades.XAdESTimeStamp timeStamp,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
    if (timeStamp instanceof iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampV2Impl)
      usp.appendSigAndRefsTimeStampV2((iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampV2Impl) timeStamp, context);
    else if (timeStamp instanceof iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl)
      usp.appendSigAndRefsTimeStamp((iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl) timeStamp, context);
    else if (timeStamp instanceof iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampV2Impl)
      usp.appendRefsOnlyTimeStampV2((iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampV2Impl) timeStamp, context);
    else
      usp.appendRefsOnlyTimeStamp((iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampImpl) timeStamp, context);
    stamp(timeStamp, context);
  }

  public void appendCounterSignature(iaik.xml.crypto.xades.CounterSignature counterSignature,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    unsignedSignatureProperties(context).appendCounterSignature(
        (iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl) counterSignature, context);
  }

  public void appendValidationRefs(iaik.xml.crypto.xades.CompleteCertificateRefs certificateRefs,
      iaik.xml.crypto.xades.CompleteRevocationRefs revocationRefs,
      iaik.xml.crypto.xades.AttributeCertificateRefs attributeCertificateRefs,
      iaik.xml.crypto.xades.AttributeRevocationRefs attributeRevocationRefs,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
    if (certificateRefs != null)
      usp.appendCompleteCertificateRefs((iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl) certificateRefs, context);
    if (revocationRefs != null)
      usp.appendCompleteRevocationRefs((iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl) revocationRefs, context);
    if (attributeCertificateRefs != null)
      usp.appendAttributeCertificateRefs(
          (iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl) attributeCertificateRefs, context);
    if (attributeRevocationRefs != null)
      usp.appendAttributeRevocationRefs(
          (iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl) attributeRevocationRefs, context);
  }

  public void appendValidationValues(iaik.xml.crypto.xades.CertificateValues certificateValues,
      iaik.xml.crypto.xades.RevocationValues revocationValues,
      iaik.xml.crypto.xades.AttrAuthoritiesCertValues attrAuthoritiesCertValues,
      iaik.xml.crypto.xades.AttributeRevocationValues attributeRevocationValues,
      iaik.xml.crypto.xades.dom.DOMExtensionContext context) throws MarshalException, XMLSignatureException {
    iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl usp = unsignedSignatureProperties(context);
    if (certificateValues != null)
      usp.appendCertificateValues((iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl) certificateValues, context);
    if (revocationValues != null)
      usp.appendRevocationValues((iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl) revocationValues, context);
    if (attrAuthoritiesCertValues != null)
      usp.appendAttributeAuthorityCertificateValues(
          (iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl) attrAuthoritiesCertValues, context);
    if (attributeRevocationValues != null)
      usp.appendAttributeRevocationValues(
          (iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl) attributeRevocationValues, context);
  }
}
