package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl;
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
  private static final String XADES = "http://uri.solsavan.org/01903/v1.3.2#";
  private static KeyPair keys;
  private static javax.xml.crypto.dsig.XMLSignatureFactory iaik;

  @BeforeAll
  static void setUp() throws Exception {
    if (Security.getProvider("IAIK_XSECT") == null) Security.addProvider(new XSecProvider());
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    keys = g.generateKeyPair();
    iaik = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    assertTrue(iaik instanceof XMLSignatureFactory, "XSecProvider serves the first commit's factory");
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** Serialises and parses again, so the JDK's validator sees only the XML text. */
  private static Document reparse(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return parse(out.toString("UTF-8"));
  }

  private static boolean jdkValidates(Document doc) throws Exception {
    Element sig = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
    DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(keys.getPublic()), sig);
    Element obj = (Element) sig.getElementsByTagNameNS(DSIG, "Object").item(0);
    if (obj != null && obj.hasAttribute("Id")) vc.setIdAttributeNS(obj, null, "Id");
    Element sp = (Element) sig.getElementsByTagNameNS(XADES, "SignedProperties").item(0);
    if (sp != null) vc.setIdAttributeNS(sp, null, "Id");
    javax.xml.crypto.dsig.XMLSignatureFactory jdk = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    return jdk.unmarshalXMLSignature(vc).validate(vc);
  }

  private SignedInfo signedInfo(String uri, List<Transform> transforms) throws Exception {
    Reference ref = iaik.newReference(uri, iaik.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
    return iaik.newSignedInfo(iaik.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        iaik.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
  }

  @Test
  void envelopedSignatureIsAcceptedByTheJdkAndBrokenByAChange() throws Exception {
    Document doc = parse("<invoice xmlns=\"urn:test\"><amount>100.00</amount><to>ACME</to></invoice>");
    Transform enveloped = iaik.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
    XMLSignature sig = iaik.newXMLSignature(signedInfo("", Collections.singletonList(enveloped)), null);
    assertTrue(sig instanceof XMLSignatureImpl);
    sig.sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));

    Document signed = reparse(doc);
    assertTrue(jdkValidates(signed));

    signed.getElementsByTagNameNS("urn:test", "amount").item(0).setTextContent("999.00");
    assertFalse(jdkValidates(signed));
  }

  @Test
  void envelopingSignatureIsAcceptedByTheJdkAndBrokenByAChange() throws Exception {
    Document doc = parse("<root/>");
    Document content = parse("<data xmlns=\"urn:test\">payload</data>");
    Node data = doc.importNode(content.getDocumentElement(), true);
    XMLObject object = iaik.newXMLObject(Collections.singletonList(new DOMStructure(data)), "object", null, null);
    XMLSignature sig = iaik.newXMLSignature(signedInfo("#object", null), null, Collections.singletonList(object), null, null);
    Document target = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    target.setXmlStandalone(true);
    DOMSignContext sc = new DOMSignContext(keys.getPrivate(), target);
    sc.setDefaultNamespacePrefix("ds");
    sig.sign(sc);

    Document signed = reparse(target);
    assertTrue(jdkValidates(signed));

    signed.getElementsByTagNameNS("urn:test", "data").item(0).setTextContent("changed");
    assertFalse(jdkValidates(signed));
  }

  @Test
  void signingTimeIsWrittenIntoQualifyingPropertiesAndReadBack() throws Exception {
    Date signingTime = new Date(1700000000000L);
    QualifyingPropertiesImpl qp = new QualifyingPropertiesImpl(
        new SignedPropertiesImpl(new SignedSignaturePropertiesImpl(new SigningTimeImpl(signingTime), null, null, null, null, null),
            null, "SignedProperties-1"), null, "#Signature-1", null);
    XMLObject object = iaik.newXMLObject(Collections.singletonList(qp), null, null, null);
    Reference props = iaik.newReference("#SignedProperties-1", iaik.newDigestMethod(DigestMethod.SHA256, null), null,
        "http://uri.etsi.org/01903#SignedProperties", null);
    Reference doc = iaik.newReference("", iaik.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(iaik.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = iaik.newSignedInfo(iaik.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        iaik.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), java.util.Arrays.asList(doc, props));
    Document d = parse("<invoice xmlns=\"urn:test\"><amount>5</amount></invoice>");
    DOMSignContext sc = new DOMSignContext(keys.getPrivate(), d.getDocumentElement());
    sc.setDefaultNamespacePrefix("ds");
    sc.putNamespacePrefix(XADES, "xades");
    iaik.newXMLSignature(si, null, Collections.singletonList(object), "Signature-1", null).sign(sc);

    Document signed = reparse(d);
    assertTrue(jdkValidates(signed));
    assertEquals(1, signed.getElementsByTagNameNS(XADES, "SigningTime").getLength());

    Element sigElem = (Element) signed.getElementsByTagNameNS(DSIG, "Signature").item(0);
    DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(keys.getPublic()), sigElem);
    XAdESSignature read = (XAdESSignature) iaik.unmarshalXMLSignature(vc);
    assertTrue(read.validate(vc), "the first commit's classes validate it too");
    QualifyingProperties readQp = read.getQualifyingProperties();
    assertEquals(signingTime, readQp.getSignedProperties().getSignedSignatureProperties().getSigningTime().getDate());
  }
}
