/*
 * Tests certificate lookups through an XKMS responder that runs locally for the whole class. The
 * lookups go through XkmsCertificateVerifier, which returns a chain and a qualified flag, and
 * through XkmsCertificationPathBuilder. They also go through the certificate store's XKMS
 * fallback, switched on by system properties, and through the builder's own address reached via
 * JVM HTTPS proxy settings. startResponder creates three CAs and writes a truststore holding the
 * responder CA into META-INF of the test classes. It then starts one responder that signs with a
 * certificate from that CA, knows both user CA roots and treats only qualifiedCa's root as
 * qualified. CertPolicyChecker's default policy set is global state, so each test that depends on
 * it sets or reloads it first.
 */
package pl.pelritec.xkms.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.a.a.a.certification.CertificationPath;
import pl.a.a.a.certification.XkmsCertificationPathBuilder;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.util.certpolicies.CertPolicyChecker;
import pl.pelritec.soap.signature.XmlSignatureVerifier;
import servers.TestCa;
import servers.XkmsResponderStandIn;

class XkmsLookupTest {
    /**
     * Issues user certificates that the shared responder reports as qualified.
     */
    static TestCa qualifiedCa;
    /**
     * Its root is known to the responder but is not in the qualified list, so lookups succeed with
     * the qualified flag false.
     */
    static TestCa plainCa;
    /**
     * Signs the responder's messages; the certificate comes from a third CA, and only that CA's
     * root goes into the truststore.
     */
    static KeyPair responderKey;
    static X509Certificate responderCert;
    static XkmsResponderStandIn responder;

