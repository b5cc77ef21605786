/*
 * Checks that TslCertificateLoader picks the qualified CA certificates out of an ETSI trusted
 * list. The test writes a minimal list into a JUnit temporary directory and loads it by file URL.
 * The list is assembled from service() fragments, each carrying a type URI, a status URI, a Base64
 * certificate and an optional policy identifier. Of three services only the one with the QC type
 * and supervised status is expected back, together with its policy. A file that is not a trusted
 * list must make the loader throw JAXBException.
 */
package pl.pelritec.procertum.tsl2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.TestCa;

class TslCertificateLoaderTest {
    /**
     * Type and status URIs written into the generated list. The test expects a service to be kept
     * only when it has the QC type and the SUPERVISED status.
     */
    private static final String QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
    private static final String SUPERVISED = "http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision";
    private static final String REVOKED = "http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/revoked";

    @TempDir
    Path dir;

    /**
     * A null policy leaves out ServiceInformationExtensions altogether. A given policy is written
     * as the Identifier text inside Qualifications/PolicySet/PolicyIdentifier of a critical
     * Extension.
     */
    private static String service(String type, String status, X509Certificate cert, String policy) throws Exception {
        String ext = policy == null ? "" : "<ServiceInformationExtensions><Extension Critical=\"true\">"
            + "<q:Qualifications xmlns:q=\"urn:test:ecc\"><q:PolicySet><q:PolicyIdentifier>"
            + "<x:Identifier xmlns:x=\"http://uri.etsi.org/01903/v1.3.2#\">" + policy + "</x:Identifier>"
            + "</q:PolicyIdentifier></q:PolicySet></q:Qualifications></Extension></ServiceInformationExtensions>";
        return "<TSPService><ServiceInformation><ServiceTypeIdentifier>" + type + "</ServiceTypeIdentifier>"
            + "<ServiceName><Name xml:lang=\"en\">svc</Name></ServiceName>"
            + "<ServiceDigitalIdentity><DigitalId><X509Certificate>"
            + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
            + "<ServiceStatus>" + status + "</ServiceStatus><StatusStartingTime>2020-01-01T00:00:00Z</StatusStartingTime>"
            + ext + "</ServiceInformation></TSPService>";
    }

    @Test
    void trustedListYieldsItsQualifiedCas() throws Exception {
        // Two separate roots let the kept entry be told apart by its encoding, since other appears
        // only in services that must be dropped.
        X509Certificate qca = new TestCa("CN=Qualified CA,O=Test,C=PL").root();
        X509Certificate other = new TestCa("CN=Other CA,O=Test,C=PL").root();
        // Service order: the qualified CA, supervised with policy 1.2.3.4.5, is kept; the same
        // type with REVOKED status is dropped; a supervised TSA service is dropped because of its
        // type.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\" TSLTag=\"http://uri.etsi.org/02231/TSLTag\">"
            + "<SchemeInformation><TSLVersionIdentifier>3</TSLVersionIdentifier></SchemeInformation>"
            + "<TrustServiceProviderList><TrustServiceProvider>"
            + "<TSPInformation><TSPName><Name xml:lang=\"pl\">Test TSP</Name></TSPName></TSPInformation><TSPServices>"
            + service(QC, SUPERVISED, qca, "1.2.3.4.5")
            + service(QC, REVOKED, other, null)
            + service("http://uri.etsi.org/TrstSvc/Svctype/TSA", SUPERVISED, other, null)
            + "</TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>";
        // @TempDir gives each test a fresh directory, so the file needs no cleanup.
        Path tsl = dir.resolve("tsl.xml");
        Files.write(tsl, xml.getBytes(StandardCharsets.UTF_8));

        TslCertificateLoader loader = TslCertificateLoader.getInstance();
        List<QcaInfo> infos = loader.loadQCAInfosFromTSL(tsl.toUri().toURL());

        assertEquals(1, infos.size());
        assertArrayEquals(qca.getEncoded(), infos.get(0).getX509Certificate().getEncoded());
        // With one kept CA holding one policy, the policy-set string is just that identifier.
        assertEquals(List.of("1.2.3.4.5"), infos.get(0).getPolicyList());
        assertEquals("1.2.3.4.5", loader.qCAInfosToCertPolicySetStr(infos));
    }

    @Test
    void notATrustedListIsRefused() throws Exception {
        Path bad = dir.resolve("bad.xml");
        // This is well-formed XML with the wrong root element. The loader must refuse it with
        // JAXBException rather than return an empty list.
        Files.write(bad, "<html/>".getBytes(StandardCharsets.UTF_8));
        assertThrows(JAXBException.class, () -> TslCertificateLoader.getInstance().loadQCAInfosFromTSL(bad.toUri().toURL()));
    }
}
