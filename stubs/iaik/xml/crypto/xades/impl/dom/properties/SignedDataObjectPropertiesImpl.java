// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl: written from the callers of the XAdES API;
// the XAdES SignedDataObjectProperties element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignedDataObjectPropertiesImpl extends XadesPropertyContainer implements SignedDataObjectProperties {
  public SignedDataObjectPropertiesImpl(List dataObjectFormats, List commitmentTypeIndications, List allDataObjectsTimeStamps,
      List individualDataObjectsTimeStamps, String id) {
    super(id);
    for (List l : new List[] {dataObjectFormats, commitmentTypeIndications, allDataObjectsTimeStamps, individualDataObjectsTimeStamps})
      if (l != null) children_.addAll(l);
  }

  public SignedDataObjectPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignedDataObjectProperties";
  }

  public List getDataObjectFormats() {
    return children(DataObjectFormat.class);
  }

  public List getCommitmentTypeIndications() {
    return children(CommitmentTypeIndication.class);
  }

  public List getAllDataObjectsTimeStamps() {
    return children(AllDataObjectsTimeStamp.class);
  }

  public List getIndividualDataObjectsTimeStamps() {
    return children(IndividualDataObjectsTimeStamp.class);
  }
}
