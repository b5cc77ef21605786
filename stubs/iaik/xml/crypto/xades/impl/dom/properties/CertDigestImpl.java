// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertDigestImpl: called members only, written from the
// callers; the XAdES CertDigest element (ds:DigestMethod, ds:DigestValue of a certificate's DER encoding).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.DigestValueImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public class CertDigestImpl extends XadesDOMStructure implements DigestAlgAndValue {
  private DigestMethodImpl digestMethod_;
  private DigestValueImpl digestValue_;

  public CertDigestImpl(DigestMethodImpl digestMethod) {
    if (digestMethod == null) throw new NullPointerException("Argument 'digestMethod' must not be null");
    digestMethod_ = digestMethod;
    digestValue_ = new DigestValueImpl();
  }

  public CertDigestImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    this(digestMethod);
    digestValue_ = new DigestValueImpl(digestValue);
  }

  public CertDigestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "CertDigest";
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    return digestValue_ == null ? null : digestValue_.getDigestValue();
  }

  public byte[] calculateDigestValue(InputStream in, XMLCryptoContext context) throws IOException {
    return digestMethod_.calculateDigestValue(in);
  }

  public void calculateAndAppendDigestValue(DOMCryptoContext context, InputStream in) throws XMLSignatureException, IOException {
    if (digestValue_.getDigestValue() == null) digestValue_.appendValue(context, calculateDigestValue(in, context));
  }

  protected List getChildStructures() {
    List l = super.getChildStructures();
    if (digestMethod_ != null) l.add(digestMethod_);
    if (digestValue_ != null) l.add(digestValue_);
    return l;
  }

  protected void putChildStructure(DOMStructure child) {
    super.putChildStructure(child);
    if (child instanceof DigestMethodImpl) digestMethod_ = (DigestMethodImpl) child;
    else if (child instanceof DigestValueImpl) digestValue_ = (DigestValueImpl) child;
  }
}
