package pl.pelritec.procertum.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import servers.CrlHost;
import servers.OcspResponder;
import servers.TestCa;

class SMimeServiceTest {
    static TestCa ca;
    static OcspResponder ocsp;
    static CrlHost crl;
    static KeyPair signerKey;
    static X509Certificate signerCert;
    static KeyPair recipientKey;
    static X509Certificate recipientCert;

    @BeforeAll
    static void keys() throws Exception {
        ca = new TestCa("CN=S/MIME Test CA,O=Test,C=PL");
        ocsp = OcspResponder.start(ca, 0);
        crl = CrlHost.start(ca, 0);
        signerKey = TestCa.newKeyPair();
        signerCert = ca.issue("CN=Jan Nadawca,O=Test,C=PL", signerKey.getPublic());
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("smime-ca", ca.root());
        CertificateStoreFactory.getInstance().addCertificateStore(trusted, "SMIME-TEST", true);

        recipientKey = TestCa.newKeyPair();
        X500Name dn = new X500Name("CN=Anna Odbiorca,O=Test,C=PL");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L), dn, recipientKey.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
        recipientCert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(recipientKey.getPrivate())));
    }

    @AfterAll
    static void stopServers() {
        ocsp.stop();
        crl.stop();
    }

    static MailMessage message() {
        MailMessageImpl m = new MailMessageImpl("Tre\u015b\u0107 wiadomo\u015bci", "anna@example.test", "jan@example.test");
        m.setSubject("Test S/MIME");
        return m;
    }

    @Test
    void signedMessageNamesItsSigner() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), signerCert, signerKey.getPrivate(), out);
        SignedMailInfo info = SMimeSignerFactory.getInstance().getSMimeInfo(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Test S/MIME", info.getSubject());
        assertEquals(1, info.getSigners().size());
        assertEquals(signerCert.getSerialNumber(), info.getSigners().get(0).getSerialNumber());
    }

    @Test
    void signedAndEncryptedMessageDecryptsAndVerifies() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), signerCert, signerKey.getPrivate(), List.of(recipientCert), out);

        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
        assertTrue(mail.getContentType().contains("pkcs7-mime"), mail.getContentType());
        EncryptedContent encrypted = (EncryptedContent) mail.getContent();
        encrypted.decryptSymmetricKey(recipientKey.getPrivate(), iaik.utils.Util.convertCertificate(recipientCert));
        SignedContent signed = new SignedContent(encrypted.getContentInputStream());
        assertEquals(signerCert.getSerialNumber(), signed.verify().getSerialNumber());
    }

    @Test
    void signedMessageVerifiesAndTamperingIsDetected() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMimeSignerFactory.getInstance().generateSMime(message(), signerCert, signerKey.getPrivate(), out);
        SMimeSignerFactory.getInstance().verifySMime(new ByteArrayInputStream(out.toByteArray()));

        String tampered = out.toString("ISO-8859-1");
        String body = java.util.Base64.getMimeEncoder().encodeToString("Tre\u015b\u0107 wiadomo\u015bci".getBytes("UTF-8"));
        assertTrue(tampered.contains(body));
        String forged = tampered.replace(body, java.util.Base64.getMimeEncoder().encodeToString("Inna tre\u015b\u0107".getBytes("UTF-8")));
        assertThrows(javax.mail.MessagingException.class,
                () -> SMimeSignerFactory.getInstance().verifySMime(new ByteArrayInputStream(forged.getBytes("ISO-8859-1"))));
    }

    @Test
    void unsignedMessageIsRefused() throws Exception {
        String plain = "From: a@example.test\r\nTo: b@example.test\r\nSubject: x\r\nContent-Type: text/plain\r\n\r\nhello\r\n";
        assertThrows(javax.mail.MessagingException.class,
                () -> SMimeSignerFactory.getInstance().getSMimeInfo(new ByteArrayInputStream(plain.getBytes())));
    }
}
