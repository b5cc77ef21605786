// Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingPropertiesFactory: called members only, written from the
// callers; the factory of XAdES qualifying properties, obtained from a provider's "QualifyingPropertiesFactory"
// service (XSecProvider serves iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactoryImpl).
package iaik.xml.crypto.xades;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

public abstract class QualifyingPropertiesFactory {
  public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
    Provider.Service s = provider.getService("QualifyingPropertiesFactory", mechanismType);
    if (s == null) throw new IllegalArgumentException("No QualifyingPropertiesFactory for " + mechanismType + " in " + provider.getName());
    try {
      return (QualifyingPropertiesFactory) s.newInstance(null);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public abstract QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
      UnsignedProperties unsignedProperties, String target, String id);

  public abstract SignedProperties newSignedProperties(SignedSignatureProperties signatureProperties,
      SignedDataObjectProperties dataObjectProperties, String id);

  public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
      SigningCertificate signingCertificate, SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role,
      String id);

  public abstract UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties signatureProperties,
      UnsignedDataObjectProperties dataObjectProperties, String id);

  public abstract UnsignedSignatureProperties newUnsignedSignatureProperties(List counterSignatures, List signatureTimeStamps,
      CompleteCertificateRefs completeCertificateRefs, CompleteRevocationRefs completeRevocationRefs,
      AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs, List refsTimeStamps,
      CertificateValues certificateValues, RevocationValues revocationValues, AttrAuthoritiesCertValues attrAuthoritiesCertValues,
      AttributeRevocationValues attributeRevocationValues, List archiveTimeStamps, String id);

  public abstract CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod);

  public abstract SigningCertificate newSigningCertificate(List certIDs);

  public abstract CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id);

  public abstract CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id);

  public abstract OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri);

  public abstract OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse);

  public abstract CertificateValues newCertificateValues(List certificates, String id);

  public abstract RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id);

  public abstract EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate certificate, String id, String encoding);

  public abstract EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding);

  public abstract EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding);

  public abstract ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description,
      List documentationReferences);

  public abstract SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding);

  public abstract RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding);

  public abstract SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding);

  public abstract ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding);

  public abstract CounterSignature newCounterSignature(XAdESSignature signature);

  public abstract SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince, String postalCode,
      String countryName);

  public abstract SignerRole newSignerRole(List claimedRoles, List certifiedRoles);

  public abstract ClaimedRole newClaimedRole(List content);

  public abstract XMLStructure newCertifiedRole(byte[] attributeCertificate, String id, String encoding);

  public abstract CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri);

  public abstract DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier,
      String mimeType, String encoding, String objectReference);

  public abstract CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId,
      List objectReferences, List qualifiers);

  public abstract SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats,
      List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id);

  public abstract XMLStructure newSPURI(String uri);

  public abstract XMLStructure newSigPolicyQualifier(List content);

  public abstract XMLStructure newSignaturePolicyId(ObjectIdentifier policyId, List transforms, DigestMethod digestMethod,
      OctetStreamData policy, List qualifiers);

  public abstract SignaturePolicyIdentifier newSignaturePolicyIdentifier(XMLStructure signaturePolicyId);
}
