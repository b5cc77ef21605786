// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl: called members only, written from the callers;
// the XAdES SignatureTimeStamp property (an RFC 3161 time-stamp).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignatureTimeStamp;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

public class SignatureTimeStampImpl extends XAdESTimeStampImpl implements SignatureTimeStamp {
  public SignatureTimeStampImpl(CanonicalizationMethod c14n, String id) {
    super(c14n, id);
  }

  public SignatureTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignatureTimeStamp";
  }


  /** The canonicalized elements this time-stamp covers (ETSI TS 101 903), in document order. */
  protected byte[] timeStampedData(javax.xml.crypto.XMLCryptoContext context) throws XMLSignatureException {
    return canonicalize(signatureElements("SignatureValue"));
  }
}
