/*
 * Holds a read-only summary of one signature in a CMS SignedData, which may be a top-level
 * SignerInfo or a CounterSignature. The summary covers the signer certificate, signing time,
 * signed digest, content file name, and signature and archive time stamps. Each constructor resets
 * the fields and then calls populate, which reads the attributes once, so the values do not follow
 * later changes to the structure. Nested counter-signatures are not read here; callers append them
 * through addCounterSignature. The list getters return the live internal lists.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.tsp.TimeStampToken;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.internet.MimeHeaders;

class SignatureInfoImpl implements SignatureInfo {
	private static final Logger logger = LoggerFactory.getLogger(SignatureInfoImpl.class);

  /**
   * Serves as the id and shows in toString; -1 until populate stores the caller's index.
   */
  private int signerIndex;
  private Date signingTime;
  private X509Certificate signerCertificate;
  private List<SignatureInfo> counterSignatures;
  private List<SignedDataReference> signedDataReferences;
  private String contentFileName;
  private List<byte[]> signatureTimeStamps;
  private List<byte[]> archiveTimeStamps;

  SignatureInfoImpl(SignedDataStream sds, SignerInfo si, int signerIndex) throws CodingException, CMSException, SignatureException2 {
    this.signerIndex = -1;
    signingTime = null;
    signerCertificate = null;
    counterSignatures = new ArrayList();
    signedDataReferences = new java.util.ArrayList<SignedDataReference>();
    contentFileName = null;
    signatureTimeStamps = new ArrayList();
    archiveTimeStamps = new ArrayList();
    populate(sds, si, signerIndex);
  }

  SignatureInfoImpl(SignedDataStream sds, CounterSignature cs, int signerIndex) throws CodingException, CMSException, SignatureException2 {
    this.signerIndex = -1;
    signingTime = null;
    signerCertificate = null;
    counterSignatures = new ArrayList();
    signedDataReferences = new java.util.ArrayList<SignedDataReference>();
    contentFileName = null;
    signatureTimeStamps = new ArrayList();
    archiveTimeStamps = new ArrayList();
    populate(sds, cs, signerIndex);
  }

  /**
   * Rejects any other type with IllegalArgumentException. When the certificate lookup fails, the
   * cause is only logged and a CERTIFICATE_NOT_FOUND error carrying the signer identifier text is
   * thrown.
   */
  private void populate(SignedDataStream sds, Object signerInfoOrCounterSignature, int signerIndex) throws CodingException, CMSException, SignatureException2 {
    CertificateIdentifier cid = null;
    requireSignerOrCounterSignature(signerInfoOrCounterSignature);
    this.signerIndex = signerIndex;
    if(signerInfoOrCounterSignature instanceof SignerInfo)
      cid = ((SignerInfo)signerInfoOrCounterSignature).getSignerIdentifier();
    else
      cid = ((CounterSignature)signerInfoOrCounterSignature).getSignerIdentifier();
    try {
      signerCertificate = CadesUtils.getCertificate(sds, cid);
    }
    catch(Exception ex) {
      logger.error("Nie znaleziono certyfikatu podpisuj\u0105cego w SignedData i magazynach", ex);
      throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND, cid.toString());
    }
    Attribute signingTimeAttr = null;
    
    if(signerInfoOrCounterSignature instanceof SignerInfo)
      signingTimeAttr = ((SignerInfo)signerInfoOrCounterSignature).getSignedAttribute(ObjectID.signingTime);
    else
      signingTimeAttr = ((CounterSignature)signerInfoOrCounterSignature).getSignedAttribute(ObjectID.signingTime);

    // A signature without a signingTime attribute reports a null signing time.
    if(signingTimeAttr != null)
      signingTime = ((SigningTime)signingTimeAttr.getAttributeValue()).get();
    else
      signingTime = null;

    Attribute signedDigestAttr = null;

    if(signerInfoOrCounterSignature instanceof SignerInfo)
      signedDigestAttr = ((SignerInfo)signerInfoOrCounterSignature).getSignedAttribute(ObjectID.messageDigest);
    else
      signedDigestAttr = ((CounterSignature)signerInfoOrCounterSignature).getSignedAttribute(ObjectID.messageDigest);

    // A reference is added only when a messageDigest signed attribute exists, so the list holds at
    // most one entry.
    if(signedDigestAttr != null)
    {
      if(signerInfoOrCounterSignature instanceof SignerInfo)
      {
        SignedDataReference sDigest = new SignedDataReference(((SignerInfo)signerInfoOrCounterSignature).getSignedDigest());
        signedDataReferences.add(sDigest);
      }
      else
      {
        SignedDataReference sDigest = new SignedDataReference(((CounterSignature)signerInfoOrCounterSignature).getSignedDigest());
        signedDataReferences.add(sDigest);
      }
    }
    // Only SignerInfos carry a content file name here; for counter-signatures it stays null.
    if(signerInfoOrCounterSignature instanceof SignerInfo)
      contentFileName = readContentFileName((SignerInfo)signerInfoOrCounterSignature);
    // Tokens are stored as encoded bytes in the order getTimeStamps sorts them.
    for(TimeStampToken token : getTimeStamps(signerInfoOrCounterSignature, ObjectID.timeStampToken))
      signatureTimeStamps.add(token.getEncoded());
    for(TimeStampToken token : getTimeStamps(signerInfoOrCounterSignature, OidRegistry.id_aa_ets_archiveTimestamp))
      archiveTimeStamps.add(token.getEncoded());
  }

  private List<TimeStampToken> getTimeStamps(Object signerInfoOrCounterSignature, ObjectID tsType) throws CodingException, CMSParsingException {
    requireSignerOrCounterSignature(signerInfoOrCounterSignature);
    // An empty list is returned when no attribute of the requested type exists.
    List result = new ArrayList();
    Attribute sAttrs[] = null;
    if(signerInfoOrCounterSignature instanceof SignerInfo)
      sAttrs = ((SignerInfo)signerInfoOrCounterSignature).getUnsignedAttributes(tsType);
    else
      sAttrs = ((CounterSignature)signerInfoOrCounterSignature).getUnsignedAttributes(tsType);
    if(sAttrs != null) {
      for(Attribute a : sAttrs) {
        result.add(new TimeStampToken(a.getAttributeValue().toASN1Object()));
      }

      // Sorting with TimeStampTokenComparator fixes which token getFirstTimeStamp returns.
      Collections.sort(result, new TimeStampTokenComparator());
    }
    return result;
  }

  private String readContentFileName(SignerInfo si) throws CodingException {
    String filename = null;
    // contentHint attributes are read first; when several are present, the last one's file name
    // wins.
    Attribute attrc[] = si.getSignedAttributes(ObjectID.contentHint);
    if(attrc != null) {
      for(Attribute attr : attrc) {
        ContentHints chints = new ContentHints(attr.getAttributeValue().toASN1Object());
        filename = MimeHeaders.getContentDispositionFilename(chints.getContentDescription());
      }

    }
    // The signedFilename attribute is used only when the content hints gave a null, empty or
    // whitespace-only name. Among several, the last one wins.
    if(StringUtils.isBlank(filename)) {
      Attribute attrs[] = si.getSignedAttributes(OidRegistry.signedFilename);
      if(attrs != null) {
        for(Attribute attr : attrs) {
          try {
            filename = CadesUtils.getSignedFileName(attr);
          }
          catch(UnsupportedEncodingException ex) {
            // An encoding error while reading the name is rethrown unchecked.
            throw new RuntimeException(ex);
          }
        }

      }
    }
    return filename;
  }

  public String getId() {
    // The id is the index given to the constructor, so index 2 gives "2".
    return Integer.toString(signerIndex);
  }

  public String toString() {
    // Once an index is set, this shows the signer's subject and serial followed by the index in
    // brackets; otherwise Object's default text.
    if(signerIndex > -1)
      return "" + CertificateStrings.getSubjectAndSerialNumberString(signerCertificate) + " (" + signerIndex + ")";
    else
      return super.toString();
  }

  public X509Certificate getCertificate() {
    return signerCertificate;
  }

  public List<SignatureInfo> getCounterSignatures() {
    return counterSignatures;
  }

  public void addCounterSignature(SignatureInfo counterSignature) {
    counterSignatures.add(counterSignature);
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public List<SignedDataReference> getSignedDataReferences() {
    return signedDataReferences;
  }

  public List<byte[]> getOCSPValues() {
    // Always empty here; OCSP responses are not collected by this class.
    return Collections.emptyList();
  }

  public List<byte[]> getSignatureTimeStamps() {
    return signatureTimeStamps;
  }

  public byte[] getFirstTimeStamp() {
    // Returns null when the signature has no signature time stamp.
    if(signatureTimeStamps.size() > 0)
      return signatureTimeStamps.get(0);
    else
      return null;
  }

  public List<byte[]> getArchiveTimeStamps() {
    return archiveTimeStamps;
  }

  public String getContentFileName() {
    return contentFileName;
  }

  /**
   * Shared guard for populate and getTimeStamps, which both cast to one of the two types.
   */
  private void requireSignerOrCounterSignature(Object signerInfoOrCounterSignature) {
    if(!(signerInfoOrCounterSignature instanceof SignerInfo) && !(signerInfoOrCounterSignature instanceof CounterSignature))
      throw new IllegalArgumentException("SignerInfo or CounterSignature object expected");
    else
      return;
  }

	@Override
	public List<Integer> getAnnotations() {
		return java.util.Collections.emptyList();
	}

}
