/*
 * After a CMS signature has been computed, adds counter-signatures to it. It either counter-signs
 * the one signature picked by signatureId, which may be a top-level SignerInfo or a nested
 * CounterSignature, or, when signatureId is negative, every top-level SignerInfo.
 * afterComputeSignature chooses the target and hands it to createCounterSignature. That method
 * builds, signs and checks the counter-signature, and the caller then attaches it as an unsigned
 * attribute of the target. Any failure is kept in the inherited exception field and rethrown as a
 * CMSException carrying only the message.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

class CounterSigner extends SignatureEncodeListener {
  private static final Logger logger = LoggerFactory.getLogger(CounterSigner.class);
  
  PrivateKey privateKey;
  
  X509Certificate signerCertificate;
  
  AlgorithmID digestAlgorithm;
  
  AlgorithmID signatureAlgorithm;
  
  private boolean embedCertificates;
  
  SignPolicyHash signaturePolicy;
  
  int signatureId;
  
  int signerIndex;
  
  boolean enabled;
  
  /**
   * Only read and written through setCertificate/getCertificate; the counter-signature itself is
   * always built from signerCertificate.
   */
  X509Certificate certificate;
  
  /**
   * A signatureId of -1 means counter-sign all top-level signatures, and rsaEncryption is the
   * signature algorithm unless a constructor overrides it.
   */
  CounterSigner() {
    super();
    this.signatureId = -1;
    this.signerIndex = -1;
    this.enabled = false;
    this.signatureAlgorithm = AlgorithmID.rsaEncryption;
  }
  
  public CounterSigner(X509Certificate signerCertificate, PrivateKey key, SignPolicyHash signaturePolicy, boolean embedCertificates, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, int signatureId) {
    this();
    this.signerCertificate = signerCertificate;
    this.digestAlgorithm = digestAlgorithm;
    this.privateKey = key;
    this.signatureId = signatureId;
    this.signaturePolicy = signaturePolicy;
    this.embedCertificates = embedCertificates;
    // A null algorithm keeps the rsaEncryption default set by this().
    if (signatureAlgorithm != null)
      this.signatureAlgorithm = signatureAlgorithm; 
  }
  
  public CounterSigner(X509Certificate certificate, PrivateKey key, SignPolicyHash signaturePolicy, boolean embedCertificates, AlgorithmID digestAlgorithm, int signatureId) {
    // Passes a null signature algorithm, so the rsaEncryption default applies.
    this(certificate, key, signaturePolicy, embedCertificates, digestAlgorithm, null, signatureId);
  }
  
  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }
  
  public X509Certificate getCertificate() {
    return this.certificate;
  }
  
  /**
   * Nothing is done before signing: a counter-signature covers the finished signature value, so
   * all work happens in afterComputeSignature.
   */
  protected void beforeComputeSignature(SignedDataStream sds) {}
  
  protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
    logger.debug("Sprawdzanie czy w strukturze jest conajmniej jeden podpis");
    if (sds.getSignerInfos().length < 1) {
      this.exception = new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
      throw new CMSException("Brak SignerInfos w strukturze");
    } 
    // Any negative id, not just -1, takes the counter-sign-all branch.
    if (this.signatureId > -1) {
      if (logger.isDebugEnabled())
        logger.debug("Wykonywanie kontrasygnaty podpisu o id " + this.signatureId); 
      try {
        counterSignById(sds);
      } catch (Exception e) {
        logger.error("B\u0142\u0105d podczas generowania kontrasygnaty", e);
        // The original exception is stored so the caller can reach the real cause; the
        // CMSException keeps only its message.
        this.exception = e;
        throw new CMSException("B\u0142\u0105d podczas generowania kontrasygnaty: " + e.getMessage());
      } 
    } else {
      if (logger.isDebugEnabled())
        logger.debug("Wykonywanie kontrasygnaty wszystkich podpis\u00f3w (z pomini\u0119ciem kontrasygnat)"); 
      try {
        // Only top-level SignerInfos are covered, so counter-signatures already nested in them are
        // not signed again. A failure partway through stops the loop, and SignerInfos handled
        // before it keep their new attribute.
        SignerInfo[] signerInfos = sds.getSignerInfos();
        for (int i = 0; i < signerInfos.length; i++) {
          SignerInfo si = signerInfos[i];
          CounterSignature counterSig = createCounterSignature(sds, si);
          si.addUnsignedAttributes(new Attribute[] { new Attribute(counterSig) });
        } 
      } catch (Exception e) {
        logger.error("B\u0142\u0105d podczas generowania kontrasygnaty", e);
        this.exception = e;
        throw new CMSException("B\u0142\u0105d podczas generowania kontrasygnaty: " + e.getMessage());
      } 
    } 
  }
  
  private void counterSignById(SignedDataStream sds) throws CMSException, NoSuchAlgorithmException, SignatureException, CertificateException, CodedException {
    SignatureException2 se;
    CounterSignature counterSig;
    IAIK iaik = new IAIK();
    // Runs before the search; the RuntimeException is caught by afterComputeSignature and wrapped
    // like any other failure.
    if (iaik.getVersion() < 3.16D)
    {
      throw new RuntimeException("Nieobs\u0142ugiwana wersja biblioteki IAIK JCE. Wymagana wersja 3.16 lub wy\u017csza");
    }
    // The search result is either a SignerInfo, a CounterSignature, or anything else such as null,
    // which is reported as not found with the id as text.
    Object searchResult = CadesUtils.searchForSignById(sds, this.signatureId);
    if (searchResult instanceof SignerInfo) {
      SignerInfo si = (SignerInfo)searchResult;
      counterSig = createCounterSignature(sds, searchResult);
      si.addUnSignedAttribute(new Attribute(counterSig));
    } else {
      if (searchResult instanceof CounterSignature) {
        CounterSignature cs = (CounterSignature)searchResult;
        counterSig = createCounterSignature(sds, searchResult);
        cs.addUnsignedAttributes(new Attribute[] { new Attribute(counterSig) });
      } else {
        se = new SignatureException2(ErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, Integer.toString(this.signatureId));
        throw se;
      } 
    } 
  }
  
  private CounterSignature createCounterSignature(SignedDataStream sds, Object signerInfo) throws CMSException, NoSuchAlgorithmException, SignatureException, CertificateException, CodedException {
    if (logger.isDebugEnabled()) {
      logger.debug("Generowanie struktury kontrasygnaty");
    }
    // The signer is identified by issuer and serial number of signerCertificate.
    CounterSignature counterSig = new CounterSignature(new IssuerAndSerialNumber(this.signerCertificate), this.digestAlgorithm, this.signatureAlgorithm, this.privateKey);
    // Signed attributes must be in place before counterSign, because the signature value covers
    // them.
    SignerAttributes.addSignedAttributes(counterSig, this.signaturePolicy, this.signerCertificate, this.properties);
    // Puts the counter-signer's certificate into the SignedData when it is absent, so a verifier
    // can find it there.
    SigningCertificateHelper.addCertificateIfMissing(sds, this.signerCertificate);
    if (signerInfo instanceof SignerInfo) {
      SignerInfo si = (SignerInfo)signerInfo;
      counterSig.counterSign(si);
    } else {
      if (signerInfo instanceof CounterSignature) {
        CounterSignature cs = (CounterSignature)signerInfo;
        counterSig.counterSign(cs);
      } 
    } 
    // Unsigned attributes are not covered by the signature, so they can be added after signing.
    SignerAttributes.addUnsignedAttributes(sds, counterSig, this.signaturePolicy, this.embedCertificates, this.signerCertificate, this.properties);
    if (signerInfo instanceof SignerInfo) {
      SignerInfo si = (SignerInfo)signerInfo;
      // Verifies at once with the signer's own public key. A failure throws before the caller
      // attaches the result, so a bad counter-signature is never added.
      counterSig.verify(this.signerCertificate.getPublicKey(), si);
    } else {
      if (signerInfo instanceof CounterSignature) {
        CounterSignature cs = (CounterSignature)signerInfo;
        counterSig.verify(this.signerCertificate.getPublicKey(), cs);
      } 
    } 
    if (logger.isDebugEnabled())
      logger.debug("Generowanie struktury kontrasygnaty zako\u0144czone"); 
    return counterSig;
  }
}
