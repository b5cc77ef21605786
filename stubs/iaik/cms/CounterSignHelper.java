// Part of the iaik.cms stand-in (no IAIK counterpart): lets iaik.cms.attributes.CounterSignature sign and verify
// through SignerInfo's package-private signing code.
package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

public final class CounterSignHelper {
  private CounterSignHelper() {
  }

  /** Signs the given signature value (the counter-signed "content"); no contentType attribute. */
  public static void sign(SignerInfo info, byte[] signatureValue) throws NoSuchAlgorithmException, SignatureException {
    info.sign(SignerInfo.messageDigest(info.getDigestAlgorithm()).digest(signatureValue), null);
  }

  public static boolean verify(SignerInfo info, PublicKey key, byte[] signatureValue) throws CMSSignatureException {
    try {
      return info.verify(key, SignerInfo.messageDigest(info.getDigestAlgorithm()).digest(signatureValue));
    } catch (NoSuchAlgorithmException e) {
      throw new CMSSignatureException(e, info.getSignerIdentifier());
    }
  }
}
