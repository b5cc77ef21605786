/*
 * Checks an XML signature that sits as the first child of the signed element inside a SOAP body,
 * and returns the signer's certificate. getXMLSignature serializes the body, strips the body's own
 * start and end tags and parses what remains. getXMLSignatureOfElement reparses that element
 * namespace-aware, takes its first child element as the ds:Signature and checks its single
 * Reference. verifySign then checks the signature value with the KeyInfo certificate and checks
 * that certificate against the trust store. Every failure inside verifySign reaches the caller as
 * a CryptoException.
 */
package pl.pelritec.soap.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Manifest;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.pelritec.exception.CryptoException;

/**
 * Key methods to verify XML signatures (request or Envelope)
 *
 */
public class XmlSignatureVerifier {

    static {
        // Initializes the Apache XML Security library once, when the class loads, before any
        // XMLSignature or Reference is built here.
        Init.init();
    }

    /**
     * Lets a Reference be built directly from a ds:Reference element so that its URI can be read;
     * no manifest is passed.
     */
    private static class SignedReference extends Reference {

    	public SignedReference(Element element, String baseURI, Manifest manifest) throws XMLSecurityException {
            super(element, baseURI, manifest);
        }
    }

    /**
     *
     * @param message with request to verify
     * @param trustStoreKeyStore keyStore with trusted certificates
     * @param verifyId whether the ResponseId attribute must match the signed reference
     * @return X509Certificate from KeyInfo of the request signature
     */
    public static X509Certificate verifySign(SOAPMessage message, KeyStore trustStoreKeyStore, boolean verifyId) throws CryptoException {
        X509Certificate tempSubscriberCertificate;
        try {
            XMLSignature signature = getXMLSignature(verifyId, message.getSOAPBody());
            // The signature is the first child of the signed element, so its parent is the element
            // that the reference points at.
            Element signedElement = (Element) signature.getElement().getParentNode();
            if (signedElement.hasAttribute("ResponseId")) {
                // The ID flag set in getXMLSignatureOfElement stayed on the element before
                // normalization, so it must be set again on this copy. With it, a reference such
                // as URI="#r1" resolves to this element when the signature value is checked.
                signedElement.setIdAttribute("ResponseId", true);
            }
            // read signer certificate from request signature
            tempSubscriberCertificate = signature.getKeyInfo().getX509Certificate();
            if (tempSubscriberCertificate == null) {
                throw new CryptoException("Certificate not found in KeyInfo element");

            }
            // Proves only that the signature matches the key in its own KeyInfo; trust in that key
            // comes from the next check.
            if (!signature.checkSignatureValue(tempSubscriberCertificate)) {
                throw new CryptoException("Signature value is not valid");
            }
            if (!isCertificateInTrustStore(tempSubscriberCertificate, trustStoreKeyStore)) {
                throw new CryptoException("Signer certificate is not issued by a certificate from the trust store");
            }
        } catch (Exception ex) {
            // Also wraps the CryptoExceptions thrown above, so they reach the caller as the cause
            // of a new CryptoException.
            throw new CryptoException(ex);
        }
        return tempSubscriberCertificate;
    }

    /**
     * Accepts the certificate if the trust store holds it exactly. Otherwise it is accepted if a
     * store certificate whose subject equals its issuer verifies its signature while it is within
     * its validity period. Only one level is followed: a certificate issued by an intermediate
     * that is not itself in the store is rejected.
     */
    private static boolean isCertificateInTrustStore(X509Certificate cert, KeyStore trustStore) throws KeyStoreException {
        // getCertificateAlias returns the alias of an entry holding an equal certificate, or null
        // when there is none.
        if (trustStore.getCertificateAlias(cert) != null) {
            return true;
        }
        Enumeration<String> aliases = trustStore.aliases();
        while (aliases.hasMoreElements()) {
            Certificate anchor = trustStore.getCertificate(aliases.nextElement());
            if (anchor instanceof X509Certificate
                    && ((X509Certificate) anchor).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    // checkValidity compares against the current time. An expired certificate, one
                    // not yet valid, or a failed verify throws GeneralSecurityException, so every
                    // store entry with the matching subject gets a try.
                    cert.checkValidity();
                    cert.verify(anchor.getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // try next certificate
                }
            }
        }
        return false;
    }

