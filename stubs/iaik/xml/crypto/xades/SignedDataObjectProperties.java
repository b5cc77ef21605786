// Stand-in for IAIK's iaik.xml.crypto.xades.SignedDataObjectProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.List;
import javax.xml.crypto.XMLStructure;

public interface SignedDataObjectProperties extends XMLStructure {
  List getDataObjectFormats();

  List getCommitmentTypeIndications();

  List getAllDataObjectsTimeStamps();

  List getIndividualDataObjectsTimeStamps();

  String getId();
}
