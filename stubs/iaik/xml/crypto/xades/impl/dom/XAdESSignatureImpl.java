// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl: called members only, written from the
// callers; the DOM XAdES signature as unmarshalled (ds:Signature maps to it once the XAdES structures are loaded).
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

public class XAdESSignatureImpl extends XMLSignatureImpl {
  public XAdESSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId) {
    super(signedInfo, keyInfo, objects, id, signatureValueId);
  }

  public XAdESSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }
}
