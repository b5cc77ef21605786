// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl: written from the callers of the XAdES API;
// the XAdES SignerRole element (ClaimedRoles, CertifiedRoles).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignerRole;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignerRoleImpl extends XadesPropertyContainer implements SignerRole {
  public SignerRoleImpl(List claimedRoles, List certifiedRoles) {
    super(null, claimedRoles == null || claimedRoles.isEmpty() ? null : new XadesGroup("ClaimedRoles", claimedRoles),
        certifiedRoles == null || certifiedRoles.isEmpty() ? null : new XadesGroup("CertifiedRoles", certifiedRoles));
  }

  public SignerRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignerRole";
  }

  private List group(String name) {
    for (Object c : children_)
      if (c instanceof XadesGroup && name.equals(((XadesGroup) c).getLocalName())) return ((XadesGroup) c).getChildren();
    return Collections.EMPTY_LIST;
  }

  public List getClaimedRoles() {
    return group("ClaimedRoles");
  }

  public List getCertifiedRoles() {
    return group("CertifiedRoles");
  }
}
