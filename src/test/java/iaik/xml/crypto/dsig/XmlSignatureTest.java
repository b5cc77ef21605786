/*
 * Signs XML with the XMLSignatureFactory served by XSecProvider and checks each result with the
 * JDK's own XMLDSig implementation, after reparsing the document from its serialised text. Tests
 * cover enveloped and enveloping signatures, XPath Filter 2 parameters given as DOM nodes,
 * namespace declarations around reference validation, and a XAdES signature whose signature
 * time-stamp is added after signing by a TSA built locally. One static key pair signs everything.
 * jdkValidates and validateContext register Id attributes so that same-document URIs resolve. The
 * signing tests then change one signed value and expect validation to fail.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.SPURIImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigPolicyQualifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import javax.xml.crypto.OctetStreamData;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Signatures made by the first commit's iaik.xml.crypto.dsig classes, checked by the JDK's XMLDSig validator. */
class XmlSignatureTest {
  private static final String DSIG = XMLSignature.XMLNS;
  /**
   * The XAdES namespace. It is used to find SignedProperties, MimeType and SignatureTimeStamp
   * elements and is mapped to the prefix "xades" when signing.
   */
  private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
  private static KeyPair keys;
  /**
   * The factory under test, set in setUp. Every signature in this class is built through it.
   */
  private static javax.xml.crypto.dsig.XMLSignatureFactory iaik;

  @BeforeAll
  static void setUp() throws Exception {
    // Registered globally only when absent, so no second copy of the provider is added.
    if (Security.getProvider("IAIK_XSECT") == null) Security.addProvider(new XSecProvider());
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    keys = g.generateKeyPair();
    // Passing the provider instance directly guarantees that this factory, not the platform's
    // default DOM factory, is the one under test.
    iaik = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    assertTrue(iaik instanceof XMLSignatureFactory, "XSecProvider serves the first commit's factory");
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed because every lookup here, and the signature code, finds
    // elements by namespace URI.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** Serialises and parses again, so the JDK's validator sees only the XML text. */
  private static Document reparse(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An identity transform writes the DOM as text. Parsing it again drops in-memory state such as
    // registered Id attributes, so validation depends only on the serialised form.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return parse(out.toString("UTF-8"));
  }

  private static boolean jdkValidates(Document doc) throws Exception {
    Element sig = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
    DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(keys.getPublic()), sig);
    Element obj = (Element) sig.getElementsByTagNameNS(DSIG, "Object").item(0);
    // Without a schema, Id attributes are not ID-typed. Registering them lets URIs such as
    // "#object" and the SignedProperties reference resolve.
    if (obj != null && obj.hasAttribute("Id")) vc.setIdAttributeNS(obj, null, "Id");
    Element sp = (Element) sig.getElementsByTagNameNS(XADES, "SignedProperties").item(0);
    if (sp != null) vc.setIdAttributeNS(sp, null, "Id");
    // "XMLDSig" is the JDK's built-in provider, so this check does not rely on the classes under
    // test.
    javax.xml.crypto.dsig.XMLSignatureFactory jdk = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    return jdk.unmarshalXMLSignature(vc).validate(vc);
  }

  private SignedInfo signedInfo(String uri, List<Transform> transforms) throws Exception {
    // A SHA-256 reference with the given transforms and no type or Id. Inclusive C14N and
    // RSA-SHA256 then sign this single reference.
    Reference ref = iaik.newReference(uri, iaik.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
    return iaik.newSignedInfo(iaik.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        iaik.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
  }

  @Test
  void envelopedSignatureIsAcceptedByTheJdkAndBrokenByAChange() throws Exception {
    Document doc = parse("<invoice xmlns=\"urn:test\"><amount>100.00</amount><to>ACME</to></invoice>");
    // The enveloped transform removes the Signature element from the digested data, which lets the
    // signature sit inside the root it signs.
    Transform enveloped = iaik.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
    XMLSignature sig = iaik.newXMLSignature(signedInfo("", Collections.singletonList(enveloped)), null);
    assertTrue(sig instanceof XMLSignatureImpl);
    // The signature becomes the last child of the document element, so URI "" covers the whole
    // invoice.
    sig.sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));

    Document signed = reparse(doc);
    assertTrue(jdkValidates(signed));

    // Changing signed text alters the reference digest, so the JDK must now reject the signature.
    signed.getElementsByTagNameNS("urn:test", "amount").item(0).setTextContent("999.00");
    assertFalse(jdkValidates(signed));
  }

