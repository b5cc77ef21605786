package pl.pelritec.procertum.util.keys;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;

/**
 * Tells whether a private key and a public key form a pair: RSA keys by their modulus, other keys
 * (and, when asked, RSA keys too) by signing a random challenge and verifying the signature.
 */
public final class KeyPairUtils {

    private KeyPairUtils() {
    }

    public static boolean isKeyPair(Key privateKey, PublicKey publicKey) {
        return isKeyPair(privateKey, publicKey, true);
    }

    /**
     * @param signatureTest for RSA keys, also sign and verify a challenge after the moduli match
     */
    public static boolean isKeyPair(Key privateKey, PublicKey publicKey, boolean signatureTest) {
        if (!(privateKey instanceof PrivateKey) || publicKey == null) {
            return false;
        }
        if (privateKey instanceof RSAKey && publicKey instanceof RSAKey) {
            if (!((RSAKey) privateKey).getModulus().equals(((RSAKey) publicKey).getModulus())) {
                return false;
            }
            if (!signatureTest) {
                return true;
            }
        }
        String algorithm = publicKey.getAlgorithm();
        String signatureAlgorithm = "RSA".equals(algorithm) ? "SHA256withRSA"
                : "DSA".equals(algorithm) ? "SHA256withDSA" : "SHA256withECDSA";
        try {
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            Signature signer = Signature.getInstance(signatureAlgorithm);
            signer.initSign((PrivateKey) privateKey);
            signer.update(challenge);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(signatureAlgorithm);
            verifier.initVerify(publicKey);
            verifier.update(challenge);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
