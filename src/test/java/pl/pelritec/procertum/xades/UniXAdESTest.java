package pl.pelritec.procertum.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import iaik.xml.crypto.XSecProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.util.InputStreamDataSource;
import servers.TestCa;

/**
 * XAdES-BES through the library's UniXAdES: enveloped (XML), enveloping (binary) and detached signatures with a
 * software RSA key; the library's validate and verify accept them and the JDK's XMLDSig validator accepts the core
 * signature; an enveloped signature of non-XML data is refused. XAdES-T carries a time-stamp of the local TSA and
 * XAdES-C the complete certificate and revocation references (local OCSP/CRL).
 */
class UniXAdESTest {

	static final byte[] XML = "<faktura xmlns=\"urn:test\"><kwota>100.00</kwota></faktura>".getBytes(StandardCharsets.UTF_8);
	static final byte[] BINARY = "Dokument binarny \u0000\u0001\u0002".getBytes(StandardCharsets.UTF_8);
	@RegisterExtension
	static final TestPki pki = new TestPki(null, "CN=Jan Testowy,C=PL", true);

	@BeforeAll
	static void setUp() {
		// as the agent does (ProviderRegistry): the XML security provider also serves digests named by their URIs
		if (Security.getProvider("IAIK_XSECT") == null) Security.addProvider(new XSecProvider());
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** The JDK's own XMLDSig implementation checks the core signature (references and SignatureValue). */
	static boolean jdkValidates(byte[] signed, byte[] detached) throws Exception {
		Document doc = parse(signed);
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(pki.cert.getPublicKey()), sig);
		for (String tag : new String[] {"Object", "SignedProperties"}) {
			NodeList nl = doc.getElementsByTagNameNS("*", tag);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e.hasAttribute("Id")) vc.setIdAttributeNS(e, null, "Id");
			}
		}
		if (detached != null) {
			vc.setURIDereferencer((ref, ctx) -> ref.getURI().startsWith("#") || ref.getURI().isEmpty()
					? XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(ref, ctx)
					: new javax.xml.crypto.OctetStreamData(new ByteArrayInputStream(detached)));
		}
		return XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(vc).validate(vc);
	}

	static byte[] signXml(SignatureType type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().signXML(new ByteArrayInputStream(XML), new URI("faktura.xml"), pki.cert, pki.key, type, out);
		return out.toByteArray();
	}

	static byte[] signBinary(SignatureType type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().signBinary(new ByteArrayInputStream(BINARY), new URI("dokument.bin"), pki.cert, pki.key, type, out);
		return out.toByteArray();
	}

	@Test
	void envelopedSignatureOfXmlDocument() throws Exception {
		byte[] sig = signXml(SignatureType.ENVELOPED);
		Document doc = parse(sig);
		assertEquals("faktura", doc.getDocumentElement().getLocalName(), "the signature sits inside the document");
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(sig));
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(sig), ValidationDataFormat.XADES, new ByteArrayOutputStream());
		assertTrue(jdkValidates(sig, null));
		assertEquals(1, UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(sig)).size());
	}

	@Test
	void envelopingSignatureOfBinaryData() throws Exception {
		byte[] sig = signBinary(SignatureType.ENVELOPING);
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(sig));
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(sig), ValidationDataFormat.XADES, new ByteArrayOutputStream());
		assertTrue(jdkValidates(sig, null));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().getContent(new ByteArrayInputStream(sig), content);
		assertEquals(new String(BINARY, StandardCharsets.UTF_8), content.toString("UTF-8"));
	}

	@Test
	void detachedSignature() throws Exception {
		byte[] sig = signBinary(SignatureType.DETACHED);
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(sig), new InputStreamDataSource(new ByteArrayInputStream(BINARY), "dokument.bin"));
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(sig), new ByteArrayInputStream(BINARY), ValidationDataFormat.XADES, new ByteArrayOutputStream());
		assertTrue(jdkValidates(sig, BINARY));
		assertTrue(!jdkValidates(sig, "inne dane".getBytes(StandardCharsets.UTF_8)), "other data breaks the reference");
	}

	@Test
	void unnamedBinaryDataIsDescribedAsOctetStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().signBinary(new ByteArrayInputStream(BINARY), pki.cert, pki.key, SignatureType.ENVELOPING, out);
		assertEquals("application/octet-stream", parse(out.toByteArray()).getElementsByTagNameNS("*", "MimeType").item(0).getTextContent());
	}

	@Test
	void productionPlaceSwitchedOnInTheSignPropertiesIsSigned() throws Exception {
		UniXAdES unixades = UniXAdESFactory.getInstance();
		unixades.getSignProperties().setProperty(SigningProperties.SIGNATURE_PRODUCTION_PLACE, "true");
		unixades.getSignProperties().setProperty(SigningProperties.SIGNATURE_PRODUCTION_PLACE_CITY, "Szczecin");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		unixades.signBinary(new ByteArrayInputStream(BINARY), new URI("dokument.bin"), pki.cert, pki.key, SignatureType.ENVELOPING, out);
		assertEquals("Szczecin", parse(out.toByteArray()).getElementsByTagNameNS("*", "City").item(0).getTextContent());
	}

	@Test
	void envelopedSignatureOfNonXmlDataIsRefused() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> signBinary(SignatureType.ENVELOPED));
		assertEquals("Can not create ENVELOPED signature of binary data", e.getMessage());
	}

	static int count(byte[] xml, String localName) throws Exception {
		return parse(xml).getElementsByTagNameNS("*", localName).getLength();
	}

	@Test
	void xadesTCarriesATimeStampOfTheLocalTsa() throws Exception {
		UniXAdES unixades = UniXAdESFactory.getInstance();
		unixades.setSignaturePolicy(UniXAdESTest.class.getClassLoader().getResourceAsStream("policy/xades_t.xml"));
		unixades.getSignProperties().setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.tsa.url());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		unixades.signBinary(new ByteArrayInputStream(BINARY), new URI("dokument.bin"), pki.cert, pki.key, SignatureType.ENVELOPING, out);
		byte[] sig = out.toByteArray();
		assertEquals(1, count(sig, "SignatureTimeStamp"));
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(sig));
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(sig), ValidationDataFormat.XADES_T, new ByteArrayOutputStream());
		assertTrue(jdkValidates(sig, null));
	}

	@Test
	void xadesCCarriesCompleteCertificateAndRevocationRefs() throws Exception {
		byte[] sig = signBinary(SignatureType.ENVELOPING);
		UniXAdES unixades = UniXAdESFactory.getInstance();
		unixades.getVerifyProperties().setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.tsa.url());
		ByteArrayOutputStream xadesC = new ByteArrayOutputStream();
		unixades.verify(new ByteArrayInputStream(sig), ValidationDataFormat.XADES_C, xadesC);
		byte[] c = xadesC.toByteArray();
		assertEquals(1, count(c, "SignatureTimeStamp"));
		assertEquals(1, count(c, "CompleteCertificateRefs"));
		assertEquals(1, count(c, "CompleteRevocationRefs"));
		assertTrue(count(c, "OCSPRef") + count(c, "CRLRef") > 0, "revocation data of the local responders is referenced");
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(c), ValidationDataFormat.XADES_C, new ByteArrayOutputStream());
		assertTrue(jdkValidates(c, null));
	}

	@Test
	void certificatesStoredExternallyAreReadableAsPem(@TempDir Path dir) throws Exception {
		byte[] sig = signBinary(SignatureType.ENVELOPING);
		UniXAdES unixades = UniXAdESFactory.getInstance();
		unixades.getVerifyProperties().setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.tsa.url());
		unixades.getVerifyProperties().setProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "true");
		unixades.getVerifyProperties().setProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", dir.toString());
		unixades.verify(new ByteArrayInputStream(sig), ValidationDataFormat.XADES_C, new ByteArrayOutputStream());
		File[] stored = dir.toFile().listFiles((d, name) -> name.endsWith(".cer"));
		assertTrue(stored.length > 0);
		for (File f : stored) {
			try (InputStream in = new FileInputStream(f)) {
				assertNotNull(CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		}
	}

	@Test
	void signatureWithoutKeyInfoIsListed() throws Exception {
		Document doc = parse(signBinary(SignatureType.ENVELOPING));
		Element keyInfo = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
		keyInfo.getParentNode().removeChild(keyInfo);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		assertEquals(1, UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(out.toByteArray())).size());
	}

	@Test
	void secondSignatureOnAnExistingXades() throws Exception {
		KeyPair key2 = TestCa.newKeyPair();
		X509Certificate cert2 = pki.ca.issue("CN=Anna Druga,C=PL", key2.getPublic());
		byte[] sig = signBinary(SignatureType.ENVELOPING);

		ByteArrayOutputStream added = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().addSignBinary(new ByteArrayInputStream(sig), new ByteArrayInputStream(BINARY), cert2, key2.getPrivate(), added);
		assertEquals(2, UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(added.toByteArray())).size());
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(added.toByteArray()));
	}

	@Test
	void countersignatureOnAnExistingXades() throws Exception {
		KeyPair key2 = TestCa.newKeyPair();
		X509Certificate cert2 = pki.ca.issue("CN=Anna Druga,C=PL", key2.getPublic());
		byte[] sig = signBinary(SignatureType.ENVELOPING);

		ByteArrayOutputStream counter = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().counterSign(new ByteArrayInputStream(sig), cert2, key2.getPrivate(), counter);
		assertEquals(1, count(counter.toByteArray(), "CounterSignature"));
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(counter.toByteArray()));
	}
}
