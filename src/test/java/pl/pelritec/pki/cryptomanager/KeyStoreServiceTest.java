/*
 * Tests KeyStoreService against a JKS file that each test creates in its own temporary directory
 * with the same password. The certificate helper makes a new self-signed EC certificate on every
 * call, so no two entries share a key. One test checks how the next free alias is chosen when a
 * non-numeric alias is present. The other checks that filtering by key usage returns only the
 * entry stored as an iaik certificate object.
 */
package pl.pelritec.pki.cryptomanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A JKS file kept through KeyStoreService. */
class KeyStoreServiceTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so store.jks never
     * carries entries from one test into another.
     */
    @TempDir
    Path dir;

    /**
     * Builds a P-256 certificate with the same subject and issuer and serial 1, valid from 60000
     * ms (one minute) ago to 86400000 ms (one day) ahead, with a critical keyUsage of
     * digitalSignature only.
     */
    private static X509Certificate certificate(String cn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + cn), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + cn), kp.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)).build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
    }

    @Test
    void nextAliasIsFreeBesideANonNumericAlias() throws Exception {
        KeyStoreService store = new KeyStoreService(new File(dir.toFile(), "store.jks"), "haslo".toCharArray());
        store.setCertificate("0", certificate("A"));
        store.setCertificate("klucz", certificate("B"));
        // The expected "1" is not the entry count, which would be 2, so the entry count does not
        // set the next alias and "klucz" is passed over.
        assertEquals("1", store.getNextAlias());
    }

    @Test
    void certificatesOfAnotherClassAreSkippedByKeyUsage() throws Exception {
        KeyStoreService store = new KeyStoreService(new File(dir.toFile(), "store.jks"), "haslo".toCharArray());
        // Re-encoding certificate A into the iaik class keeps its content, including
        // digitalSignature, but changes its Java class.
        X509Certificate withUsage = new iaik.x509.X509Certificate(certificate("A").getEncoded());
        store.setCertificate("0", withUsage);
        store.setCertificate("1", certificate("B"));
        // Both entries carry digitalSignature, so only the certificate class separates them, and
        // just the iaik one is expected.
        assertArrayEquals(new X509Certificate[] { withUsage }, store.getCertificatesWithKeyUsage(KeyStoreService.KEYUSAGE_digitalSignature));
    }
}