    public static XMLSignature getXMLSignature(boolean verifyId, Node originalNode) throws ParserConfigurationException, XMLSecurityException, SAXException, CryptoException, IOException, TransformerException {
        // Example: a body serialized as <S:Body ...><req
        // ResponseId="r1"><ds:Signature>...</ds:Signature>...</req></S:Body> becomes <req
        // ResponseId="r1">...</req> after the two replaces. That string is parsed as a new
        // document whose root is req, so the body must hold exactly one element for the parse to
        // succeed.
        StringBuffer stringBuffer = new StringBuffer(nodeToString(originalNode));
        // Removes everything up to and including the first '>', which closes the body's start tag.
        StringBuffer replace = stringBuffer.replace(0, stringBuffer.indexOf(">") + 1, "");
        // Removes from the last "</" to the end, which is the body's closing tag.
        StringBuffer replace1 = replace.replace(replace.lastIndexOf("</"), replace.length(), "");
        // This factory is not namespace-aware by default; normalizeNode reparses the result
        // namespace-aware before the signature is read.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(replace1.toString()));
        Document document = documentBuilder.parse(inputSource);
        return getXMLSignatureOfElement(verifyId, document.getDocumentElement());

    }

    public static XMLSignature getXMLSignatureOfElement(boolean verifyId, Element element) throws ParserConfigurationException, XMLSecurityException, SAXException, CryptoException, IOException, TransformerException {
        String idValue = null;
        // With verifyId set, the element must carry a non-blank ResponseId. Its value is kept so
        // that the Reference URI can be compared with it below.
        if (verifyId) {
            Node responseIdNode = element.getAttributes().getNamedItem("ResponseId");
            if (responseIdNode != null) {
                idValue = responseIdNode.getTextContent();
                // Marks the attribute as an XML ID on this element only; the copy made by
                // normalizeNode does not keep the flag.
                element.setIdAttribute("ResponseId", true);
            }
            if (StringUtils.isBlank(idValue)) {
                throw new IllegalArgumentException("Can't verify node without Id attribute in request");
            }
        }
        // The reparsed copy gives elements namespace URIs, which the getElementsByTagNameNS lookup
        // of ds:Reference below depends on.
        Element adoptedDOM = (Element) normalizeNode(element);
        Element signatureNode = null;
        NodeList children = adoptedDOM.getChildNodes();
        Node docPart = null;
        // Takes the first element child, whatever its name, and stops there. If that child is not
        // a ds:Signature, the XMLSignature constructor fails and the same not-found error is
        // raised.
        for (int i = 0; i < children.getLength() && signatureNode == null; i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                signatureNode = (Element) children.item(i);
            }
        }
        if (signatureNode == null) {
            throw new CryptoException("Signature element not found in request");
        }


        XMLSignature signature = null;
        try {
            signature = new XMLSignature(signatureNode, "");
        } catch (Exception sEx) {
            throw new CryptoException("Signature element not found in request");
        }
        NodeList referenceNodes = signature.getSignedInfo().getElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
        // Exactly one Reference is expected; a SignedInfo with more than one is refused here.
        if (referenceNodes.getLength() > 1) {
            throw new CryptoException("Signatures with more than one Reference element are not supported.");
        }
        SignedReference rref = new SignedReference((Element) referenceNodes.item(0), "", null);
        if (verifyId) {
            String uri = rref.getURI();
            // Drops the leading character, expected to be '#'; for URI="#r1" and ResponseId="r1"
            // the values match. A null or empty URI skips the comparison.
            String urivalue = StringUtils.isEmpty(uri) ? "" : uri.substring(1);
            if (!urivalue.equals("") && !urivalue.equals(idValue)) {
                throw new CryptoException("Wrong URI value in signed reference. URI: " + urivalue);
            }
        }
        return signature;
    }

    /**
     * Serializes the node and parses it again into a new namespace-aware
     * document
     *
     * @param node to normalize
     * @return normalized node
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    private static Node normalizeNode(Node node) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        Node adoptedNode = null;
        DOMSource domSource = new DOMSource(node);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(byteArrayOutputStream);
        // Identity transform that writes the node as UTF-8 bytes without indentation.
        Transformer Transformer = TransformerFactory.newInstance().newTransformer();
        Transformer.setOutputProperty(OutputKeys.INDENT, "false");
        Transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        Transformer.transform(domSource, streamResult);
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setValidating(false);
        dbfactory.setIgnoringComments(false);
        // Namespace-aware, non-validating and keeping comments, so the reparsed tree carries
        // namespace URIs while otherwise matching the serialized content.
        dbfactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder = dbfactory.newDocumentBuilder();
        // The parsed document's first child is the root element, because the serialized form holds
        // only the element itself after the declaration.
        adoptedNode = documentBuilder.parse(new ByteArrayInputStream(byteArrayOutputStream.toByteArray())).getFirstChild();
        return adoptedNode;
    }

    /*
     * transform XML node into string value.
     * @param node Node to transform to string value.
     * @return string representing node value.
     */
    private static String nodeToString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, the first '>' in the output is the end of the node's own start
        // tag, which is what getXMLSignature relies on when it strips that tag.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();

    }
}
