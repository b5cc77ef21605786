// Stand-in for IAIK's iaik.xml.crypto.xades.UnsignedSignatureProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.List;
import javax.xml.crypto.XMLStructure;

public interface UnsignedSignatureProperties extends XMLStructure {
  List getCounterSignatures();

  List getSignatureTimeStamps();

  CompleteCertificateRefs getCompleteCertificateRefs();

  CompleteRevocationRefs getCompleteRevocationRefs();

  AttributeCertificateRefs getAttributeCertificateRefs();

  AttributeRevocationRefs getAttributeRevocationRefs();

  List getRefsTimeStamps();

  CertificateValues getCertificateValues();

  RevocationValues getRevocationValues();

  AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

  AttributeRevocationValues getAttributeRevocationValues();

  List getArchiveTimeStamps();

  String getId();
}