    @BeforeAll
    static void startResponder() throws Exception {
        qualifiedCa = new TestCa("CN=Qualified XKMS CA,O=Test,C=PL");
        plainCa = new TestCa("CN=Plain XKMS CA,O=Test,C=PL");
        TestCa responderCa = new TestCa("CN=XKMS Responder CA,O=Test,C=PL");
        responderKey = TestCa.newKeyPair();
        responderCert = responderCa.issue("CN=XKMS Responder,O=Test,C=PL", responderKey.getPublic());
        // the response signer is trusted through the truststore the SOAP handler reads from the class path
        KeyStore trust = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty keystore to which entries can be added.
        trust.load(null, null);
        trust.setCertificateEntry("responder-ca", responderCa.root());
        // The code source location is the directory holding the compiled test classes. The
        // truststore written under its META-INF is therefore found on the class path.
        Path dir = Paths.get(XkmsLookupTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("META-INF");
        Files.createDirectories(dir);
        try (OutputStream out = Files.newOutputStream(dir.resolve("truststore.jks"))) {
            trust.store(out, "12345".toCharArray());
        }
        // The first list is the roots the responder can build chains to; the second is the ones it
        // reports as qualified, as the tests below show.
        responder = new XkmsResponderStandIn(responderKey.getPrivate(), responderCert,
                List.of(qualifiedCa.root(), plainCa.root()), List.of(qualifiedCa.root()));
    }

    @AfterAll
    static void stopResponder() {
        responder.stop();
    }

    @Test
    void lookupReturnsChainAndQualifiedFlag() throws Exception {
        X509Certificate user = qualifiedCa.issue("CN=Jan Kowalski,C=PL", TestCa.newKeyPair().getPublic());
        CertificateVerificationResult result = new XkmsCertificateVerifier().verifyCertificateXKMS(user, responder.url());
        assertNotNull(result);
        assertTrue(result.isIsQualified());
        // For a known user certificate the verifier returns the user certificate followed by its
        // CA root.
        assertEquals(List.of(user, qualifiedCa.root()), result.getCerts());

        X509Certificate other = plainCa.issue("CN=Anna Nowak,C=PL", TestCa.newKeyPair().getPublic());
        CertificateVerificationResult plain = new XkmsCertificateVerifier().verifyCertificateXKMS(other, responder.url());
        // A certificate from the non-qualified CA still gets its full chain back, only with the
        // flag false.
        assertFalse(plain.isIsQualified());
        assertEquals(List.of(other, plainCa.root()), plain.getCerts());
    }

    @Test
    void pathBuilderCompletesTheMissingPathThroughXkms() throws Exception {
        X509Certificate user = qualifiedCa.issue("CN=Piotr Zielinski,C=PL", TestCa.newKeyPair().getPublic());
        CertPolicyChecker.setDefaultPolicySet(new HashSet<String>(List.of("2.5.29.32.0")));
        // The builder returns a path that lists the CA root alone, without the user certificate,
        // and it keeps the responder's qualified flag.
        CertificationPath path = new XkmsCertificationPathBuilder().getCertificationPath(user, responder.url());
        assertNotNull(path);
        assertTrue(path.isQualified());
        assertEquals(List.of(qualifiedCa.root()), path.getX509CertificateList());
    }

    @Test
    void pathBuilderWorksWithoutConfiguredPolicies() throws Exception {
        CertPolicyChecker.reloadPolicies(); // the default settings name no policies: policy checks are off
        X509Certificate user = plainCa.issue("CN=Jan Brzechwa,C=PL", TestCa.newKeyPair().getPublic());
        CertificationPath path = new XkmsCertificationPathBuilder().getCertificationPath(user, responder.url());
        // For the non-qualified CA, with no policies set, the path again holds only the root.
        assertEquals(List.of(plainCa.root()), path.getX509CertificateList());
    }

    @Test
    void certificateStoreFetchesTheMissingPathFromTheConfiguredResponder() throws Exception {
        // The two properties switch on the store's XKMS fallback and point it at this responder.
        // They are cleared in finally so that later tests see the store without XKMS.
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled", "true");
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl", responder.url());
        try {
            CertPolicyChecker.setDefaultPolicySet(new HashSet<String>(List.of("2.5.29.32.0")));
            CertificateStore store = CertificateStoreFactory.getInstance();
            store.reset();
            X509Certificate user = qualifiedCa.issue("CN=Adam Mickiewicz,C=PL", TestCa.newKeyPair().getPublic());
            pl.pelritec.procertum.certificatestore.CertificationPath path = store.getCertificationPath(user);
            assertEquals(qualifiedCa.root(), path.getRootCertificate());
            // The root fetched for a qualified certificate is kept in the store's "XKMS-QCA" set.
            assertTrue(store.getCertificateStore("XKMS-QCA").size() > 0);
        } finally {
            System.clearProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled");
            System.clearProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl");
        }
    }

    /** The agent (-xkms, SignHandler) completes paths at the address the builder names; the JVM's proxy settings lead there. */
    @Test
    void agentPathCompletionReachesTheResponderThroughTheProxySettings() throws Exception {
        // The builder's url field is the agent's fixed responder address. The responder opens an
        // HTTPS proxy that routes connections for that host to itself and returns the proxy's
        // port.
        String host = new java.net.URL(XkmsCertificationPathBuilder.url).getHost();
        int proxyPort = responder.startHttpsProxy(host);
        // A trust store holding only the responder's TLS certificate is made the default for
        // HttpsURLConnection, so the TLS handshake to the proxied host succeeds. The previous
        // factory is restored in finally.
        KeyStore tlsTrust = KeyStore.getInstance("PKCS12");
        tlsTrust.load(null, null);
        tlsTrust.setCertificateEntry("xkms-tls", responder.tlsCertificate());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        tmf.init(tlsTrust);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.SSLSocketFactory previous = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // https.proxyHost and https.proxyPort are the standard JVM properties that
        // HttpsURLConnection's default proxy selection reads, so the builder's request goes
        // through the local proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        try {
            CertPolicyChecker.setDefaultPolicySet(new HashSet<String>(List.of("2.5.29.32.0")));
            X509Certificate user = qualifiedCa.issue("CN=Maria Konopnicka,C=PL", TestCa.newKeyPair().getPublic());
            // The cast selects the overload taking a list of paths instead of an address, so the
            // builder uses its own url field.
            CertificationPath path = new XkmsCertificationPathBuilder().getCertificationPath(user, (List<CertificationPath>) null);
            assertNotNull(path);
            assertTrue(path.isQualified());
            assertEquals(List.of(qualifiedCa.root()), path.getX509CertificateList());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }

    @Test
    void indentedSignedResponseFindsItsSignature() throws Exception {
        // The indentation puts whitespace text nodes between the elements, and the signature has
        // to be found past them. The digest and signature values are never checked here; only the
        // element's location is tested.
        String xml = "<ValidateResult xmlns=\"http://www.w3.org/2002/03/xkms#\" ResponseId=\"r1\">\n"
                + "  <ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n"
                + "    <ds:SignedInfo>\n"
                + "      <ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>\n"
                + "      <ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>\n"
                + "      <ds:Reference URI=\"#r1\">\n"
                + "        <ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n"
                + "        <ds:DigestValue>AAAA</ds:DigestValue>\n"
                + "      </ds:Reference>\n"
                + "    </ds:SignedInfo>\n"
                + "    <ds:SignatureValue>AAAA</ds:SignatureValue>\n"
                + "  </ds:Signature>\n"
                + "</ValidateResult>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName, which returns null on elements parsed
        // without it.
        factory.setNamespaceAware(true);
        Element response = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        XMLSignature signature = XmlSignatureVerifier.getXMLSignatureOfElement(true, response);
        assertEquals("Signature", signature.getElement().getLocalName());
    }

    @Test
    void unknownCertificateOrUntrustedResponderYieldsNothing() throws Exception {
        X509Certificate stranger = new TestCa("CN=Unknown CA,C=PL").issue("CN=Stranger,C=PL", TestCa.newKeyPair().getPublic());
        // A certificate from a CA the responder does not know gives null rather than an exception.
        assertNull(new XkmsCertificateVerifier().verifyCertificateXKMS(stranger, responder.url()));

        KeyPair rogueKey = TestCa.newKeyPair();
        X509Certificate rogueCert = new TestCa("CN=Rogue CA,C=PL").issue("CN=Rogue Responder,C=PL", rogueKey.getPublic());
        // This second responder knows the qualified CA but signs with a certificate from a CA
        // missing from the truststore. Its otherwise valid answer must therefore be rejected and
        // the lookup yield null.
        XkmsResponderStandIn rogue = new XkmsResponderStandIn(rogueKey.getPrivate(), rogueCert,
                List.of(qualifiedCa.root()), List.of(qualifiedCa.root()));
        try {
            X509Certificate user = qualifiedCa.issue("CN=Ewa Lis,C=PL", TestCa.newKeyPair().getPublic());
            assertNull(new XkmsCertificateVerifier().verifyCertificateXKMS(user, rogue.url()));
        } finally {
            // Stopped in finally so its port is released even when the assertion fails.
            rogue.stop();
        }
    }
}
