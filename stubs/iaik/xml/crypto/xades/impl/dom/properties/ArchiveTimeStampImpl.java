// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStampImpl: called members only, written from the callers;
// the XAdES ArchiveTimeStamp property (an RFC 3161 time-stamp).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ArchiveTimeStamp;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

public class ArchiveTimeStampImpl extends XAdESTimeStampImpl implements ArchiveTimeStamp {
  public ArchiveTimeStampImpl(CanonicalizationMethod c14n, String id) {
    super(c14n, id);
  }

  public ArchiveTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "ArchiveTimeStamp";
  }
}
