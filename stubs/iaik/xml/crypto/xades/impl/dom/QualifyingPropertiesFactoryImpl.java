// Stand-in for IAIK's DOM QualifyingPropertiesFactory (the XSecProvider's "QualifyingPropertiesFactory.DOM"): written
// from the callers; makes the XAdES property structures of iaik.xml.crypto.xades.impl.dom.properties (first commit's
// and stand-ins).
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.*;
import iaik.xml.crypto.xades.impl.dom.properties.*;

import java.io.InputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

public class QualifyingPropertiesFactoryImpl extends QualifyingPropertiesFactory {
  public QualifyingProperties newQualifyingProperties(SignedProperties sp, UnsignedProperties up, String target, String id) {
    return new QualifyingPropertiesImpl((SignedPropertiesImpl) sp, (UnsignedPropertiesImpl) up, target, id);
  }

  public SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop, String id) {
    return new SignedPropertiesImpl(ssp, sdop, id);
  }

  public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime, SigningCertificate signingCertificate,
      SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role, String id) {
    return new SignedSignaturePropertiesImpl(signingTime, signingCertificate, policy, place, role, id);
  }

  public UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties usp, UnsignedDataObjectProperties udop, String id) {
    return new UnsignedPropertiesImpl(usp, udop, id);
  }

  public UnsignedSignatureProperties newUnsignedSignatureProperties(List counterSignatures, List signatureTimeStamps,
      CompleteCertificateRefs ccr, CompleteRevocationRefs crr, AttributeCertificateRefs acr, AttributeRevocationRefs arr,
      List refsTimeStamps, CertificateValues cv, RevocationValues rv, AttrAuthoritiesCertValues aacv, AttributeRevocationValues arv,
      List archiveTimeStamps, String id) {
    return new UnsignedSignaturePropertiesImpl(counterSignatures, signatureTimeStamps, (CompleteCertificateRefsImpl) ccr,
        (CompleteRevocationRefsImpl) crr, (AttributeCertificateRefsImpl) acr, (AttributeRevocationRefsImpl) arr, refsTimeStamps,
        (CertificateValuesImpl) cv, (RevocationValuesImpl) rv, (AttrAuthoritiesCertValuesImpl) aacv,
        (AttributeRevocationValuesImpl) arv, archiveTimeStamps, id);
  }

  public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
    return new CertIDImpl(uri, certificate, (DigestMethodImpl) digestMethod);
  }

  public SigningCertificate newSigningCertificate(List certIDs) {
    return new SigningCertificateImpl(certIDs);
  }

  public CompleteCertificateRefs newCompleteCertificateRefs(List certIDs, String id) {
    return new CompleteCertificateRefsImpl(certIDs, id);
  }

  public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
    return new CompleteRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
  }

  public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
    try {
      return new OCSPRefImpl(new iaik.x509.ocsp.OCSPResponse(ocspResponse), (DigestMethodImpl) digestMethod, uri);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid OCSP response: " + e.getMessage(), e);
    }
  }

  public OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse) {
    return new OCSPRefImpl((OCSPIdentifierImpl) identifier, (DigestMethodImpl) digestMethod, ocspResponse);
  }

  public CertificateValues newCertificateValues(List certificates, String id) {
    return new CertificateValuesImpl(certificates, id);
  }

  public RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id) {
    return new RevocationValuesImpl(crlValues, ocspValues, otherValues, id);
  }

  public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate certificate, String id, String encoding) {
    return new EncapsulatedX509CertificateImpl(certificate, id, encoding);
  }

  public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding) {
    return new EncapsulatedCRLValueImpl(crl, id, encoding);
  }

  public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] ocspResponse, String id, String encoding) {
    return new EncapsulatedOCSPValueImpl(ocspResponse, id, encoding);
  }

  public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description,
      List documentationReferences) {
    return new ObjectIdentifierImpl(identifier, qualifier, description, documentationReferences);
  }

  /**
   * This stub drops includes and encoding and builds the time-stamp from c14n and id only, so no
   * Include elements or encoding reach the structure; IAIK's factory takes both arguments into the
   * time-stamp it makes.
   */
  public SignatureTimeStamp newSignatureTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding) {
    return new SignatureTimeStampImpl(c14n, id);
  }

  /**
   * As in newSignatureTimeStamp, includes and encoding are ignored here, unlike in IAIK's factory.
   */
  public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding) {
    return new RefsOnlyTimeStampImpl(c14n, id);
  }

  /**
   * As in newSignatureTimeStamp, includes and encoding are ignored here, unlike in IAIK's factory.
   */
  public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding) {
    return new SigAndRefsTimeStampImpl(c14n, id);
  }

  /**
   * As in newSignatureTimeStamp, includes and encoding are ignored here, unlike in IAIK's factory.
   */
  public ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14n, String id, String encoding) {
    return new ArchiveTimeStampImpl(c14n, id);
  }

  public CounterSignature newCounterSignature(XAdESSignature signature) {
    return new CounterSignatureImpl((XMLSignatureImpl) signature, null);
  }

  public SignatureProductionPlace newSignatureProductionPlace(String city, String state, String postalCode, String country) {
    return new SignatureProductionPlaceImpl(city, state, postalCode, country);
  }

  public SignerRole newSignerRole(List claimedRoles, List certifiedRoles) {
    return new SignerRoleImpl(claimedRoles, certifiedRoles);
  }

  public ClaimedRole newClaimedRole(List content) {
    return new ClaimedRoleImpl(content);
  }

  public DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier, String mimeType,
      String encoding, String objectReference) {
    return new DataObjectFormatImpl(objectReference, objectIdentifier, mimeType, description, encoding);
  }

  public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier id, List objectReferences, List qualifiers) {
    return new CommitmentTypeIndicationImpl(id, objectReferences, qualifiers);
  }

  public SignedDataObjectProperties newSignedDataObjectProperties(List formats, List commitments, List allTimeStamps,
      List individualTimeStamps, String id) {
    return new SignedDataObjectPropertiesImpl(formats, commitments, allTimeStamps, individualTimeStamps, id);
  }

  public XMLStructure newCertifiedRole(byte[] attributeCertificate, String id, String encoding) {
    return new CertifiedRoleImpl(attributeCertificate, id, encoding);
  }

  public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) {
    try {
      return new CRLRefImpl(crl, (DigestMethodImpl) digestMethod, uri);
    } catch (java.security.cert.CRLException | java.io.IOException e) {
      throw new IllegalArgumentException("The CRL cannot be encoded", e);
    }
  }

  public XMLStructure newSPURI(String uri) {
    return new SPURIImpl(uri);
  }

  public XMLStructure newSigPolicyQualifier(List content) {
    return new SigPolicyQualifierImpl(content);
  }

  /** The policy's hash is taken over its octets as given (policy transforms are not supported). */
  public XMLStructure newSignaturePolicyId(ObjectIdentifier policyId, List transforms, DigestMethod digestMethod,
      OctetStreamData policy, List qualifiers) {
    if (transforms != null && !transforms.isEmpty()) throw new UnsupportedOperationException("SignaturePolicyId transforms");
    try {
      return new SignaturePolicyIdImpl((ObjectIdentifierImpl) policyId, (DigestMethodImpl) digestMethod, policy.getOctetStream(), qualifiers);
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("The policy cannot be read", e);
    }
  }

  /** A null signaturePolicyId gives SignaturePolicyImplied. */
  public SignaturePolicyIdentifier newSignaturePolicyIdentifier(XMLStructure signaturePolicyId) {
    return new SignaturePolicyIdentifierImpl((SignaturePolicyIdImpl) signaturePolicyId);
  }
}
