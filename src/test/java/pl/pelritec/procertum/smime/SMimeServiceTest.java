/*
 * Exercises the S/MIME signer from SMimeSignerFactory end to end. Each test builds the same
 * plain-text message, signs it (and in one case also encrypts it) into a byte stream, and reads
 * the bytes back either through the factory's getSMimeInfo and verifySMime or through JavaMail and
 * the IAIK content classes. The signer's certificate and key come from the TestPki extension
 * shared by the whole class. The recipient's key pair is made in the BeforeAll method, so the
 * encryption test depends on that setup having run. A body altered after signing and a message
 * with no signature are both expected to fail with MessagingException.
 */
package pl.pelritec.procertum.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.TestPki;
import servers.TestCa;

class SMimeServiceTest {
    /**
     * Static, so JUnit applies it at class level and every test signs with the same CA-issued
     * pki.cert and pki.key.
     */
    @RegisterExtension
    static final TestPki pki = new TestPki("CN=S/MIME Test CA,O=Test,C=PL", "CN=Jan Nadawca,O=Test,C=PL", false);
    /**
     * Set by keys() before any test runs. Only the sign-and-encrypt test uses them: the
     * certificate names the recipient and the private key unwraps the symmetric key.
     */
    static KeyPair recipientKey;
    static X509Certificate recipientCert;

    @BeforeAll
    static void keys() throws Exception {
        recipientKey = TestCa.newKeyPair();
        recipientCert = TestPki.encryptionCertificate("CN=Anna Odbiorca,O=Test,C=PL", recipientKey);
    }

    static MailMessage message() {
        // The body holds characters outside ISO-8859-1. The tamper test only passes if the signer
        // writes this text as UTF-8 in MIME Base64.
        MailMessageImpl m = new MailMessageImpl("Tre\u015b\u0107 wiadomo\u015bci", "anna@example.test", "jan@example.test");
        m.setSubject("Test S/MIME");
        return m;
    }

    @Test
    void signedMessageNamesItsSigner() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), pki.cert, pki.key, out);
        // The generated bytes are parsed again to check that the subject survives and that exactly
        // one signer is reported, matched to pki.cert by serial number.
        SignedMailInfo info = SMimeSignerFactory.getInstance().getSMimeInfo(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Test S/MIME", info.getSubject());
        assertEquals(1, info.getSigners().size());
        assertEquals(pki.cert.getSerialNumber(), info.getSigners().get(0).getSerialNumber());
    }

    @Test
    void signedAndEncryptedMessageDecryptsAndVerifies() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), pki.cert, pki.key, List.of(recipientCert), out);

        // Read with a bare JavaMail session so that the IAIK content classes, not the factory,
        // decode the result. The content type must name pkcs7-mime for getContent to yield an
        // EncryptedContent.
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
        assertTrue(mail.getContentType().contains("pkcs7-mime"), mail.getContentType());
        EncryptedContent encrypted = (EncryptedContent) mail.getContent();
        // The symmetric key must be decrypted with the recipient's private key before
        // getContentInputStream yields the inner signed entity. verify() on that entity returns
        // the signer certificate.
        encrypted.decryptSymmetricKey(recipientKey.getPrivate(), iaik.utils.Util.convertCertificate(recipientCert));
        SignedContent signed = new SignedContent(encrypted.getContentInputStream());
        assertEquals(pki.cert.getSerialNumber(), signed.verify().getSerialNumber());
    }

    @Test
    void signedMessageVerifiesAndTamperingIsDetected() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), pki.cert, pki.key, out);
        SMimeSignerFactory.getInstance().verifySMime(new ByteArrayInputStream(out.toByteArray()));

        // ISO-8859-1 maps each byte to one char and back, so swapping the Base64 body and
        // re-encoding changes only those bytes and leaves the signature data as it was.
        String tampered = out.toString("ISO-8859-1");
        String body = java.util.Base64.getMimeEncoder().encodeToString("Tre\u015b\u0107 wiadomo\u015bci".getBytes("UTF-8"));
        assertTrue(tampered.contains(body));
        // The replacement text is different, so the unchanged signature no longer matches the
        // content and verifySMime must throw.
        String forged = tampered.replace(body, java.util.Base64.getMimeEncoder().encodeToString("Inna tre\u015b\u0107".getBytes("UTF-8")));
        assertThrows(javax.mail.MessagingException.class,
                () -> SMimeSignerFactory.getInstance().verifySMime(new ByteArrayInputStream(forged.getBytes("ISO-8859-1"))));
    }

    @Test
    void attachmentKeepsAFileNameWithSpacesAndSemicolon() throws Exception {
        MailMessage m = message();
        MailAttachment a = new MailAttachment("zawartosc".getBytes("UTF-8"), "application/pdf");
        // The name contains spaces and a semicolon, which would split a header parameter if
        // written unquoted. The attachment is expected back at body part index 1 with the exact
        // same name.
        a.setFileName("Umowa nr 5; kopia.pdf");
        m.setAttachments(List.of(a));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(m, pki.cert, pki.key, out);

        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
        javax.mail.Multipart parts = (javax.mail.Multipart) ((SignedContent) mail.getContent()).getContent();
        assertEquals("Umowa nr 5; kopia.pdf", parts.getBodyPart(1).getFileName());
    }

    @Test
    void signedMailerWithoutEncryptionDescribesItself() {
        // Checks only the description text of an IAIK mailer built in SIGNED mode with no
        // encryption.
        String text = new iaik.smime.SMimeMailer("localhost", iaik.smime.SMimeMailer.SIGNED).toString();
        assertTrue(text.startsWith("S/MIME EMail type: SIGNED\n"), text);
    }

    @Test
    void unsignedMessageIsRefused() throws Exception {
        // A well-formed message with a text/plain body and no signature must make getSMimeInfo
        // throw rather than return an info object.
        String plain = "From: a@example.test\r\nTo: b@example.test\r\nSubject: x\r\nContent-Type: text/plain\r\n\r\nhello\r\n";
        assertThrows(javax.mail.MessagingException.class,
                () -> SMimeSignerFactory.getInstance().getSMimeInfo(new ByteArrayInputStream(plain.getBytes())));
    }
}
