// Stand-in for IAIK's XAdES SigPolicyQualifier structure (iaik.xml.crypto.xades.impl.dom.properties): written from the
// callers (QualifyingPropertiesFactory.newSigPolicyQualifier); the XAdES SigPolicyQualifier element (any content, e.g. SPURI).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SigPolicyQualifierImpl extends XadesPropertyContainer {
  public SigPolicyQualifierImpl(List content) {
    super(null, (XMLStructure[]) content.toArray(new XMLStructure[0]));
  }

  public SigPolicyQualifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SigPolicyQualifier";
  }

  public List getContent() {
    return children_;
  }
}
