// Stand-in for IAIK's XAdES SigPolicyHash structure (iaik.xml.crypto.xades.impl.dom.properties): written from the
// callers; the XAdES SigPolicyHash element (ds:DigestMethod, ds:DigestValue of the signature policy document).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SigPolicyHashImpl extends DigestAlgAndValueImpl {
  public SigPolicyHashImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    super(digestMethod, digestValue);
  }

  public SigPolicyHashImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SigPolicyHash";
  }
}
