// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.DigestAlgAndValueImpl: called members only, written from the
// callers; the XAdES DigestAlgAndValue element (ds:DigestMethod, ds:DigestValue) on the first commit's DigestAlgAndValueType.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestAlgAndValueType;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DigestAlgAndValueImpl extends DigestAlgAndValueType implements DigestAlgAndValue {
  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod) {
    super(digestMethod);
  }

  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    super(digestMethod, digestValue);
  }

  public DigestAlgAndValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "DigestAlgAndValue";
  }

  public String getNamespace() {
    return XadesDOMStructure.XADES_NS;
  }
}
