/*
 * Tests CmsEnvelopeCipher round trips for a single recipient whose key pair and self-signed
 * encryption certificate are made once before all tests and shared. Envelopes come either from the
 * cipher itself or from Bouncy Castle's CMSEnvelopedDataGenerator, so decryption is also checked
 * on input the library did not produce. The cases cover content inside the envelope and content
 * kept apart, file recognition through EnvelopeFiles, two recipients, and refusal of a wrong key
 * or a certificate made by TestCa.issue.
 */
package pl.pelritec.procertum.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.RecipientInfo2;
import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.util.EnvelopeFiles;

import servers.TestCa;

class CmsEnvelopeCipherTest {
    /**
     * Each repeat is 20 characters but 23 UTF-8 bytes, because each of the three accented letters
     * takes two bytes, so DATA is 200 × 23 = 4600 bytes.
     */
    static final byte[] DATA = "Poufny dokument \u017c\u00f3\u0142w".repeat(200).getBytes(StandardCharsets.UTF_8);
    /**
     * Static and shared by every test; both recipient fields are set once by recipient() before
     * any test runs.
     */
    static KeyPair recipientKey;
    static X509Certificate recipientCert;

    @BeforeAll
    static void recipient() throws Exception {
        recipientKey = TestCa.newKeyPair();
        recipientCert = TestPki.encryptionCertificate("CN=Recipient,O=Test,C=PL", recipientKey);
    }

    @Test
    void envelopeDecryptsWithTheRecipientsKey() throws Exception {
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        CmsEnvelopeCipher.getInstance().encrypt(new ByteArrayInputStream(DATA), recipientCert, env);
        // The three-argument encrypt keeps the ciphertext inside the envelope, which
        // getSignatureType reports as IMPLICIT.
        assertEquals(EnvelopeType.IMPLICIT, CmsEnvelopeCipher.getInstance().getSignatureType(new ByteArrayInputStream(env.toByteArray())));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // null stands for the separate content stream, which is not needed when the content is
        // inside.
        CmsEnvelopeCipher.getInstance().decrypt(new ByteArrayInputStream(env.toByteArray()), null, recipientKey.getPrivate(), out);
        assertArrayEquals(DATA, out.toByteArray());

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        // This overload also takes the recipient certificate and must give the same plaintext as
        // the key-only call.
        CmsEnvelopeCipher.getInstance().decrypt(new ByteArrayInputStream(env.toByteArray()), null, recipientCert, recipientKey.getPrivate(), out2);
        assertArrayEquals(DATA, out2.toByteArray());
    }

