// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.TimeStampValidationDataImpl: called members only, written from the callers;
// the XAdES TimeStampValidationData element, its content kept as child structures.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.TimeStampValidationData;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class TimeStampValidationDataImpl extends XadesPropertyContainer implements TimeStampValidationData {
  public TimeStampValidationDataImpl(List content, String id) {
    super(id, (XMLStructure[]) content.toArray(new XMLStructure[0]));
  }

  public TimeStampValidationDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "TimeStampValidationData";
  }

  /** Checks, before it is added to a signature, that this holds validation data (certificate or revocation values). */
  public void checkContent(DOMCryptoContext context) throws MarshalException {
    if (child(iaik.xml.crypto.xades.CertificateValues.class) == null && child(iaik.xml.crypto.xades.RevocationValues.class) == null)
      throw new MarshalException("TimeStampValidationData holds neither CertificateValues nor RevocationValues.");
  }

  /** The time-stamp this validation data belongs to: the property just before it, if that is a time-stamp. */
  public iaik.xml.crypto.xades.XAdESTimeStamp precedingTimeStamp(Object previous) {
    return previous instanceof iaik.xml.crypto.xades.XAdESTimeStamp ? (iaik.xml.crypto.xades.XAdESTimeStamp) previous : null;
  }
}
