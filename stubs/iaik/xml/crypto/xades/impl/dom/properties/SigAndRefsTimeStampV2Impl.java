// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampV2Impl: called members only, written from the callers;
// the XAdES SigAndRefsTimeStampV2 property (an RFC 3161 time-stamp).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigAndRefsTimeStampV2;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

public class SigAndRefsTimeStampV2Impl extends XAdESTimeStampImpl implements SigAndRefsTimeStampV2 {
  public SigAndRefsTimeStampV2Impl(CanonicalizationMethod c14n, String id) {
    super(c14n, id);
  }

  public SigAndRefsTimeStampV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SigAndRefsTimeStampV2";
  }

  /** The canonicalized elements this time-stamp covers (ETSI TS 101 903), in document order. */
  protected byte[] timeStampedData(javax.xml.crypto.XMLCryptoContext context) throws XMLSignatureException {
    return canonicalize(signatureElements("SignatureValue", "SignatureTimeStamp", "CompleteCertificateRefsV2", "CompleteRevocationRefs", "AttributeCertificateRefsV2", "AttributeRevocationRefs"));
  }
}