    /** An AES-256 envelope made elsewhere (here by Bouncy Castle) decrypts. */
    @Test
    void aes256EnvelopeDecrypts() throws Exception {
        // The envelope is built outside CmsEnvelopeCipher with AES-256-CBC, so decrypt has to
        // handle a content cipher it did not choose.
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert));
        byte[] env = gen.generate(new CMSProcessableByteArray(DATA), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CmsEnvelopeCipher.getInstance().decrypt(new ByteArrayInputStream(env), null, recipientKey.getPrivate(), out);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    void detachedEnvelopeDecryptsWithItsContent() throws Exception {
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // With EXPLICIT the ciphertext goes to the separate encrypted stream, and the check only
        // asks that it is not shorter than the 4600-byte plaintext.
        CmsEnvelopeCipher.getInstance().encrypt(new ByteArrayInputStream(DATA), EnvelopeType.EXPLICIT, env, encrypted, recipientCert);
        assertTrue(encrypted.size() >= DATA.length);
        assertEquals(EnvelopeType.EXPLICIT, CmsEnvelopeCipher.getInstance().getSignatureType(new ByteArrayInputStream(env.toByteArray())));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ciphertext kept apart is passed as the second argument, which was null for the
        // IMPLICIT envelopes.
        CmsEnvelopeCipher.getInstance().decrypt(new ByteArrayInputStream(env.toByteArray()),
                new ByteArrayInputStream(encrypted.toByteArray()), recipientKey.getPrivate(), out);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    void envelopeFileIsRecognisedWithItsRecipient(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        CmsEnvelopeCipher.getInstance().encrypt(new ByteArrayInputStream(DATA), recipientCert, env);
        File file = dir.resolve("dokument.env").toFile();
        Files.write(file.toPath(), env.toByteArray());

        assertEquals(EnvelopeFiles.EnvelopeFormat.CMS, EnvelopeFiles.getEnvelopeFormat(file));
        // EnvelopeFiles has its own EnvelopeType enum, so INCLUSIVE here is a different type from
        // the cms EnvelopeType used above.
        assertEquals(EnvelopeFiles.EnvelopeType.INCLUSIVE, EnvelopeFiles.getEnvelopeType(file));
        List<RecipientInfo2> recipients = new ArrayList<>(EnvelopeFiles.getDataRecipientsInfo(file));
        assertEquals(1, recipients.size());
        // The single listed recipient must resolve to a certificate equal to the one used for
        // encryption.
        assertEquals(recipientCert, recipients.get(0).getX509Certificate());

        File notAnEnvelope = dir.resolve("tekst.env").toFile();
        // Plain text under a .env name must give UNKNOWN, so the extension alone does not make a
        // file CMS.
        Files.write(notAnEnvelope.toPath(), DATA);
        assertEquals(EnvelopeFiles.EnvelopeFormat.UNKNOWN, EnvelopeFiles.getEnvelopeFormat(notAnEnvelope));

        // an extension of neither kind: the CMS parser still runs
        File otherExtension = dir.resolve("dokument.p7m").toFile();
        Files.write(otherExtension.toPath(), env.toByteArray());
        assertEquals(EnvelopeFiles.EnvelopeFormat.CMS, EnvelopeFiles.getEnvelopeFormat(otherExtension));
    }

    @Test
    void envelopeWithoutOriginatorInfoListsAndDecryptsForEachRecipient() throws Exception {
        // A second recipient is added to the generator with its own key, and the content cipher is
        // AES-128-CBC this time.
        KeyPair secondKey = TestCa.newKeyPair();
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert));
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(TestPki.encryptionCertificate("CN=Second,O=Test,C=PL", secondKey)));
        byte[] env = gen.generate(new CMSProcessableByteArray(DATA), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        List<EncryptedDataInfo> infos = CmsEnvelopeCipher.getInstance().getEncryptedDataElements(new ByteArrayInputStream(env));
        // The envelope yields one EncryptedDataInfo, and it must list both recipients.
        assertEquals(2, infos.get(0).getRecipientInfos().size());
        // Each private key alone must recover the full plaintext from the same envelope bytes.
        for (KeyPair key : new KeyPair[] { recipientKey, secondKey }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CmsEnvelopeCipher.getInstance().decrypt(new ByteArrayInputStream(env), null, key.getPrivate(), out);
            assertArrayEquals(DATA, out.toByteArray());
        }
    }

    @Test
    void wrongKeyIsRefused() throws Exception {
        ByteArrayOutputStream env = new ByteArrayOutputStream();
        CmsEnvelopeCipher.getInstance().encrypt(new ByteArrayInputStream(DATA), recipientCert, env);
        // A key pair matching no recipient of the envelope must end in CmsException rather than
        // wrong output.
        KeyPair other = TestCa.newKeyPair();
        assertThrows(CmsException.class, () -> CmsEnvelopeCipher.getInstance()
                .decrypt(new ByteArrayInputStream(env.toByteArray()), null, other.getPrivate(), new ByteArrayOutputStream()));
    }

    @Test
    void certificateNotForKeyEnciphermentIsRefused() throws Exception {
        // A certificate from a new TestCa's issue method is the recipient here, and encrypt is
        // expected to throw CmsException for it.
        X509Certificate signingOnly = new TestCa().issue("CN=Signer,C=PL", TestCa.newKeyPair().getPublic());
        assertThrows(CmsException.class, () -> CmsEnvelopeCipher.getInstance()
                .encrypt(new ByteArrayInputStream(DATA), signingOnly, new ByteArrayOutputStream()));
    }
}