  @Test
  void transformParametersGivenAsNodesOfTheSignedDocumentAreAllWritten() throws Exception {
    Document doc = parse("<invoice xmlns=\"urn:test\"><amount>100.00</amount><note>draft</note></invoice>");
    String filter2 = "http://www.w3.org/2002/06/xmldsig-filter2";
    org.w3c.dom.DocumentFragment params = doc.createDocumentFragment();
    // Two XPath Filter 2 steps: intersect with the whole document, then subtract every note
    // element. Each step becomes an XPath element in one DocumentFragment.
    for (String[] step : new String[][] {{"intersect", "/"}, {"subtract", "//*[local-name()='note']"}}) {
      Element xpath = doc.createElementNS(filter2, "dsig-xpath:XPath");
      // The explicit declaration keeps the dsig-xpath prefix bound once the element is copied into
      // the Transform.
      xpath.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig-xpath", filter2);
      xpath.setAttributeNS(null, "Filter", step[0]);
      xpath.setTextContent(step[1]);
      params.appendChild(xpath);
    }
    Transform enveloped = iaik.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
    // Only the first XPath node is passed in. The assertion below requires its following sibling
    // to be written as well.
    Transform filter = iaik.newTransform(Transform.XPATH2, new DOMStructure(params.getFirstChild()));
    iaik.newXMLSignature(signedInfo("", java.util.Arrays.asList(enveloped, filter)), null)
        .sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));

    // Index 1 is the filter Transform, because the enveloped transform comes first in the list.
    Element written = (Element) reparse(doc).getElementsByTagNameNS(DSIG, "Transform").item(1);
    assertEquals(2, written.getElementsByTagNameNS(filter2, "XPath").getLength(), "both filter steps are written");
  }

  @Test
  void namespacesDistributedForASuppliedResultAreWithdrawnAfterValidation() throws Exception {
    Document doc = parse("<root xmlns:p=\"urn:p\"><p:item>x</p:item></root>");
    Element item = (Element) doc.getDocumentElement().getFirstChild();
    // A NodeSetData whose iterator yields only the item element. It is passed to newReference as
    // the output of already-applied transforms, so validation digests this node set instead of
    // dereferencing "#item".
    javax.xml.crypto.NodeSetData result = () -> Collections.singletonList(item).iterator();
    Reference ref = iaik.newReference("#item", sha256(), Collections.emptyList(), result, Collections.emptyList(), null, null);
    // The p declaration sits on root in the parsed text, so seeing it on item shows that creating
    // the reference copied the in-scope namespace onto the node.
    assertTrue(item.hasAttributeNS("http://www.w3.org/2000/xmlns/", "p"));
    ref.validate(new DOMValidateContext(keys.getPublic(), doc.getDocumentElement()));
    // After validate the copied declaration must be gone again, leaving item as it was parsed.
    assertFalse(item.hasAttributeNS("http://www.w3.org/2000/xmlns/", "p"), "the distributed declaration is withdrawn");
  }

  @Test
  void envelopingSignatureIsAcceptedByTheJdkAndBrokenByAChange() throws Exception {
    Document doc = parse("<root/>");
    Document content = parse("<data xmlns=\"urn:test\">payload</data>");
    // A deep import copies the whole data element into doc so the XMLObject can carry it.
    Node data = doc.importNode(content.getDocumentElement(), true);
    // Id "object" is the target of the "#object" reference. The JDK can resolve it only after
    // jdkValidates registers the Id.
    XMLObject object = iaik.newXMLObject(Collections.singletonList(new DOMStructure(data)), "object", null, null);
    // Null transforms make the reference digest the Object element as it stands.
    XMLSignature sig = iaik.newXMLSignature(signedInfo("#object", null), null, Collections.singletonList(object), null, null);
    // The signature goes into an empty document and becomes its root, so the signed data exists
    // only inside the Object.
    Document target = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    target.setXmlStandalone(true);
    DOMSignContext sc = new DOMSignContext(keys.getPrivate(), target);
    // Elements in the XMLDSig namespace are written with the "ds" prefix.
    sc.setDefaultNamespacePrefix("ds");
    sig.sign(sc);

    Document signed = reparse(target);
    assertTrue(jdkValidates(signed));

    signed.getElementsByTagNameNS("urn:test", "data").item(0).setTextContent("changed");
    assertFalse(jdkValidates(signed));
  }

  private static X509Certificate certificate(KeyPair kp, String name, boolean tsa) throws Exception {
    X500Name dn = new X500Name(name);
    // A nanoTime serial gives certificates made in the same run distinct serial numbers.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(System.nanoTime()),
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic());
    // Only the TSA certificate gets the critical timeStamping usage; the signer's certificate has
    // none.
    if (tsa) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
  }

  /** A time-stamp processor on Bouncy Castle's RFC 3161 generator with a test TSA made here. */
  private static TimeStampProcessor testTsa() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    X509Certificate cert = certificate(kp, "CN=Test TSA", true);
    TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
        kp.getPrivate(), cert), new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
        new ASN1ObjectIdentifier("1.2.3.4.1"));
    tg.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
    // The processor hashes the octet stream it is given with SHA-256 and asks for a token with
    // certReq set, so the token carries the TSA certificate. Any failure surfaces as
    // TimeStampTokenException.
    return data -> {
      try {
        TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
        rg.setCertReq(true);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getOctetStream().readAllBytes());
        byte[] token = tg.generate(rg.generate(TSPAlgorithms.SHA256, digest), BigInteger.ONE, new Date()).getEncoded();
        return new TSPTimeStampTokenImpl(token);
      } catch (Exception e) {
        throw new TimeStampTokenException(e.getMessage());
      }
    };
  }

  @Test
  void xadesPropertiesAreWrittenIntoQualifyingPropertiesAndReadBack() throws Exception {
    // The value is a whole number of seconds, so the read-back comparison holds even if the
    // written time keeps only whole seconds.
    Date signingTime = new Date(1700000000000L);
    X509Certificate cert = certificate(keys, "CN=Signer", false);
    // The SignaturePolicyId stores the SHA-256 digest of these bytes, which is compared after
    // reading back.
    byte[] policy = "the signature policy".getBytes("UTF-8");
    QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
    // An explicit policy: identifier, digest method, the policy data to digest, and one SPURI
    // qualifier.
    SignaturePolicyIdentifier spi = qpf.newSignaturePolicyIdentifier(qpf.newSignaturePolicyId(
        qpf.newObjectIdentifier("urn:oid:1.2.3.4", null, null, null), null, sha256(),
        new OctetStreamData(new ByteArrayInputStream(policy)),
        Collections.singletonList(qpf.newSigPolicyQualifier(Collections.singletonList(qpf.newSPURI("http://example.test/policy"))))));
    // SignedProperties with Id "SignedProperties-1" holds the signing time, a CertID digested with
    // SHA-256, the policy and one DataObjectFormat that points at "#ref-doc". The Target
    // "#Signature-1" must match the Id given to the signature below.
    QualifyingProperties qp = qpf.newQualifyingProperties(qpf.newSignedProperties(
        qpf.newSignedSignatureProperties(new SigningTimeImpl(signingTime),
            qpf.newSigningCertificate(Collections.singletonList(qpf.newCertID(null, cert, sha256()))), spi, null, null, null),
        qpf.newSignedDataObjectProperties(Collections.singletonList(qpf.newDataObjectFormat("invoice", null, "text/xml", null, "#ref-doc")),
            null, null, null, null), "SignedProperties-1"), null, "#Signature-1", null);
    XMLObject object = iaik.newXMLObject(Collections.singletonList(qp), null, null, null);
    // The URI matches the SignedProperties Id, and the type marks the reference as the XAdES
    // signed-properties reference.
    Reference props = iaik.newReference("#SignedProperties-1", sha256(), null, "http://uri.etsi.org/01903#SignedProperties", null);
    // Id "ref-doc" is what the DataObjectFormat's object reference points to.
    Reference doc = iaik.newReference("", sha256(),
        Collections.singletonList(iaik.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, "ref-doc");
    SignedInfo si = iaik.newSignedInfo(iaik.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        iaik.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), java.util.Arrays.asList(doc, props));
    Document d = parse("<invoice xmlns=\"urn:test\"><amount>5</amount></invoice>");
    DOMSignContext sc = new DOMSignContext(keys.getPrivate(), d.getDocumentElement());
    sc.setDefaultNamespacePrefix("ds");
    sc.putNamespacePrefix(XADES, "xades");
    // Signing with the SignedProperties reference in SignedInfo covers the XAdES properties; the
    // object itself is not in a reference.
    iaik.newXMLSignature(si, null, Collections.singletonList(object), "Signature-1", null).sign(sc);

    // a signature time-stamp is added afterwards, as the xades-t signer does
    Document signed = reparse(d);
    XAdESSignature read = read(signed);
    DOMExtensionContext ext = new DOMExtensionContext();
    ext.putNamespacePrefix(XADES, "xades");
    // The processor is stored under its interface's class name, where appendSignatureTimeStamp
    // takes it from to obtain the token.
    ext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", testTsa());
    // A signature time-stamp with Id "TS-1" that canonicalises the covered data with inclusive
    // C14N.
    read.appendSignatureTimeStamp(qpf.newSignatureTimeStamp(null,
        iaik.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), "TS-1", null), ext);

    // Reparsed again so that the unsigned properties added in memory are checked from text.
    signed = reparse(signed);
    // Unsigned properties lie outside SignedInfo, so adding the time-stamp must leave JDK
    // validation passing.
    assertTrue(jdkValidates(signed));
    read = read(signed);
    SignedSignatureProperties ssp = read.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties();
    assertEquals(signingTime, ssp.getSigningTime().getDate());
    CertID certId = (CertID) ssp.getSigningCertificate().getCertIDs().get(0);
    assertEquals(cert.getSerialNumber(), certId.getIssuerSerial().getSerialNumber());
    // The CertID was made with SHA-256, so its digest must equal SHA-256 over the DER certificate.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), certId.getCertDigest().getDigestValue());
    SignaturePolicyIdImpl policyId = ((SignaturePolicyIdentifierImpl) ssp.getSignaturePolicyIdentifier()).getSignaturePolicyId();
    assertFalse(ssp.getSignaturePolicyIdentifier().isImplied());
    assertEquals("urn:oid:1.2.3.4", policyId.getSigPolicyId().getIdentifer().getURI());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(policy), policyId.getSigPolicyHash().getDigestValue());
    assertEquals("http://example.test/policy",
        ((SPURIImpl) ((SigPolicyQualifierImpl) policyId.getSigPolicyQualifiers().get(0)).getContent().get(0)).getURI());
    DataObjectFormat format = (DataObjectFormat) read.getQualifyingProperties().getSignedProperties()
        .getSignedDataObjectProperties().getDataObjectFormats().get(0);
    assertEquals("text/xml", format.getMIMEType());
    assertEquals("#ref-doc", format.getObjectReference().getURI());
    List<?> stamps = read.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getSignatureTimeStamps();
    assertEquals(1, stamps.size());
    // validateContext registers the SignatureTimeStamp Id that this check needs.
    assertTrue(((SignatureTimeStamp) stamps.get(0)).validate(validateContext(signed)), "the time-stamp covers the SignatureValue");

    // a changed signed property breaks the signature
    signed.getElementsByTagNameNS(XADES, "MimeType").item(0).setTextContent("text/plain");
    // MimeType lies inside SignedProperties, which the props reference digests, so the JDK must
    // now reject.
    assertFalse(jdkValidates(signed));
  }

  private static DigestMethod sha256() throws Exception {
    return iaik.newDigestMethod(DigestMethod.SHA256, null);
  }

  private static DOMValidateContext validateContext(Document signed) {
    Element sigElem = (Element) signed.getElementsByTagNameNS(DSIG, "Signature").item(0);
    DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(keys.getPublic()), sigElem);
    // The two Ids are registered only when present; SignatureTimeStamp is absent before the
    // time-stamp is appended.
    for (String name : new String[] {"SignedProperties", "SignatureTimeStamp"}) {
      Element e = (Element) signed.getElementsByTagNameNS(XADES, name).item(0);
      if (e != null) vc.setIdAttributeNS(e, null, "Id");
    }
    return vc;
  }

  private XAdESSignature read(Document signed) throws Exception {
    DOMValidateContext vc = validateContext(signed);
    // The cast holds only if the factory unmarshals a signature carrying QualifyingProperties as
    // an XAdESSignature.
    XAdESSignature read = (XAdESSignature) iaik.unmarshalXMLSignature(vc);
    // Each read is validated by the classes under test as well, so both implementations must
    // accept every checked document.
    assertTrue(read.validate(vc), "the first commit's classes validate it too");
    return read;
  }
}
