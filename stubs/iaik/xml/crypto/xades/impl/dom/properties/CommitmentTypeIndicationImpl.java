// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl: written from the callers of the XAdES API;
// the XAdES CommitmentTypeIndication (CommitmentTypeId, AllSignedDataObjects or ObjectReferences).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.ObjectIdentifier;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommitmentTypeIndicationImpl extends XadesPropertyContainer implements CommitmentTypeIndication {
  private List objectReferences_;

  /**
   * The qualifiers argument is ignored in this stub, so no CommitmentTypeQualifiers element is
   * ever written or kept, although XAdES defines that element for CommitmentTypeIndication.
   */
  public CommitmentTypeIndicationImpl(ObjectIdentifier commitmentTypeId, List objectReferences, List qualifiers) {
    super(null, commitmentTypeId);
    objectReferences_ = objectReferences;
  }

  public CommitmentTypeIndicationImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CommitmentTypeIndication";
  }

  public ObjectIdentifier getCommitmentTypeId() {
    return (ObjectIdentifier) child(ObjectIdentifier.class);
  }

  /**
   * Reading back in this stub takes only CommitmentTypeId. ObjectReference and
   * AllSignedDataObjects children are not read, so a parsed instance keeps no object references,
   * although XAdES carries them in this element.
   */
  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < childNodes.getLength(); i++)
      if ("CommitmentTypeId".equals(childNodes.item(i).getLocalName()))
        putChildStructure(new ObjectIdentifierImpl(context, childNodes.item(i)) {
          public String getLocalName() {
            return "CommitmentTypeId";
          }
        });
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    boolean fresh = getNode() == null;
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (fresh) {
      if (objectReferences_ == null || objectReferences_.isEmpty()) XadesText.add(context, e, getNamespace(), "AllSignedDataObjects", null);
      else for (Object r : objectReferences_) XadesText.add(context, e, getNamespace(), "ObjectReference", r.toString());
    }
    return e;
  }
}
