/*
 * Makes RSA signatures over a RIPEMD-160 digest computed in software. The inherited code hashes
 * all data, and prepareHash wraps the digest in a DigestInfo before the token applies RSA_PKCS.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalRipeMd160RsaSignature extends ExternalHashSignature {
    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "RipeMd160";
    protected static String  SIGNATURE_ALGORITHM_NAME = "RIPEMD160withRSA";

    protected String getAlgorithmName()
    {
        return SIGNATURE_ALGORITHM_NAME;
    }
    
    protected Mechanism getMechanism()
    {
        return Mechanism.RSA_PKCS;
    }
    
    protected String getMessageDigestName() {
        return MESSAGE_DIGEST_ALGORITHM_NAME;
    }

    /**
     * The RSA_PKCS mechanism does no hashing, so the encoded DigestInfo naming RIPEMD-160 is built
     * here.
     */
    protected byte[] prepareHash(byte[] hash)
    {
        DigestInfo digestInfo = new DigestInfo(AlgorithmID.ripeMd160, hash);
        return digestInfo.toByteArray();
    }

}
