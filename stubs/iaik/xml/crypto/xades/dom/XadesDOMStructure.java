// Stand-in for IAIK's iaik.xml.crypto.xades.dom.XadesDOMStructure: called members only, written from the callers;
// the base of the XAdES property structures in the first commit's DOMStructure frame: their namespace (the one the
// callers use), the element-to-class registry for unmarshalling, and the lookup of the enclosing signature.
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public abstract class XadesDOMStructure extends DOMStructure {
  public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
  private static final String P = "iaik.xml.crypto.xades.impl.dom.properties.";

  static {
    String[][] impl = {
        {"QualifyingProperties", "QualifyingPropertiesImpl"}, {"SignedProperties", "SignedPropertiesImpl"},
        {"UnsignedProperties", "UnsignedPropertiesImpl"}, {"SignedSignatureProperties", "SignedSignaturePropertiesImpl"},
        {"SigningTime", "SigningTimeImpl"}, {"UnsignedSignatureProperties", "UnsignedSignaturePropertiesImpl"},
        {"Cert", "CertIDImpl"}, {"CertV2", "CertIDV2Impl"}, {"CertDigest", "CertDigestImpl"},
        {"IssuerSerial", "IssuerSerialImpl"}, {"DigestAlgAndValue", "DigestAlgAndValueImpl"},
        {"OCSPRefs", "OCSPRefsImpl"}, {"OCSPRef", "OCSPRefImpl"}, {"OCSPValues", "OCSPValuesImpl"},
        {"OtherRefs", "OtherRefsImpl"}, {"OtherValues", "OtherValuesImpl"}, {"ObjectIdentifier", "ObjectIdentifierImpl"},
        {"Identifier", "IdentifierImpl"}, {"DocumentationReferences", "DocumentationReferencesImpl"},
        {"IssuerSerialV2", "IssuerSerialV2Impl"}, {"OCSPIdentifier", "OCSPIdentifierImpl"}, {"OtherRef", "OtherRefImpl"}, {"OtherValue", "OtherValueImpl"},
        {"EncapsulatedOCSPValue", "EncapsulatedOCSPValueImpl"},
        {"CertRefs", "XadesGroup"}, {"CRLRefs", "XadesGroup"}, {"CRLValues", "XadesGroup"},
        {"CompleteCertificateRefs", "CompleteCertificateRefsImpl"}, {"CompleteCertificateRefsV2", "CompleteCertificateRefsV2Impl"}, {"AttributeCertificateRefs", "AttributeCertificateRefsImpl"}, {"AttributeCertificateRefsV2", "AttributeCertificateRefsV2Impl"}, {"CompleteRevocationRefs", "CompleteRevocationRefsImpl"}, {"AttributeRevocationRefs", "AttributeRevocationRefsImpl"}, {"CertificateValues", "CertificateValuesImpl"}, {"AttrAuthoritiesCertValues", "AttrAuthoritiesCertValuesImpl"}, {"RevocationValues", "RevocationValuesImpl"}, {"AttributeRevocationValues", "AttributeRevocationValuesImpl"}, {"EncapsulatedX509Certificate", "EncapsulatedX509CertificateImpl"}, {"EncapsulatedCRLValue", "EncapsulatedCRLValueImpl"}, {"SignatureTimeStamp", "SignatureTimeStampImpl"}, {"SigAndRefsTimeStamp", "SigAndRefsTimeStampImpl"}, {"SigAndRefsTimeStampV2", "SigAndRefsTimeStampV2Impl"}, {"RefsOnlyTimeStamp", "RefsOnlyTimeStampImpl"}, {"RefsOnlyTimeStampV2", "RefsOnlyTimeStampV2Impl"}, {"ArchiveTimeStamp", "ArchiveTimeStampImpl"}, {"CounterSignature", "CounterSignatureImpl"}, {"TimeStampValidationData", "TimeStampValidationDataImpl"}, {"SignaturePolicyStore", "SignaturePolicyStoreImpl"}, {"RenewedDigests", "RenewedDigestsImpl"},
        {"SignaturePolicyIdentifier", "SignaturePolicyIdentifierImpl"}, {"SignaturePolicyId", "SignaturePolicyIdImpl"},
        {"SigPolicyId", "ObjectIdentifierImpl"}, {"SigPolicyHash", "SigPolicyHashImpl"}, {"SigPolicyQualifiers", "XadesGroup"},
        {"SigPolicyQualifier", "SigPolicyQualifierImpl"}, {"SPURI", "SPURIImpl"}, {"SignaturePolicyImplied", "AnyType"},
        {"CRLRef", "CRLRefImpl"}, {"CRLIdentifier", "CRLIdentifierImpl"}, {"CertifiedRole", "CertifiedRoleImpl"}};
    for (String[] i : impl) putImplClass(XADES_NS, i[0], P + i[1]);
    String[] more = {"SignatureProductionPlace", "ClaimedRole", "SignerRole", "DataObjectFormat", "CommitmentTypeIndication",
        "SignedDataObjectProperties", "SigningCertificate"};
    for (String m : more) putImplClass(XADES_NS, m, P + m + "Impl");
    putImplClass(XADES_NS, "ClaimedRoles", P + "XadesGroup");
    putImplClass(XADES_NS, "CertifiedRoles", P + "XadesGroup");
    // a ds:Signature read from XML is a XAdES signature (after the XMLDSig registrations, which this replaces)
    iaik.xml.crypto.dom.XmldsigDOMStructure.init();
    putImplClass(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature", "iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl");
  }

  protected XadesDOMStructure() {
  }

  protected XadesDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XADES_NS;
  }

  /** The structure for node, looked up under the given local name (in node's namespace) instead of its own. */
  protected static DOMStructure getInstance(Node node, String localName, DOMCryptoContext context) throws MarshalException {
    return getInstance(node, context, getImplClass(node.getNamespaceURI(), localName));
  }

  /** The signature that structure belongs to: up its parent structures, else up the DOM tree. */
  protected static XMLSignatureImpl getParentSignatureOf(DOMStructure structure) throws XMLSignatureException {
    for (DOMStructure s = structure; s != null; s = getParentStructureOf(s))
      if (s instanceof XMLSignatureImpl) return (XMLSignatureImpl) s;
    for (Node n = structure.getNode(); n != null; n = n.getParentNode())
      if ("Signature".equals(n.getLocalName()) && javax.xml.crypto.dsig.XMLSignature.XMLNS.equals(n.getNamespaceURI())) {
        try {
          return new XMLSignatureImpl(new iaik.xml.crypto.dom.DOMCryptoContext(), n);
        } catch (MarshalException e) {
          throw new XMLSignatureException(e);
        }
      }
    throw new XMLSignatureException("The structure " + structure.getLocalName() + " is not inside a signature.");
  }
}
