package pl.pelritec.procertum.util.crypto;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Key identifiers derived from a certificate's public key, for matching an AuthorityKeyIdentifier.
 */
public final class KeyIdentifierGenerator {
    private KeyIdentifierGenerator() {
    }

    /** SHA-1 over the whole DER SubjectPublicKeyInfo (tag, length and value). */
    public static byte[] generatePkTlvSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        return MessageDigest.getInstance("SHA-1").digest(spki(cert).getEncoded("DER"));
    }

    /** SHA-1 over the subjectPublicKey BIT STRING value (RFC 5280 4.2.1.2, method 1). */
    public static byte[] generatePkValueSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        return MessageDigest.getInstance("SHA-1").digest(spki(cert).getPublicKeyData().getBytes());
    }

    private static SubjectPublicKeyInfo spki(X509Certificate cert) throws IOException {
        try {
            return SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid SubjectPublicKeyInfo: " + e.getMessage(), e);
        }
    }
}
