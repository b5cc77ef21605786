/*
 * Drives the delegate registered as RSASSA-PSS and turns XML RSASSA-PSS parameters into an IAIK
 * RSAPssParameterSpec before handing them on. The message digest and the MGF1 digest are each
 * taken from the XML DigestMethod, or default to SHA-256. The salt length defaults to the MGF
 * digest's output length. Only MGF1 and trailer field 1 are accepted, and any other parameter spec
 * passes through unchanged.
 */
package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * Subclasses the ProxySignature class in order to support the RSASSA-PSS signature algorithm.<br/>
 * XML RSASSA-PSS parameters are converted to IAIK RSA-PSS parameters before they are passed to the delegation signature.
 */
public class RSASSAPSSProxySignature extends ProxySignature {

  public RSASSAPSSProxySignature() throws
  NoSuchAlgorithmException,
  NoSuchProviderException {
    super();
  }

  protected String getSignatureName() {
    return "RSASSA-PSS";
  }

  protected byte[] engineSign() throws SignatureException {
    // The delegate's signature bytes are returned as they are, with no r || s conversion.
    return super.engineSign();
  }

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params instanceof RSASSAPSSParameterImpl) {
      try {
        RSASSAPSSParameterImpl psImpl = (RSASSAPSSParameterImpl) params;
        
        AlgorithmID engineHash;
        {
          // A given DigestMethod's algorithm string is used directly as the JCA digest name, then
          // mapped to an AlgorithmID by toAlgorithmID. Without one, a clone of the SHA-256
          // AlgorithmID is used, so the shared constant is never changed.
          DigestMethod dm_ = psImpl.getDigestMethod();
          MessageDigest md_ = null;
          if (dm_ != null) {
            md_ = MessageDigest.getInstance(dm_.getAlgorithm());
            engineHash = toAlgorithmID(md_);
          } else
            engineHash = (AlgorithmID) AlgorithmID.sha256.clone();
        }
        // hLen ends up as the salt length. It is the MGF digest's output size, which is 256 >> 3 =
        // 32 bytes for the SHA-256 default, unless the parameters give a salt length.
        int hLen = -1;
        AlgorithmID mgfDigestAlg;
        {
          DigestMethod mgfalg_ = psImpl.getMGFDigestMethod();
          MessageDigest mgfMd_ = null;
          if (mgfalg_ != null) {
            mgfMd_ = MessageDigest.getInstance(mgfalg_.getAlgorithm());
            mgfDigestAlg = toAlgorithmID(mgfMd_);
            hLen = mgfMd_.getDigestLength();
          } else {
            mgfDigestAlg = (AlgorithmID) AlgorithmID.sha256.clone();
            hLen = 256 >> 3;
          }
        }
        AlgorithmID mgfParamAlg;
        {
          String mgfAlgStr = psImpl.getMGF();
          // A clone is taken because setParameter below changes it. A null MGF string counts as
          // MGF1, and any value other than the MGF1 identifier is rejected.
          mgfParamAlg = (AlgorithmID) AlgorithmID.mgf1.clone();
          if (mgfAlgStr != null) if (!"http://www.w3.org/2007/05/xmldsig-more#MGF1".equals(mgfAlgStr))
            throw new InvalidAlgorithmParameterException(mgfAlgStr + " not supported.");
          // The MGF1 AlgorithmID carries the MGF digest's AlgorithmID as its ASN.1 parameter.
          ASN1Object mgfParamAlgParams = mgfDigestAlg.toASN1Object();
          mgfParamAlg.setParameter(mgfParamAlgParams);
        }
        if (psImpl.getSaltLength() != null)
          hLen = psImpl.getSaltLength();
        // Only trailer field 1 is supported; any other value is rejected before the spec is built.
        int trailerField = psImpl.getTrailerField();
        if (trailerField != 1)
          throw new InvalidAlgorithmParameterException("TrailerField: " + trailerField + " not supported.");
        RSAPssParameterSpec rsaPssSpec = new RSAPssParameterSpec(engineHash, mgfParamAlg, hLen);
        // The hash, MGF and MGF1 digest engines are all taken from the IAIK provider. The MGF1
        // parameters get their own digest engine, separate from the message hash engine.
        MessageDigest engineMd = engineHash.getMessageDigestInstance("IAIK");
        rsaPssSpec.setHashEngine(engineMd);
        MessageDigest mgfMd = mgfDigestAlg.getMessageDigestInstance("IAIK");
        MaskGenerationAlgorithm mga = mgfParamAlg.getMaskGenerationAlgorithmInstance("IAIK");
        MGF1ParameterSpec mgfPS = new MGF1ParameterSpec(mgfDigestAlg);
        mgfPS.setHashEngine(mgfMd);
        mga.setParameters(mgfPS);
        rsaPssSpec.setMGFEngine(mga);
        // This goes through ProxySignature, so the delegate must already exist. A
        // NoSuchAlgorithmException from any digest lookup above becomes an
        // InvalidAlgorithmParameterException that keeps the cause.
        super.engineSetParameter(rsaPssSpec);
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage()) { private final NoSuchAlgorithmException cause = e; public Throwable getCause() { return cause; } };
      }
    } else
      super.engineSetParameter(params);
  }

  /**
   * Takes the part after the first '#' in the digest's algorithm name and upper-cases it, so a
   * name ending in #sha384 yields SHA384. With no '#', indexOf gives -1 and the whole name is
   * used. Any exception or unknown name ends in an InvalidAlgorithmParameterException.
   */
  private AlgorithmID toAlgorithmID(MessageDigest md_) throws InvalidAlgorithmParameterException {
    String digestURL_ = md_.getAlgorithm();
    AlgorithmID aid_ = null;
    try {
      // Use the fragment after '#' of the digest URL as algorithm name
      String digestCode = digestURL_.substring(digestURL_.indexOf('#') + 1).toUpperCase();
      aid_ = AlgorithmID.getAlgorithmID(digestCode);
    } catch (Exception de) { aid_ = null; String msg = "Could not be derived from URL"; }
    if (aid_ == null)
      throw new InvalidAlgorithmParameterException(
          "Could not derive Message Digest AlgorithmID from: " + md_.getAlgorithm());
    return aid_;
  }
}
