// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl: called members only, written from the callers;
// the XAdES SigAndRefsTimeStamp property (an RFC 3161 time-stamp).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

public class SigAndRefsTimeStampImpl extends XAdESTimeStampImpl implements SigAndRefsTimeStamp {
  public SigAndRefsTimeStampImpl(CanonicalizationMethod c14n, String id) {
    super(c14n, id);
  }

  public SigAndRefsTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SigAndRefsTimeStamp";
  }

  /** The canonicalized elements this time-stamp covers (ETSI TS 101 903), in document order. */
  protected byte[] timeStampedData(javax.xml.crypto.XMLCryptoContext context) throws XMLSignatureException {
    return canonicalize(signatureElements("SignatureValue", "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "AttributeCertificateRefs", "AttributeRevocationRefs"));
  }
}
