// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.RenewedDigestsImpl: called members only, written from the callers;
// the XAdES RenewedDigests element, its content kept as child structures.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.RenewedDigests;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class RenewedDigestsImpl extends XadesPropertyContainer implements RenewedDigests {
  public RenewedDigestsImpl(List content, String id) {
    super(id, (XMLStructure[]) content.toArray(new XMLStructure[0]));
  }

  public RenewedDigestsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "RenewedDigests";
  }
}
