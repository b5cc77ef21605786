// Stand-in for IAIK's iaik.xml.crypto.xades.XAdESSignature: called members only, written from the callers; an XML
// signature with XAdES qualifying properties, and the additions of unsigned properties to it.
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

public interface XAdESSignature extends XMLSignature {
  QualifyingProperties getQualifyingProperties();

  void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, DOMExtensionContext context)
      throws MarshalException, XMLSignatureException;

  void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, DOMExtensionContext context) throws MarshalException, XMLSignatureException;

  void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
      throws MarshalException, XMLSignatureException;

  void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
      AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
      DOMExtensionContext context) throws MarshalException, XMLSignatureException;

  void appendValidationRefsTimeStamp(XAdESTimeStamp timeStamp, DOMExtensionContext context)
      throws MarshalException, XMLSignatureException;

  void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues,
      AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
      DOMExtensionContext context) throws MarshalException, XMLSignatureException;
}
