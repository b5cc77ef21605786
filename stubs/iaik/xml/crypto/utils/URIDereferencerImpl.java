// Stand-in for IAIK's iaik.xml.crypto.utils.URIDereferencerImpl: called members only, written from the callers;
// hands on to the JDK's XMLDSig URI dereferencer (same-document references, ids, XPointer, and external URIs).
package iaik.xml.crypto.utils;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class URIDereferencerImpl implements URIDereferencer {
  private static URIDereferencer jdk() {
    try {
      return XMLSignatureFactory.getInstance("DOM", "XMLDSig").getURIDereferencer();
    } catch (java.security.NoSuchProviderException e) {
      return XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
    }
  }

  public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
    return jdk().dereference(uriReference, context);
  }
}
