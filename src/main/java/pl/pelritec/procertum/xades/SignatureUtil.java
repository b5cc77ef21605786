/*
 * Static helpers for XAdES signatures, built on the IAIK XML security provider and the JSR 105 XML
 * signature API. One group assembles the parts of a signature: SignedInfo, KeyInfo, signed and
 * unsigned qualifying properties, and the refs and values for certificates, CRLs and OCSP
 * responses. Each part gets an Id from buildIdWithChecksum, made from a base name and the caller's
 * randomId. A second group walks a parsed DOM to find Signature and nested CounterSignature
 * elements, unmarshals them into XAdESSignature objects and reads their references, properties and
 * time stamps. The add...TimeStamp methods register every Id attribute in a DOMExtensionContext
 * and pass a PolicyTimeStampProcessor through that context; any failure the processor recorded is
 * rethrown. The verify... methods compare references across parallel signatures, check
 * counter-signature references, and test CRL and OCSP issue times against a policy's caution
 * period.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pl.pelritec.procertum.ProcertumProperties;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampException;
import pl.pelritec.procertum.timestamp.TimeStampService;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64Codec;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.OidRegistrar;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.crl.CrlFormatter;
import pl.pelritec.procertum.util.policy.PolicyConfig;
import pl.pelritec.procertum.util.x500.X500Utils;
import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.xades.impl.dom.properties.SigningTimeUTC;

/**
 * Abstract and never instantiated in the code shown. Every method and nested class is static, and
 * the nested types serve schema resolution, SAX error collection, Id checking and recording a
 * signature's position in the signature tree.
 */
abstract class SignatureUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Returns every counter-signature below signature, at any depth, depth-first and in pre-order;
     * signature itself is not included. If QualifyingProperties, UnsignedProperties,
     * UnsignedSignatureProperties or the counter-signature list is missing at any step, the result
     * is an empty list rather than null, so callers can addAll it without checks. Example: A
     * countersigned by B and D, where B is countersigned by C, gives [B, C, D].
     */
    private static List<XAdESSignature> collectNestedCounterSignatures(XAdESSignature signature) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) {
            return new ArrayList<XAdESSignature>();
        }
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) {
            return new ArrayList<XAdESSignature>();
        }
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) {
            return new ArrayList<XAdESSignature>();
        }
        // getCounterSignatures returns a raw list, and the unchecked cast expects it to hold
        // CounterSignature objects.
        List<CounterSignature> csigList = (List<CounterSignature>) usp.getCounterSignatures();
        if (null == csigList) {
            return new ArrayList<XAdESSignature>();
        }

        List<XAdESSignature> allCSigList = new ArrayList<XAdESSignature>();
        for (CounterSignature csig : csigList) {
            // Each counter-signature wraps a complete signature, and the cast expects it to have
            // been unmarshalled as an XAdESSignature. Recursing right after the add places each
            // signature's own counter-signatures directly behind it.
            XAdESSignature nestedSignature = (XAdESSignature) csig.getSignature();
            allCSigList.add(nestedSignature);
            allCSigList.addAll(collectNestedCounterSignatures(nestedSignature));
        }
        return allCSigList;
    }

    /**
     * Walks the same tree in the same depth-first order as collectNestedCounterSignatures and
     * returns the first counter-signature whose Id equals id, or null. The starting signature's
     * own Id is not compared; findSignatureInList checks that before calling here.
     */
    private static XAdESSignature findNestedCounterSignatureById(XAdESSignature signature, String id) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) {
            return null;
        }
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) {
            return null;
        }
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) {
            return null;
        }
        List<CounterSignature> csigList = (List<CounterSignature>) usp.getCounterSignatures();
        if (null == csigList) {
            return null;
        }
        for (CounterSignature csig : csigList) {
            XAdESSignature nestedSignature = (XAdESSignature) csig.getSignature();
            // equals is called on the nested signature's Id, so every counter-signature visited
            // before a match must carry an Id.
            if (nestedSignature.getId().equals(id)) {
                return nestedSignature;
            }
            XAdESSignature foundSignature = findNestedCounterSignatureById(nestedSignature, id);
            if (null != foundSignature) {
                return foundSignature;
            }
        }
        return null;
    }

    /**
     * Recursively collects ds:Signature elements, matched by namespace and local name, in document
     * order. Descent stops at each match, so signatures nested inside a found signature, such as
     * counter-signatures, are not returned. If element is itself a Signature, the result is just
     * that element.
     */
    private static List<Element> findSignatureElements(Element element) {
        List<Element> signatureList = new ArrayList<Element>();
        if ("http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI()) && "Signature".equals(element.getLocalName())) {
            signatureList.add(element);
        } else {
            NodeList nodeList = element.getChildNodes();
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        signatureList.addAll(findSignatureElements((Element) nodeList.item(i)));
                    }
                }
            }
        }
        return signatureList;
    }

    /**
     * Follows the fixed child path Signature, Object, QualifyingProperties, UnsignedProperties,
     * UnsignedSignatureProperties, CounterSignature and returns the ds:Signature inside each
     * CounterSignature. At each level below Object only the first matching child is used. A
     * non-Signature element, or a break anywhere in the path, gives an empty list.
     */
    private static List<Element> findCounterSignatureElements(Element element) {
        List<Element> counterSignatureList = new ArrayList<Element>();
        LOG.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}", element.getAttribute("Id"));
        if ("http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI()) && "Signature".equals(element.getLocalName())) {
            LOG.debug("Szukanie elementów Object w elemencie Signature id: {}", element.getAttribute("Id"));
            for (Element objectElement : DomUtils.getChildElements(element, "http://www.w3.org/2000/09/xmldsig#", "Object")) {
                LOG.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}", objectElement.getAttribute("Id"));
                List<Element> qualifyingPropertiesList = DomUtils.getChildElements(objectElement, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
                if (qualifyingPropertiesList.size() > 0) {
                    LOG.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties");
                    List<Element> unsignedPropertiesList = DomUtils.getChildElements(qualifyingPropertiesList.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
                    if (unsignedPropertiesList.size() > 0) {
                        LOG.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");
                        List<Element> unsignedSignaturePropertiesList = DomUtils.getChildElements(unsignedPropertiesList.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
                        if (unsignedSignaturePropertiesList.size() > 0) {
                            LOG.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");
                            List<Element> counterSignatureElementList = DomUtils.getChildElements(unsignedSignaturePropertiesList.get(0), "http://uri.etsi.org/01903/v1.3.2#", "CounterSignature");
                            for (Element counterSignatureElement : counterSignatureElementList) {
                                LOG.debug("Pobieranie ze znalezionego elementu CounterSignature id: {} elementu Signature", counterSignatureElement.getAttribute("Id"));
                                // Whatever getChildElement returns for a CounterSignature is added
                                // as is, one entry per CounterSignature in document order.
                                counterSignatureList.add(DomUtils.getChildElement(counterSignatureElement, "http://www.w3.org/2000/09/xmldsig#", "Signature"));
                            }
                        }
                    }
                    // only the first Object holding QualifyingProperties is searched
                    break;
                }
            }
        }
        return counterSignatureList;
    }

    /**
     * Depth-first search for the signature whose Id attribute equals id. Level 0 scans every
     * top-level Signature under element; deeper levels scan only the counter-signatures of the
     * signature passed in, and a hit records the level it was found at. Example: with top-level S1
     * and S2, and the target being a counter-signature of S2, S1 and its counter-signature tree
     * are searched first and miss, then S2 misses and its counter-signatures give the hit at level
     * 1. Returns null when nothing matches.
     */
    private static SignatureNode findSignatureElementById(String id, Element element, int level) {
        List<Element> signatureElementList = null;
        SignatureNode result = null;

        LOG.debug("Szukanie w dokumencie sygnatury id: {}, poziom {}", id, level);
        if (0 == level) {
            signatureElementList = findSignatureElements(element);
        } else {
            signatureElementList = findCounterSignatureElements(element);
        }

        LOG.debug("Znaleziono {} elementów Signature na poziomie {} ", signatureElementList.size(), level);

        for (Element signatureElement : signatureElementList) {
            LOG.debug("Testowanie sygnatury id: {}", signatureElement.getAttribute("Id"));
            if (id.equals(signatureElement.getAttribute("Id"))) {
                LOG.debug("Testowana sygnatura posiada szukaną wartośc id");
                result = new SignatureNode(signatureElement, level);
                break;
            } else {
                LOG.debug("Testowana sygnatura nie posiada szukej wartości id");
                // No match on this signature, so its counter-signatures are searched at the next
                // level before the loop moves to the next sibling.
                result = findSignatureElementById(id, signatureElement, level + 1);
                if (null != result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns top-level signatures only, each tagged level 0, so none of them reports itself as a
     * counter-signature.
     */
    private static List<SignatureNode> wrapSignatureNodes(Element element) {
        List<SignatureNode> nodeList = new ArrayList<SignatureNode>();
        for (Element elem : findSignatureElements(element)) {
            nodeList.add(new SignatureNode(elem, 0));
        }
        return nodeList;
    }

    /**
     * Flattens signatures and their counter-signatures in pre-order, each tagged with its depth.
     * Level 0 is every signature found under element, level 1 is their direct counter-signatures,
     * and so on. Example: S1 with counter-signature C1, which has C2, followed by S2, gives S1/0,
     * C1/1, C2/2, S2/0.
     */
    private static List<SignatureNode> collectSignatureNodes(Element element, int level) {
        List<SignatureNode> signatureNodeList = new ArrayList<SignatureNode>();
        List<Element> signatureElementList = null;

        if (0 == level) {
            signatureElementList = findSignatureElements(element);
        } else {
            signatureElementList = findCounterSignatureElements(element);
        }

        for (Element signatureElement : signatureElementList) {
            signatureNodeList.add(new SignatureNode(signatureElement, level));
            signatureNodeList.addAll(collectSignatureNodes(signatureElement, level + 1));
        }

        return signatureNodeList;
    }

    /**
     * Returns the references in the signature's SignedInfo whose Type attribute is absent or is
     * the enveloped-signature type, in document order. DOM getAttribute reports an absent
     * attribute as an empty string. This selection leaves out SignedProperties and
     * CountersignedSignature references, so parallel signatures are compared on their data
     * references only. A non-Signature element gives an empty list.
     */
    private static List<Element> getEnvelopedReferences(Element element) {
        List<Element> refList = new ArrayList<Element>();

        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            Element signedInfo = DomUtils.getChildElement(element, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
            if (null != signedInfo) {
                for (Element reference : DomUtils.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                    if (("".equals(reference.getAttribute("Type")))
                            || ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getAttribute("Type")))) {
                        refList.add(reference);
                    }
                }
            }
        }

        return refList;
    }

    /**
     * Uses the same selection as getEnvelopedReferences, narrowed to references that carry an
     * XPath 1.0 or XPath Filter 2.0 transform. A reference is added once for each such transform,
     * so one with two matching transforms appears twice; the only caller shown just tests whether
     * the list is empty.
     */
    private static List<Element> getXPathFilteredReferences(Element element) {
        List<Element> refList = new ArrayList<Element>();

        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            Element signedInfo = DomUtils.getChildElement(element, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
            if (null != signedInfo) {
                for (Element reference : DomUtils.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                    if (("".equals(reference.getAttribute("Type")))
                            || ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getAttribute("Type")))) {

                        Element transforms = DomUtils.getChildElement(reference, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                        if (null != transforms) {
                            for (Element transform : DomUtils.getChildElements(transforms, "http://www.w3.org/2000/09/xmldsig#", "Transform")) {
                                String algorithm = transform.getAttribute("Algorithm");
                                if (("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(algorithm)) || ("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm))) {
                                    refList.add(reference);
                                }
                            }
                        }
                    }
                }
            }
        }

        return refList;
    }

    /**
     * Returns every Reference in SignedInfo regardless of Type, in document order. A non-Signature
     * element or a missing SignedInfo gives an empty list.
     */
    private static List<Element> getAllSignedInfoReferences(Element element) {
        List<Element> refList = new ArrayList<Element>();

        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            Element signedInfo = DomUtils.getChildElement(element, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
            if (null != signedInfo) {
                for (Element reference : DomUtils.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                    refList.add(reference);
                }
            }
        }

        return refList;
    }

    /**
     * Returns the first Reference in SignedInfo whose Type attribute equals type exactly, or null.
     * verifyCountersignatureReferences uses it to find a counter-signature's
     * CountersignedSignature and SignedProperties references.
     */
    private static Element findReferenceByType(Element element, String type) {
        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            Element signedInfo = DomUtils.getChildElement(element, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
            if (null != signedInfo) {
                for (Element reference : DomUtils.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                    if (reference.getAttribute("Type").equals(type)) {
                        return reference;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the direct SignatureValue child of a ds:Signature, or null for any other element. A
     * counter-signature's CountersignedSignature reference must point at this element's Id.
     */
    private static Element getSignatureValueElement(Element element) {
        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            return DomUtils.getChildElement(element, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
        }
        return null;
    }

    /**
     * Walks the ds:Object children in order. At the first one that holds QualifyingProperties it
     * returns that element's SignedProperties child, which may be null, and looks at no later
     * Object.
     */
    private static Element getSignedPropertiesElement(Element element) {
        if ("Signature".equals(element.getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) {
            for (Element objectElement : DomUtils.getChildElements(element, "http://www.w3.org/2000/09/xmldsig#", "Object")) {
                Element qualifyingPropertiesElement = DomUtils.getChildElement(objectElement, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
                if (null != qualifyingPropertiesElement) {
                    return DomUtils.getChildElement(qualifyingPropertiesElement, "http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
                }
            }
        }
        return null;
    }

    /**
     * Decides whether two parallel signatures cover the same data by pairing their untyped or
     * enveloped references by position. A pair must have equal Type, equal DigestMethod algorithm
     * and the same number of transforms; each transform pair must have equal Algorithm and
     * pairwise-equal parameter elements. The same references in a different order fail. A missing
     * DigestMethod or DigestValue on either side fails. Transforms with different algorithms still
     * pass when both exclude the signature, and their parameters are then not compared.
     */
    private static boolean compareSignatureReferences(Element sigA, Element sigB) {
        LOG.debug("Weryfikacja zgodności referencji sygnatur: id = {}, id = {}", new Object[]{sigA.getAttribute("Id"), sigB.getAttribute("Id")});

        LOG.debug("Pobieranie listy referencji sygnatur");
        List<Element> refsA = getEnvelopedReferences(sigA);
        List<Element> refsB = getEnvelopedReferences(sigB);
        LOG.debug("Pobrano referencji: {}, {}", new Object[]{refsA.size(), refsB.size()});

        if (refsA.size() != refsB.size()) {
            LOG.debug("Niezgodna ilość referencji");
            return false;
        }

        LOG.debug("Porównywanie kolejnych referencji z pobranych list");
        for (int i = 0; i < refsA.size(); i++) {

            {
                Object[] logParams = new Object[]{
                    "Id: " + refsA.get(i).getAttribute("Id")
                    + " Type: " + refsA.get(i).getAttribute("Type")
                    + " URI: " + refsA.get(i).getAttribute("URI"),
                    "Id: " + refsB.get(i).getAttribute("Id")
                    + " Type: " + refsB.get(i).getAttribute("Type")
                    + " URI: " + refsB.get(i).getAttribute("URI")};
                LOG.debug("Porównywanie referencji: {}, {}", logParams);
            }

            // Type is compared as the raw attribute text, so an absent Type on one side and the
            // enveloped-signature type on the other count as different.
            if (!StringUtils.equals(refsA.get(i).getAttribute("Type"), refsB.get(i).getAttribute("Type"))) {
                LOG.debug("Niezgodne typy referencji");
                return false;
            }

            LOG.debug("Pobieranie elementów DigestMethod referencji");
            Element digestMethodA = DomUtils.getChildElement(refsA.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            Element digestMethodB = DomUtils.getChildElement(refsB.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            if (null == digestMethodA || null == digestMethodB) {
                LOG.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestMethod = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }

            {
                Object[] logParams = new Object[]{
                    "Algorithm: " + digestMethodA.getAttribute("Algorithm"),
                    "Algorithm: " + digestMethodB.getAttribute("Algorithm")};
                LOG.debug("Porównanie elementów DigestMethod: {}, {}", logParams);
            }

            if (!StringUtils.equals(digestMethodA.getAttribute("Algorithm"), digestMethodB.getAttribute("Algorithm"))) {
                LOG.debug("Niezgodne algorytmy skrótu");
                return false;
            }

            LOG.debug("Pobieranie elementów DigestValue referencji");
            Element digestValueA = DomUtils.getChildElement(refsA.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
            Element digestValueB = DomUtils.getChildElement(refsB.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
            if (null == digestValueA || null == digestValueB) {
                LOG.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestValue = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
            {
                Object[] logParams = new Object[]{
                    digestValueA.getTextContent(),
                    digestValueB.getTextContent()};
                LOG.debug("Porównanie elementów DigestValue: {}, {}", logParams);
            }

            // differing digest values are only logged
            if (!StringUtils.equals(digestValueA.getTextContent(), digestValueB.getTextContent())) {
                LOG.debug("Niezgodne wartości skrótu");
            }

            Object[] logParams = null;

            logParams = new Object[]{refsA.get(i).getAttribute("Id")};
            LOG.debug("Pobieranie elementu Transforms referencji: {}", logParams);

            // A reference without a Transforms element is treated as having an empty transform
            // list. It therefore matches only a reference that also has no transforms or has an
            // empty Transforms element.
            Element transformsA = DomUtils.getChildElement(refsA.get(i), "http://www.w3.org/2000/09/xmldsig#", "Transforms");
            List<Element> transformListA = new ArrayList<Element>();
            if (null != transformsA) {
                LOG.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParams);
                transformListA = DomUtils.getChildElements(transformsA, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                LOG.debug("Pobrano {} elementów Transform", new Object[]{transformListA.size()});
            } else {
                LOG.debug("Referencja: {} nie posiada elementu transforms", logParams);
            }

            logParams = new Object[]{refsB.get(i).getAttribute("Id")};
            LOG.debug("Pobieranie elementu Transforms referencji: {}");

            Element transformsB = DomUtils.getChildElement(refsB.get(i), "http://www.w3.org/2000/09/xmldsig#", "Transforms");
            List<Element> transformListB = new ArrayList<Element>();
            if (null != transformsB) {
                LOG.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParams);
                transformListB = DomUtils.getChildElements(transformsB, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                LOG.debug("Pobrano {} elementów Transform", new Object[]{transformListB.size()});
            } else {
                LOG.debug("Referencja: {} nie posiada elementu transforms", logParams);
            }

            LOG.debug("Porównywanie list transformat");
            if (transformListA.size() != transformListB.size()) {
                LOG.debug("Niezgodna ilość elementów list");
                return false;
            }

            // Transforms are paired by position, so their order matters just as the order of
            // references does.
            for (int j = 0; j < transformListA.size(); j++) {

                {
                    Object[] logParams2 = new Object[]{
                        "Algorithm: " + transformListA.get(j).getAttribute("Algorithm"),
                        "Algorithm: " + transformListB.get(j).getAttribute("Algorithm")};
                    LOG.debug("Porównywanie transformat: {}, {}", logParams2);
                }

                if (!StringUtils.equals(transformListA.get(j).getAttribute("Algorithm"),
                        transformListB.get(j).getAttribute("Algorithm"))) {
                    LOG.debug("Niezgodne algorytmy transformat");
                    // two different transforms that both exclude the signature count as equivalent
                    if ((isEnvelopedTransform(transformListA.get(j))) && (isEnvelopedTransform(transformListB.get(j)))) {
                        LOG.debug("Niezgodne algorytmy transformat, ale obie traktujemy jako enveloped");
                        // continue skips the parameter comparison for this pair. An
                        // enveloped-signature transform has no parameter children, while its XPath
                        // equivalent has one, so comparing their parameters would report a
                        // mismatch.
                        continue;
                    }
                    return false;
                }

                // Every child element of a Transform counts as a parameter, such as an XPath
                // element. Parameters are compared by count first and then element by element in
                // order.
                List<Element> paramListA = DomUtils.getChildElements(transformListA.get(j));
                List<Element> paramListB = DomUtils.getChildElements(transformListB.get(j));
                LOG.debug("Pobrano listy parametrów transformat o liczebności: {} elementów i {} elementów", new Object[]{paramListA.size(), paramListB.size()});

                LOG.debug("Porównywanie list parametrów transformat");
                if (paramListA.size() != paramListB.size()) {
                    LOG.debug("Niezgodna ilość elementów list");
                    return false;
                }

                for (int k = 0; k < paramListA.size(); k++) {

                    {
                        Object[] logParams2 = new Object[]{
                            paramListA.get(k).getNamespaceURI() + ":" + paramListA.get(k).getNodeName(),
                            paramListB.get(k).getNamespaceURI() + ":" + paramListB.get(k).getNodeName()};
                        LOG.debug("Porównywanie parametrów transformat: {}, {}", logParams2);
                    }

                    if (!DomUtils.compareElements(paramListA.get(k), paramListB.get(k))) {
                        LOG.debug("Niezgodność parametrów transformat");
                        return false;
                    }
                }
            }
        }

        LOG.debug("Listy referencji są zgodne");
        return true;
    }

    /**
     * True for the enveloped-signature transform. Also true for an XPath 1.0 transform with
     * exactly one child element whose text is exactly the expression that excludes
     * ancestor-or-self ds:Signature nodes. The text match is literal, so another prefix, extra
     * whitespace or an equivalent rewritten expression returns false.
     */
    private static boolean isEnvelopedTransform(Element transform) {
        String algorithm = transform.getAttribute("Algorithm");
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(algorithm)) {
            return true;
        }
        if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(algorithm)) {
            List<Element> params = DomUtils.getChildElements(transform);
            if ((params.size() == 1) && ("not(ancestor-or-self::ds:Signature)".equals(DOMUtils.getAllTextFromChildren(params.get(0))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins baseId and randomId with no separator, then appends an underscore and a two-hex-digit
     * checksum: the XOR of the bytes of the joined string. Example: joined text 'AB' gives 0x41
     * XOR 0x42 = 0x03, so the suffix is that byte in hex. When randomId is an underscore followed
     * by a lowercase UUID, the result has the shape that isValidSignatureId accepts.
     */
    public static String buildIdWithChecksum(String baseId, String randomId) {
        String id = baseId + randomId;
        String checksum = SignatureIdUtil.computeChecksum(id);
        return id + "_" + checksum;
    }

    /**
     * Delegates to SignatureIdUtil.isWellFormedId, which throws IllegalArgumentException on null
     * and otherwise checks both the shape of the Id and its checksum.
     */
    public static boolean isValidSignatureId(String id) {
        return SignatureIdUtil.isWellFormedId(id);
    }

    /**
     * Rebuilds a Transform with the same algorithm through a new DOM XMLSignatureFactory on a
     * fresh IAIK provider. For XPath Filter 2.0 with a non-null prefixMap, each XPath keeps its
     * expression and filter type but takes prefixMap as its namespace map. This lets the copy be
     * placed where prefixes are bound differently. Any other algorithm, or a null prefixMap,
     * reuses the original parameter spec object.
     */
    public static Transform copyTransform(Transform transform, Map prefixMap)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        LOG.debug("Kopiowanie elementu podpisu: Transform");

        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String algorithm = transform.getAlgorithm();
        // Transform.getParameterSpec returns AlgorithmParameterSpec, and the cast expects a
        // TransformParameterSpec or null. newTransform then rejects parameters that do not fit the
        // algorithm with InvalidAlgorithmParameterException.
        TransformParameterSpec paramSpec = (TransformParameterSpec) transform.getParameterSpec();

        if (("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm)) && (null != prefixMap)) {
            List<XPathType> xpathList = ((XPathFilter2ParameterSpec) paramSpec).getXPathList();
            List<XPathType> xpathListCopy = new ArrayList<XPathType>(xpathList.size());
            for (XPathType xpath : xpathList) {
                // The expression and filter type are kept; only the namespace map is replaced.
                xpathListCopy.add(new XPathType(xpath.getExpression(), xpath.getFilter(), prefixMap));
            }
            paramSpec = new XPathFilter2ParameterSpec(xpathListCopy);
        }

        return xmlSignatureFactory.newTransform(algorithm, paramSpec);
    }

    /**
     * Builds SignedInfo from the configured canonicalization and signature algorithm plus the
     * caller's references. In XAdES format, the default for xmlSignatureFormat, a reference to
     * SignedProperties is added, so the caller's list is changed and must be modifiable. That
     * reference's URI is built from the same randomId that createSignedProperties uses for the
     * element's Id, which keeps the two matched. policyInfo is not read.
     */
    public static SignedInfo createSignedInfo(
            SigningProperties signingProperties,
            boolean includeSignedPropertiesRef,
            PolicyConfig policyInfo,
            String randomId,
            List<javax.xml.crypto.dsig.Reference> additionalReferenceList) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        LOG.debug("Tworzenie elementu podpisu: SignedInfo");

        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

        // The canonicalization URI comes from signing properties and defaults to inclusive C14N
        // without comments. An algorithm the provider does not support makes the factory throw
        // NoSuchAlgorithmException.
        CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
                signingProperties.getProperty(
                "pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod",
                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
                (C14NMethodParameterSpec) null);
        SignatureMethod signatureMethod = xmlSignatureFactory.newSignatureMethod(
                getSignatureAlgorithmUri(signingProperties), null);

        List<javax.xml.crypto.dsig.Reference> referenceList = new ArrayList<javax.xml.crypto.dsig.Reference>();

        if (signingProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES").equals("XAdES")) {
            // getSignatureAlgorithmUri takes a ProcertumProperties and is handed signingProperties
            // directly above, so SigningProperties is a ProcertumProperties and this cast cannot
            // fail.
            String digestAlgorithm = getDigestAlgorithmUri((ProcertumProperties) signingProperties);
            // the SignedProperties reference is appended to the caller's list
            additionalReferenceList.add(xmlSignatureFactory.newReference(
                    "#" + buildIdWithChecksum("SignedProperties", randomId),
                    xmlSignatureFactory.newDigestMethod(digestAlgorithm, null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    buildIdWithChecksum("SignedProperties-Reference", randomId)));
        }

        // In XAdES mode the list has already been used by the branch above, so a null list is only
        // accepted when the format is not XAdES.
        if (additionalReferenceList != null) {
            referenceList.addAll(additionalReferenceList);
        }

        // References appear in SignedInfo in list order: the caller's references first, then the
        // SignedProperties reference last.
        SignedInfo signedInfo = xmlSignatureFactory.newSignedInfo(
                canonicalizationMethod,
                signatureMethod,
                referenceList,
                buildIdWithChecksum("SignedInfo", randomId));

        return signedInfo;
    }

    /**
     * Builds a KeyInfo with one X509Data whose content depends on keyInfoContent. ISSUERSERIAL
     * gives the signer's issuer name and serial number; CERTIFICATIONPATH gives every certificate
     * of the path in path order; any other value gives only the signer certificate. A KeyName
     * follows X509Data only when the keyName property is non-empty. keyInfoContent must not be
     * null, and policyInfo is not read.
     */
    public static KeyInfo createKeyInfo(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            String randomId,
            CertificationPath certPath,
            String keyInfoContent) {
        LOG.debug("Tworzenie elementu podpisu: KeyInfo");

        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM", new XSecProvider());

        List contentList = new ArrayList();

        List x509Content = new ArrayList();
        X509Certificate cert = certPath.getTargetCertificate();
        // The comparison is exact and case-sensitive, so 'issuerserial' falls through to the
        // single-certificate branch.
        if (keyInfoContent.equals("ISSUERSERIAL")) {
            x509Content.add(keyInfoFactory.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        } else if (keyInfoContent.equals("CERTIFICATIONPATH")) {
            for (X509Certificate certCrt : certPath.getPath()) {
                x509Content.add(certCrt);
            }
        } else {
            x509Content.add(cert);
        }
        contentList.add(keyInfoFactory.newX509Data(x509Content));

        String keyName = signingProperties.getProperty("pl.pelritec.procertum.unixades.keyName", "");
        if (!keyName.equals("")) {
            contentList.add(keyInfoFactory.newKeyName(keyName));
        }

        // The KeyInfo Id uses the same randomId as every other part of one signature, which keeps
        // the Ids of one signature related.
        return keyInfoFactory.newKeyInfo(contentList, buildIdWithChecksum("KeyInfo", randomId));
    }

    /**
     * Returns null unless the policy requires the signing-certificate signed property. Otherwise
     * it returns a SigningCertificate with one CertID for signingCert, digested with the
     * configured digest algorithm. The CertID carries the optional URI from the
     * signingCertificate.uri property, which is null when the property is unset.
     */
    public static SigningCertificate createSigningCertificate(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            X509Certificate signingCert) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CodedException {
        SigningCertificate signingCertificate = null;
        if (policyInfo.isSignedPropertyRequired(OidRegistry.signingCertificate)) {
            LOG.debug("Tworzenie elementu podpisu: SigningCertificate");

            XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

            DigestMethod digestMethod = xmlSignatureFactory.newDigestMethod(getDigestAlgorithmUri((ProcertumProperties) signingProperties), null);

            String crtURI = signingProperties.getProperty("pl.pelritec.xades.signingCertificate.uri", null);
            List certIDList = new ArrayList();
            certIDList.add(qualPropertiesFactory.newCertID(crtURI, signingCert, digestMethod));

            signingCertificate = qualPropertiesFactory.newSigningCertificate(certIDList);
        }
        return signingCertificate;
    }

    /**
     * Returns null unless the policy requires the policy-identifier signed property. Otherwise it
     * builds an explicit SignaturePolicyId from the policy identifier, the configured digest
     * method, the policy document bytes from policyInfo.getContent(), and one qualifier holding
     * the policy URL as an SPURI. randomId is not read.
     */
    public static SignaturePolicyIdentifier createSignaturePolicyIdentifier(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            String randomId) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CodedException {
        SignaturePolicyIdentifier signaturePolicyIdentifier = null;
        if (policyInfo.isSignedPropertyRequired(OidRegistry.policyId)) {
            LOG.debug("Tworzenie elementu podpisu: SignaturePolicyIdentifier");

            XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

            // The policy document bytes are passed together with the digest method, so the policy
            // hash is computed over them.
            OctetStreamData data = new OctetStreamData(new ByteArrayInputStream(policyInfo.getContent()));
            ObjectIdentifier identifier = qualPropertiesFactory.newObjectIdentifier(policyInfo.getPolicyId(), null, null, null);
            List sigPolicyQualifier = new ArrayList();
            // Collections.nCopies(1, x) is simply a one-element list here: one qualifier
            // containing one SPURI.
            sigPolicyQualifier.add(qualPropertiesFactory.newSigPolicyQualifier(Collections.nCopies(1, qualPropertiesFactory.newSPURI(policyInfo.getPolicyURL()))));

            signaturePolicyIdentifier = qualPropertiesFactory.newSignaturePolicyIdentifier(
                    qualPropertiesFactory.newSignaturePolicyId(
                    identifier,
                    null,
                    xmlSignatureFactory.newDigestMethod(getDigestAlgorithmUri((ProcertumProperties) signingProperties), null),
                    data,
                    sigPolicyQualifier));
        }
        return signaturePolicyIdentifier;
    }

    /**
     * Returns null when the policy does not require the signer-location property and the
     * signatureProductionPlace property is not true. BooleanUtils.toBoolean accepts true, yes or
     * on, ignoring case, and treats anything else as false. Otherwise the four address parts are
     * passed as given, nulls included.
     */
    public static SignatureProductionPlace createSignatureProductionPlace(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            String city,
            String stateOrProvince,
            String postalCode,
            String countryName) throws CodedException {

        boolean productionPlace = BooleanUtils.toBoolean(signingProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false")) == true;

        // Either the policy requirement or the property alone is enough to build the element.
        if (!(policyInfo.isSignedPropertyRequired(OidRegistry.id_aa_ets_signerLocation))
                && !productionPlace == true) {
            return null;
        }
        LOG.debug("Tworzenie elementu podpisu: SignatureProductionPlace");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        SignatureProductionPlace signatureProductionPlace = qualPropertiesFactory.newSignatureProductionPlace(city, stateOrProvince, postalCode, countryName);

        return signatureProductionPlace;
    }

    /**
     * Builds a SignerRole from up to two sources. A claimed role is added when the policy requires
     * the signer-attributes property, and a certified role when the attribute.certificate property
     * is non-blank; with neither, the result is null. The role text is first parsed as XML so an
     * XML role is embedded as an element. The attribute certificate is Base64-decoded and stored
     * with the DER encoding URI; any failure there becomes a CodedException with
     * EXTERNAL_EXCEPTION.
     */
    public static SignerRole createSignerRole(
            PolicyConfig policyInfo,
            SigningProperties signingProperties,
            String randomId) throws ParserConfigurationException, CodedException {

        String counterSignature = signingProperties.getProperty("pl.pelritec.procertum.sign.role", "");
        String attributeCertificate = signingProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", "");

        boolean counterSignatureRoleTimeStampRequired = policyInfo.isSignedPropertyRequired(OidRegistry.id_aa_ets_signerAttr);
        // A non-blank attribute certificate alone produces a CertifiedRole, even when the policy
        // does not ask for signer attributes.
        boolean attributeCertificateRequired = StringUtils.isNotBlank(attributeCertificate);

        if (!(counterSignatureRoleTimeStampRequired) && !(attributeCertificateRequired)) {
            return null;
        }

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List claimedRoleList = null;
        if (counterSignatureRoleTimeStampRequired) {
            LOG.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}", counterSignature);
            DOMStructure argment = null;
            try {
                // getBytes() uses the platform default charset, so how non-ASCII role text is
                // parsed depends on that charset.
                Document document = DOMUtils.parse(new ByteArrayInputStream(counterSignature.getBytes()));
                argment = new DOMStructure(document.getDocumentElement());
            } catch (Exception e) {
                // the role is not XML, so it is stored as plain text
                LOG.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML", counterSignature, e);
                Document resultDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Text counterSignatureRole = resultDoc.createTextNode(counterSignature);
                argment = new DOMStructure(counterSignatureRole);
            }
            // The list holds exactly one ClaimedRole, which holds exactly one structure: the
            // parsed element or the text node.
            claimedRoleList = Collections.singletonList((qualPropertiesFactory.newClaimedRole(Collections.nCopies(1, argment))));
        }

        List certifiedRoleList = null;
        if (attributeCertificateRequired) {
            try {
                certifiedRoleList = Collections.singletonList(qualPropertiesFactory.newCertifiedRole(
                        Base64Codec.decode(attributeCertificate),
                        buildIdWithChecksum("CertifiedRole", randomId),
                        "http://uri.etsi.org/01903/v1.2.2#DER"));
            } catch (Exception e) {
                LOG.debug("Błąd parsowania certyfikatu atrybutów: {}", attributeCertificate, e);
                throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
        }

        return qualPropertiesFactory.newSignerRole(claimedRoleList, certifiedRoleList);
    }

    /**
     * Assembles the signed signature properties. Signing time is added only when the policy
     * requires it. The time comes from a static no-argument getTime() on the class named by the
     * signingTimeProviderClass setting in ConfigManager, with DefaultSigningTimeProvider as the
     * default; it is called reflectively and wrapped as SigningTimeUTC. The signing certificate,
     * production place and signer role each come from their own create method and may be null when
     * that method decides the part is not needed.
     */
    public static SignedSignatureProperties createSignedSignatureProperties(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            String randomId,
            X509Certificate signingCert) throws NoSuchAlgorithmException, ParserConfigurationException, InvalidAlgorithmParameterException, CodedException {
        LOG.debug("Tworzenie elementu podpisu: SignedSignatureProperties");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        SigningTimeUTC signingTime = null;
        if (policyInfo.isSignedPropertyRequired(OidRegistry.signingTime)) {
            LOG.debug("Tworzenie elementu podpisu: SigningTime");

            String signingTimeProviderClassName = ConfigManager.getInstance().getProperty("pl.pelritec.procertum.xades.signingTimeProviderClass", "pl.pelritec.procertum.util.DefaultSigningTimeProvider");
            Date signingDateTime = null;
            try {
                LOG.debug("Używamy klasy: " + signingTimeProviderClassName + " udostępniającej bieżący czas");
                // the configured provider class exposes a static getTime()
                Method signingTimeProviderMethod = Class.forName(signingTimeProviderClassName).getMethod("getTime");
                if (null == signingTimeProviderMethod) {
                    throw new UniXAdESException(
                            ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                            signingTimeProviderClassName);
                }

                // invoke(null) requires getTime to be static. Its result is cast to Date, and a
                // null result is rejected just below.
                signingDateTime = (Date) signingTimeProviderMethod.invoke(null);
                if (null == signingDateTime) {
                    throw new UniXAdESException(
                            ErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS,
                            signingTimeProviderClassName);
                }
            } catch (ClassNotFoundException ex) {
                throw new UniXAdESException(
                        ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH,
                        signingTimeProviderClassName);
            } catch (SecurityException ex) {
                throw new UniXAdESException(
                        ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                        signingTimeProviderClassName);
            } catch (NoSuchMethodException ex) {
                throw new UniXAdESException(
                        ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                        signingTimeProviderClassName);
            } catch (IllegalArgumentException ex) {
                throw new UniXAdESException(
                        ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                        signingTimeProviderClassName);
            } catch (IllegalAccessException ex) {
                throw new UniXAdESException(
                        ErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                        signingTimeProviderClassName);
            } catch (InvocationTargetException ex) {
                // An exception thrown inside getTime itself arrives wrapped in
                // InvocationTargetException, so its cause is the one reported.
                throw new CodedException(ex.getCause(), ErrorCode.EXTERNAL_EXCEPTION);
            }

            signingTime = new SigningTimeUTC(signingDateTime);
        }
        // The signing certificate, production place and signer role are created here, in that
        // order, and each may contribute null for an absent part. The four production-place values
        // are read straight from signing properties and may be null.
        SignedSignatureProperties signedSignatureProperties = qualPropertiesFactory.newSignedSignatureProperties(
                signingTime,
                createSigningCertificate(signingProperties, policyInfo, signingCert),
                null,
                createSignatureProductionPlace(
                signingProperties,
                policyInfo,
                signingProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
                signingProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
                signingProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"),
                signingProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName")),
                createSignerRole(policyInfo, signingProperties, randomId),
                buildIdWithChecksum("SignedSignatureProperties", randomId));
        return signedSignatureProperties;
    }

    /**
     * Thin wrapper over QualifyingPropertiesFactory.newDataObjectFormat using a fresh factory. The
     * arguments are passed in the order uri, objectIdentifier, mimeType, a null fourth value,
     * encoding.
     */
    public static DataObjectFormat createDataObjectFormat(String uri, String mimeType,
            String encoding, ObjectIdentifier objectIdentifier) {
        LOG.debug("Tworzenie elementu podpisu: DataObjectFormat");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        DataObjectFormat dataObjectFormat = qualPropertiesFactory.newDataObjectFormat(uri, objectIdentifier, mimeType, (String) null, encoding);

        return dataObjectFormat;
    }

    /**
     * Copies a DataObjectFormat into a new signature and redirects its ObjectReference through
     * refMap, which maps old reference Ids without '#' to new ones. Example: ObjectReference
     * '#Ref-1' with refMap {Ref-1 to Ref-9} becomes '#Ref-9', and an Id missing from refMap
     * becomes an empty ObjectReference. The ObjectIdentifier, if present, is rebuilt field by
     * field; description, MIME type and encoding are reused.
     */
    public static DataObjectFormat copyDataObjectFormat(DataObjectFormat ref, Map<String, String> refMap) {
        LOG.debug("Kopiowanie elementu podpisu: DataObjectFormat");

        QualifyingPropertiesFactory qulPropertiesFactory = createFactory();

        ObjectIdentifier oid = ref.getObjectIdentifier();
        ObjectIdentifier noid = null;
        if (oid != null) {
            noid = qulPropertiesFactory.newObjectIdentifier(
                    oid.getIdentifer().getURI(),
                    oid.getQualifier(),
                    oid.getDescription(),
                    oid.getDocumentationReferences());
        }

        // getObjectReference must not be null. One leading '#' is dropped from its URI so the key
        // matches the form used in refMap.
        String nuri = ref.getObjectReference().getURI();
        if (nuri.startsWith("#")) {
            nuri = nuri.substring(1);
        }

        String nRef = refMap.get(nuri);
        String objectReferenceUri = nRef == null ? "" : "#" + nRef;
        return qulPropertiesFactory.newDataObjectFormat(
                ref.getDescription(),
                noid,
                ref.getMIMEType(),
                ref.getEncoding(),
                objectReferenceUri);
    }

    /**
     * Wraps the caller's DataObjectFormat list and the commitment types parsed from signing
     * properties under a checksummed Id. The two remaining factory arguments are null.
     */
    public static SignedDataObjectProperties createSignedDataObjectProperties(
            SigningProperties signingProperties,
            List<DataObjectFormat> dataObjectFormatList,
            String randomId) {
        LOG.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List commitmentTypeIndicationList = null;

        commitmentTypeIndicationList = createCommitmentTypeIndications(signingProperties);

        SignedDataObjectProperties signedDataObjectProperties = qualPropertiesFactory.newSignedDataObjectProperties(
                dataObjectFormatList,
                commitmentTypeIndicationList,
                null,
                null,
                buildIdWithChecksum("SignedDataObjectProperties", randomId));
        return signedDataObjectProperties;
    }

    /**
     * Reads the commitmentTypeIndication property and adds one CommitmentTypeIndication per
     * recognized PROOF_OF_* token, each with its commitment URI and the other two arguments null.
     * Output order is fixed as approval, creation, delivery, origin, receipt, sender, whatever the
     * input order. A repeated token adds one entry; unknown or lowercase tokens are ignored.
     * Example: 'PROOF_OF_ORIGIN, PROOF_OF_APPROVAL' gives approval, then origin. A blank or
     * missing property gives an empty list, never null.
     */
    private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SigningProperties signingProperties) {
        List commitmentTypeIndicationList = new ArrayList();
        String commitmentType = signingProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        if (StringUtils.isNotBlank(commitmentType)) {
            // StringUtils.split treats both space and comma as separators and drops empty tokens,
            // so 'A,,B' and 'A , B' both give [A, B].
            String[] commitmentTypeArray = StringUtils.split(commitmentType, " ,");
            QualifyingPropertiesFactory qualPropertiesFactory = createFactory();
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_APPROVAL")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", null, null, null),
                        null,
                        null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_CREATION")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfCreation", null, null, null),
                        null,
                        null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_DELIVERY")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery", null, null, null),
                        null,
                        null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_ORIGIN")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin", null, null, null),
                        null,
                        null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_RECEIPT")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt", null, null, null),
                        null,
                        null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_SENDER")) {
                commitmentTypeIndicationList.add(qualPropertiesFactory.newCommitmentTypeIndication(
                        qualPropertiesFactory.newObjectIdentifier(
                        "http://uri.etsi.org/01903/v1.2.2#ProofOfSender", null, null, null),
                        null,
                        null));
            }
        }
        return commitmentTypeIndicationList;
    }

    /**
     * Builds SignedSignatureProperties first, which may call the signing-time provider and parse
     * the role, then SignedDataObjectProperties. Both are wrapped under the Id buildIdWithChecksum
     * gives for 'SignedProperties' and randomId, the Id that createSignedInfo's reference points
     * at.
     */
    public static SignedProperties createSignedProperties(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            List<DataObjectFormat> dataObjectFormatList,
            String randomId,
            X509Certificate signingCert) throws NoSuchAlgorithmException, ParserConfigurationException, InvalidAlgorithmParameterException, CodedException {
        LOG.debug("Tworzenie elementu podpisu: SignedProperties");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        SignedSignatureProperties signedSignatureProperties = createSignedSignatureProperties(signingProperties, policyInfo, randomId, signingCert);
        SignedDataObjectProperties signedDataObjectProperties = null;

        signedDataObjectProperties = createSignedDataObjectProperties(signingProperties, dataObjectFormatList, randomId);

        SignedProperties signedProperties = qualPropertiesFactory.newSignedProperties(
                signedSignatureProperties,
                signedDataObjectProperties,
                buildIdWithChecksum("SignedProperties", randomId));
        return signedProperties;
    }

    /**
     * Returns a one-element list holding a SignatureTimeStamp template with inclusive C14N without
     * comments. No token is requested here, and policyInfo is not read.
     */
    public static List<SignatureTimeStamp> createSignatureTimeStamps(PolicyConfig policyInfo, String randomId)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        LOG.debug("Tworzenie elementu podpisu: SignatureTimeStamps");

        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List<SignatureTimeStamp> signatureTimeStamps = new ArrayList<SignatureTimeStamp>();

        signatureTimeStamps.add(qualPropertiesFactory.newSignatureTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null),
                buildIdWithChecksum("SignatureTimeStamp", randomId),
                null));
        return signatureTimeStamps.size() == 0 ? null : signatureTimeStamps;
    }

    /**
     * Builds a CertID for every certificate in the path after the first, each digested with the
     * configured algorithm. When storeCertificationPathExternally is true, each certificate is
     * also written as a PEM file into downloadedCertificationPathDir, which defaults to the
     * current directory. Its CertID then carries the URL-encoded file name as URI; otherwise the
     * URI is null. A one-certificate path gives an empty refs list, and an empty path cannot be
     * sliced from index 1, so subList throws.
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(ProcertumProperties signingProperties, CertificationPath certPath, String randomId)
            throws NoSuchAlgorithmException, CertificateEncodingException, InvalidAlgorithmParameterException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        String digestAlgorithm = getDigestAlgorithmUri(signingProperties);

        boolean storeCertificateExternally = BooleanUtils.toBoolean(signingProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String pathDirectory = signingProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List certIDList = new ArrayList();
        List<X509Certificate> certList = certPath.getPath();
        // the first certificate of the path is the signer's own
        for (X509Certificate cert : certList.subList(1, certList.size())) {
            if (false == storeCertificateExternally) {
                certIDList.add(qualPropertiesFactory.newCertID(null, cert, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null)));
                LOG.debug("CertificateRef zapisano wewnętrznie");
            } else {
                String uri = storeCertificateFile(pathDirectory, cert);
                certIDList.add(qualPropertiesFactory.newCertID(uri, cert, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null)));
                LOG.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + pathDirectory);
            }
        }

        return qualPropertiesFactory.newCompleteCertificateRefs(
                certIDList,
                buildIdWithChecksum("CompleteCertificateRefs", randomId));
    }

    /**
     * Variant for an unordered collection. The signer is excluded by comparing DER encodings
     * rather than by position, so it may appear anywhere, and every other certificate is
     * referenced in iteration order. Each referenced certificate must first pass
     * CriticalExtensionChecker, whose exception propagates unchanged. External storage follows the
     * same settings as createCompleteCertificateRefs.
     */
    public static CompleteCertificateRefs createCompleteCertificateRefsFromCollection(ProcertumProperties procertumProperties, Collection<X509Certificate> certificationPathCollection, X509Certificate signingCert, String randomId)
            throws NoSuchAlgorithmException, CertificateEncodingException, InvalidAlgorithmParameterException, CodedException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        boolean storeCertificateExternally = BooleanUtils.toBoolean(procertumProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String pathDirectory = procertumProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List certIDList = new ArrayList();
        String digestAlgorithm = getDigestAlgorithmUri(procertumProperties);
        for (X509Certificate cert : certificationPathCollection) {
            if (!(Arrays.equals(cert.getEncoded(), signingCert.getEncoded()))) {
                CriticalExtensionChecker.checkUnsupportedCriticalExceptions(cert);
                if (false == storeCertificateExternally) {
                    certIDList.add(qualPropertiesFactory.newCertID(null, cert, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null)));
                    LOG.debug("CertificateRef zapisano wewnętrznie");
                } else {
                    String uri = storeCertificateFile(pathDirectory, cert);
                    certIDList.add(qualPropertiesFactory.newCertID(uri, cert, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null)));
                    LOG.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + pathDirectory);
                }
            }
        }

        return qualPropertiesFactory.newCompleteCertificateRefs(
                certIDList,
                buildIdWithChecksum("CompleteCertificateRefs", randomId));
    }

    /**
     * Builds one CRLRef per CRL and one OCSPRef per DER OCSP response, all digested with the
     * configured algorithm. CRLs and OCSP responses have separate external-storage switches and
     * directories; when a switch is on, each item is written first and its ref carries the
     * URL-encoded file name. Neither list may be null, and empty lists give empty ref lists.
     */
    public static CompleteRevocationRefs createCompleteRevocationRefs(ProcertumProperties procertumProperties, List<X509CRL> crlList, List<byte[]> ocspResponseList, String randomId)
            throws NoSuchAlgorithmException, CRLException, InvalidAlgorithmParameterException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        boolean storeCSRExternally = BooleanUtils.toBoolean(procertumProperties.getProperty("pl.pelritec.procertum.xades.storeCRLResponseExternally", "false"));
        String siteOfDownloadedCRLResponses = procertumProperties.getProperty("pl.pelritec.procertum.util.downloadedCRLDir", ".");

        List crlRefList = new ArrayList();
        String digestAlgorithm = getDigestAlgorithmUri(procertumProperties);

        for (X509CRL crl : crlList) {
            CRLRef crlRef = null;
            if (false == storeCSRExternally) {
                LOG.debug("CRL RevocationRefs zapisano wewnętrznie");
                crlRef = qualPropertiesFactory.newCRLRef(crl, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null), null);
            } else {
                String uri = storeCrlFile(siteOfDownloadedCRLResponses, crl);
                crlRef = qualPropertiesFactory.newCRLRef(crl, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null), uri);
                LOG.debug("CRL RevocationRefs zapisano zewnętrznie: " + uri + " w " + siteOfDownloadedCRLResponses);
            }
            crlRefList.add(crlRef);
        }

        boolean storeOCSPExternaly = BooleanUtils.toBoolean(procertumProperties.getProperty("pl.pelritec.procertum.xades.storeOCSPResponseExternally", "false"));
        String siteOFOcspResponses = procertumProperties.getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", ".");

        List ocspRefList = new ArrayList();
        for (byte[] ocsp : ocspResponseList) {
            if (false == storeOCSPExternaly) {
                LOG.debug("OCSP RevocationRefs zapisano wewnętrznie");
                // Internally stored OCSP refs get an identifier parsed from the response
                // (responder and producedAt) plus the response bytes. A malformed response throws
                // IllegalArgumentException and aborts the whole build.
                OCSPIdentifier ocspIdentifier = createOcspIdentifier(ocsp);
                ocspRefList.add(qualPropertiesFactory.newOCSPRef(ocspIdentifier, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null), new ByteArrayInputStream(ocsp)));
            } else {
                String uri = storeOcspResponseFile(siteOFOcspResponses, ocsp);
                // Externally stored OCSP refs pass the raw bytes and the file URI;
                // storeOcspResponseFile has already parsed the bytes once.
                ocspRefList.add(qualPropertiesFactory.newOCSPRef(ocsp, xmlSignatureFactory.newDigestMethod(digestAlgorithm, null), uri));
                LOG.debug("OCSP RevocationRefs zapisano zewnętrznie: " + uri + " w " + siteOFOcspResponses);
            }
        }

        return qualPropertiesFactory.newCompleteRevocationRefs(
                crlRefList,
                ocspRefList,
                null,
                buildIdWithChecksum("CompleteRevocationRefs", randomId));
    }

    /**
     * Writes the CRL as PEM into the given directory. The file name is the issuer's common-name
     * values, a dash, five random alphanumerics and '.crl'. It returns that name URL-encoded as
     * UTF-8 form data for use as a ref URI. Example: if the common name yields 'Test CA', the file
     * might be 'Test CA-a1B2c.crl', returned as 'Test+CA-a1B2c.crl'. Any I/O failure, including a
     * name that resolves outside the directory, becomes IllegalArgumentException.
     */
    public static String storeCrlFile(String siteOfDownloadedCRLResponses, X509CRL crl)
            throws CRLException {
        try {
            URLCodec urlCodec = new URLCodec();

            String filePath = X500Utils.getElementsValues(crl.getIssuerX500Principal(), ObjectID.commonName) + "-" + RandomStringUtils.randomAlphanumeric(5) + ".crl";

            String data = "-----BEGIN X509 CRL-----\n"
                    + Base64Codec.encode(crl.getEncoded());

            data = data + "\n-----END X509 CRL-----\n";

            FileUtils.writeStringToFile(resolveFileInDirectory(siteOfDownloadedCRLResponses, filePath), data);

            // The returned name is relative; the directory is not part of the URI, so readers must
            // know the same directory.
            return urlCodec.encode(filePath, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + ex.getMessage());
        }
    }

    /**
     * Parses the bytes as an OCSPResponse first, so malformed or unsupported input fails with
     * IllegalArgumentException before anything is written. The file is named from
     * getResponse().getName(), a dash, five random alphanumerics and '.ocsp'. It holds the
     * re-encoded response as Base64 without PEM armour, and the URL-encoded name is returned.
     */
    public static String storeOcspResponseFile(String siteOFOcspResponses, byte[] ocsp) {
        OCSPResponse ocspResp = null;
        try {
            ocspResp = new OCSPResponse(ocsp);
        } catch (UnknownResponseException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + ex.getMessage());
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + ex.getMessage());
        }

        try {
            URLCodec urlCodec = new URLCodec();

            String filePath = ocspResp.getResponse().getName() + "-" + RandomStringUtils.randomAlphanumeric(5) + ".ocsp";

            String data = Base64Codec.encode(ocspResp.getEncoded());
            FileUtils.writeStringToFile(resolveFileInDirectory(siteOFOcspResponses, filePath), data);

            return urlCodec.encode(filePath, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store OCSPResponse. " + ex.getMessage());
        }
    }

    /**
     * Writes the certificate as PEM under the subject's common name plus '.cer', with no random
     * part. Two certificates with the same subject common name in one directory therefore map to
     * one file, and the later write replaces the earlier one. Returns the URL-encoded name.
     */
    public static String storeCertificateFile(String siteOfDownloadedCRLResponses, X509Certificate cert)
            throws CertificateEncodingException {
        try {
            URLCodec urlCodec = new URLCodec();

            String filePath = X500Utils.getElementsValues(cert.getSubjectX500Principal(), ObjectID.commonName) + ".cer";

            String data = "-----BEGIN CERTIFICATE-----\n"
                    + Base64Codec.encode(cert.getEncoded());

            data = data + "\n-----END CERTIFICATE-----\n";

            FileUtils.writeStringToFile(resolveFileInDirectory(siteOfDownloadedCRLResponses, filePath), data);

            return urlCodec.encode(filePath, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + ex.getMessage());
        }
    }

    /**
     * Checks file names built from certificate or OCSP data. The canonical path of
     * directory/fileName must start with the canonical directory plus a separator, so names with
     * '..' segments that climb out are rejected with IOException. Adding the separator first stops
     * a sibling such as '/data/crl2' from passing for directory '/data/crl'. The unresolved File
     * is returned.
     */
    private static File resolveFileInDirectory(String directory, String fileName) throws IOException {
        String basePath = new File(directory, "").getCanonicalPath();
        File file = new File(directory, fileName);
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name points outside of directory: " + fileName);
        }
        return file;
    }

    /**
     * Parses a DER OCSP response and builds an OCSPIdentifier from its responder ID and producedAt
     * time, with a null third constructor argument. Parse failures become
     * IllegalArgumentException. A response whose bytes do not hold a BasicOCSPResponse fails the
     * cast with ClassCastException.
     */
    public static OCSPIdentifier createOcspIdentifier(byte[] ocspResponse) {
        OCSPResponse ocspResp = null;
        try {
            ocspResp = new OCSPResponse(ocspResponse);
        } catch (UnknownResponseException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + ex.getMessage());
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + ex.getMessage());
        }

        BasicOCSPResponse basicOCSPResp = (BasicOCSPResponse) ocspResp.getResponseBytes().getResponse();

        ResponderID responderID = basicOCSPResp.getResponderID();
        Date producedAt = basicOCSPResp.getProducedAt();

        // the responder is identified either by name or by key hash
        return responderID.getName() != null
                ? new OCSPIdentifierImpl(responderID.getName().getName(),
                producedAt,
                null)
                : new OCSPIdentifierImpl(responderID.getKeyHash(),
                producedAt,
                null);
    }

    /**
     * Embeds the whole path, including the signer's own certificate.
     * createCompleteCertificateRefs, by contrast, skips the first certificate.
     */
    public static CertificateValues createCertificateValuesFromPath(CertificationPath certPath, String randomId) {
        return createCertificateValuesFromList(certPath.getPath(), randomId);
    }

    /**
     * Builds one EncapsulatedX509Certificate per certificate in list order, with both optional
     * factory arguments null, and wraps them under a checksummed CertificateValues Id.
     */
    public static CertificateValues createCertificateValuesFromList(List<X509Certificate> certificates, String randomId) {
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List encapsulatedCertificateList = new ArrayList();
        for (X509Certificate cert : certificates) {
            encapsulatedCertificateList.add(qualPropertiesFactory.newEncapsulatedX509Certificate(cert, null, null));
        }

        CertificateValues certificateValues = qualPropertiesFactory.newCertificateValues(
                encapsulatedCertificateList,
                buildIdWithChecksum("CertificateValues", randomId));
        return certificateValues;
    }

    /**
     * Embeds every CRL and every raw OCSP response in list order. Neither list may be null, and
     * the third factory argument is null.
     */
    public static RevocationValues createRevocationValues(List<X509CRL> crlList, List<byte[]> ocspResponseList, String randomId) {
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List encapsulatedCRLValueList = new ArrayList();
        for (X509CRL crl : crlList) {
            encapsulatedCRLValueList.add(qualPropertiesFactory.newEncapsulatedCRLValue(crl, null, null));
        }

        List encapsulatedOCSPValueList = new ArrayList();
        for (byte[] ocsp : ocspResponseList) {
            encapsulatedOCSPValueList.add(qualPropertiesFactory.newEncapsulatedOCSPValue(ocsp, null, null));
        }

        RevocationValues revocationValues = qualPropertiesFactory.newRevocationValues(
                encapsulatedCRLValueList,
                encapsulatedOCSPValueList,
                null,
                buildIdWithChecksum("RevocationValues", randomId));
        return revocationValues;
    }

    /**
     * Returns an empty RefsOnlyTimeStamp template that uses inclusive C14N with comments, whereas
     * signature time stamps here use C14N without comments. signature is not read;
     * addRefsOnlyTimeStamp fills the token later.
     */
    public static RefsOnlyTimeStamp createRefsOnlyTimeStamp(XAdESSignature signature, String randomId)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        RefsOnlyTimeStamp refsOnlyTimeStamp = qualPropertiesFactory.newRefsOnlyTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null),
                buildIdWithChecksum("RefsOnlyTimeStamp", randomId),
                null);
        return refsOnlyTimeStamp;
    }

    /**
     * Returns an empty SigAndRefsTimeStamp template with inclusive C14N with comments;
     * addSigAndRefsTimeStamp fills the token.
     */
    public static SigAndRefsTimeStamp createSigAndRefsTimeStamp(XAdESSignature signature, String randomId)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        SigAndRefsTimeStamp sigAndRefsTimeStamp = qualPropertiesFactory.newSigAndRefsTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null),
                buildIdWithChecksum("SigAndRefsTimeStamp", randomId),
                null);
        return sigAndRefsTimeStamp;
    }

    /**
     * Returns an empty ArchiveTimeStamp template with inclusive C14N with comments;
     * addArchiveTimeStamp fills the token.
     */
    public static ArchiveTimeStamp createArchiveTimeStamp(XAdESSignature signature, String randomId)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        ArchiveTimeStamp archiveTimeStamp = qualPropertiesFactory.newArchiveTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null),
                buildIdWithChecksum("ArchiveTimeStamp", randomId),
                null);
        return archiveTimeStamp;
    }

    /**
     * Every unsigned signature property starts as null. The guard returns null while all of them
     * stay null, so no empty UnsignedSignatureProperties element is produced. policyInfo and
     * certPath are not read.
     */
    public static UnsignedSignatureProperties createUnsignedSignatureProperties(
            PolicyConfig policyInfo,
            CertificationPath certPath,
            String randomId) {
        LOG.debug("Tworzenie elementu podpisu: UnsignedSignatureProperties");
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        List counterSignatures = null;
        List signatureTimeStamps = null;
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;
        AttributeCertificateRefs attributeCertificateRefs = null;
        AttributeRevocationRefs attributeRevocationRefs = null;
        List refsTimeStamps = null;
        CertificateValues certificateValues = null;
        RevocationValues revocationValues = null;
        AttrAuthoritiesCertValues attrAuthoritiesCertValues = null;
        AttributeRevocationValues attributeRevocationValues = null;
        List archiveTimeStamps = null;

        if ((null == counterSignatures)
                && (null == signatureTimeStamps)
                && (null == completeCertificateRefs)
                && (null == completeRevocationRefs)
                && (null == attributeCertificateRefs)
                && (null == attributeRevocationRefs)
                && (null == refsTimeStamps)
                && (null == certificateValues)
                && (null == revocationValues)
                && (null == attrAuthoritiesCertValues)
                && (null == attributeRevocationValues)
                && (null == archiveTimeStamps)) {
            return null;
        }

        UnsignedSignatureProperties usp = qualPropertiesFactory.newUnsignedSignatureProperties(
                counterSignatures,
                signatureTimeStamps,
                completeCertificateRefs,
                completeRevocationRefs,
                attributeCertificateRefs,
                attributeRevocationRefs,
                refsTimeStamps,
                certificateValues,
                revocationValues,
                attrAuthoritiesCertValues,
                attributeRevocationValues,
                archiveTimeStamps,
                buildIdWithChecksum("UnsignedSignedProperties", randomId));
        return usp;
    }

    /**
     * Always builds an UnsignedProperties element. Its UnsignedSignatureProperties part comes from
     * createUnsignedSignatureProperties and may be null, and no unsigned data object properties
     * are given (null second argument).
     */
    public static UnsignedProperties createUnsignedProperties(
            PolicyConfig policyInfo,
            CertificationPath certPath,
            String randomId) {
        LOG.debug("Tworzenie elementu podpisu: UnignedProperties");
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        UnsignedSignatureProperties usp = createUnsignedSignatureProperties(policyInfo, certPath, randomId);
        UnsignedProperties unsignedProperties = qualPropertiesFactory.newUnsignedProperties(
                usp,
                null,
                buildIdWithChecksum("UnsignedProperties", randomId));
        return unsignedProperties;
    }

    /**
     * Builds UnsignedProperties first, then SignedProperties with the path's target certificate as
     * signer. The properties are tied to their signature by a Target of '#' plus the Id that
     * buildIdWithChecksum gives for 'Signature' and randomId, so the Signature element must carry
     * exactly that Id for them to bind.
     */
    public static QualifyingProperties createQualifyingProperties(
            SigningProperties signingProperties,
            PolicyConfig policyInfo,
            CertificationPath certPath,
            List<DataObjectFormat> dataObjectFormatList,
            String randomId)
            throws NoSuchAlgorithmException, ParserConfigurationException, InvalidAlgorithmParameterException, CodedException {
        LOG.debug("Tworzenie elementu podpisu: QualifyingProperties");

        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        UnsignedProperties unsignedProperties = createUnsignedProperties(policyInfo, certPath, randomId);
        QualifyingProperties qualifyingProperties = qualPropertiesFactory.newQualifyingProperties(
                createSignedProperties(signingProperties, policyInfo, dataObjectFormatList, randomId, certPath.getTargetCertificate()),
                unsignedProperties,
                ("#" + buildIdWithChecksum("Signature", randomId)),
                buildIdWithChecksum("QualifyingProperties", randomId));
        return qualifyingProperties;
    }

    /**
     * True if any transform of ref uses XPath Filter 2.0. getTransforms must not return null.
     */
    public static boolean hasFilter2Transform(javax.xml.crypto.dsig.Reference ref) {
        List<Transform> refTransformList = ref.getTransforms();
        for (Transform transform : refTransformList) {
            if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(transform.getAlgorithm())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the Signature element has at least one untyped or enveloped reference carrying an
     * XPath or XPath Filter 2.0 transform.
     */
    public static boolean hasXPathReferences(Element addSignerSignatureElement) {
        return getXPathFilteredReferences(addSignerSignatureElement).size() > 0;
    }

    /**
     * A null stream is rejected with IllegalArgumentException before parsing; otherwise parsing is
     * delegated to the IAIK DOMUtils.parse.
     */
    public static Document parseSignatureStream(InputStream stream)
            throws ParserConfigurationException, SAXException, MarshalException {
        LOG.debug("Parsowanie podpisu ze strumienia");
        if (stream == null) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        LOG.debug("Rozpoczynanie parsowania dokumentu XML");
        Document signatureDocument = DOMUtils.parse(stream);
        LOG.debug("Koniec parsowania dokumentu XML");
        return signatureDocument;
    }

    public static void writeSignatureDocument(Document doc, OutputStream outStream) throws ParserConfigurationException, TransformerException {
        LOG.debug("Zapis podpisu do strumienia wyjściowego");
        DomUtils.serializeNodeToStream(doc, outStream);
        LOG.debug("Podpis został zapisany do strumienia wyjściowego");
    }

    /**
     * With topLevel true, returns only top-level signatures at level 0. With false, also includes
     * every nested counter-signature with its depth, in pre-order.
     */
    public static List<SignatureNode> findSignatureNodes(Document doc, boolean topLevel) {
        return topLevel
                ? wrapSignatureNodes(doc.getDocumentElement())
                : collectSignatureNodes(doc.getDocumentElement(), 0);
    }

    /**
     * Searches from the document element: top-level signatures first, then each one's
     * counter-signatures. Returns null when no signature has that Id.
     */
    public static SignatureNode findSignatureNodeById(String signatureId, Document doc) {
        LOG.debug("Szukanie w dokumencie podpisu sygnatury id: {} w elemencie: {}", signatureId, doc.getDocumentElement().getNodeName());
        return findSignatureElementById(signatureId, doc.getDocumentElement(), 0);
    }

    /**
     * Unmarshals each selected Signature element into an XAdESSignature through the IAIK DOM
     * factory. Each element gets a fresh validate context using KeySelectorImpl, with reference
     * caching off and the XAdES namespace mapped to an empty prefix. With topLevel false,
     * counter-signatures are also unmarshalled as separate entries, in the pre-order of
     * collectSignatureNodes. The first element that fails stops the loop with MarshalException.
     */
    public static List<XAdESSignature> unmarshalSignatures(Document signatureDocument, boolean topLevel)
            throws MarshalException {
        OidRegistrar.registerOrganizationIdentifier();

        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        List<SignatureNode> signatureElementsList = topLevel
                ? wrapSignatureNodes(signatureDocument.getDocumentElement())
                : collectSignatureNodes(signatureDocument.getDocumentElement(), 0);
        for (SignatureNode elementSignature : signatureElementsList) {
            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), elementSignature.getElement());
            validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
            validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
            validateContext.setDefaultNamespacePrefix("");

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            XAdESSignature partialSignature = (XAdESSignature) factory.unmarshalXMLSignature(validateContext);
            result.add(partialSignature);
        }
        return result;
    }

    /**
     * Returns each input signature followed by all its nested counter-signatures, depth-first.
     * Input that already contains counter-signatures, such as the output of unmarshalSignatures
     * with topLevel false, yields those counter-signatures twice, so pass top-level signatures.
     */
    public static List<XAdESSignature> flattenSignatures(List<XAdESSignature> signatures) {
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        for (XAdESSignature signature : signatures) {
            result.add(signature);
            result.addAll(collectNestedCounterSignatures(signature));
        }
        return result;
    }

    /**
     * Checks each signature's own Id, then its counter-signature tree, before moving to the next
     * list entry, so the first match in that order wins. Returns null when absent. Every Id
     * compared must be non-null.
     */
    public static XAdESSignature findSignatureInList(List<XAdESSignature> signatures, String Id) {
        for (XAdESSignature signature : signatures) {
            if (signature.getId().equals(Id)) {
                return signature;
            }
            XAdESSignature foundSignature = findNestedCounterSignatureById(signature, Id);
            if (null != foundSignature) {
                return foundSignature;
            }
        }
        return null;
    }

    /**
     * Parses the stream, unmarshals every signature including counter-signatures, and returns the
     * first one with the given Id as findSignatureInList finds it, or null. Marshal, SAX and
     * parser-configuration failures become CodedException with EXTERNAL_EXCEPTION, while a null
     * stream still raises IllegalArgumentException.
     */
    public static XAdESSignature loadSignatureById(InputStream inStream, String Id) throws CodedException {
        try {
            Document signatureDocument = parseSignatureStream(inStream);
            List<XAdESSignature> xadesSignatureList = unmarshalSignatures(signatureDocument, false);
            return findSignatureInList(xadesSignatureList, Id);
        } catch (MarshalException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SAXException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (ParserConfigurationException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Scans the SignedInfo references in order and returns the first whose Id equals id. A null
     * SignedInfo, a null reference list or no match gives null.
     */
    public static javax.xml.crypto.dsig.Reference getReferenceById(XAdESSignature currentSignature, String id) {
        SignedInfo currentSignedInfo = currentSignature.getSignedInfo();
        if (null != currentSignedInfo) {
            List currentReferenceList = currentSignedInfo.getReferences();
            if (null != currentReferenceList) {
                Iterator referenceIter = currentReferenceList.iterator();
                while (referenceIter.hasNext()) {
                    javax.xml.crypto.dsig.Reference currentReference = (javax.xml.crypto.dsig.Reference) referenceIter.next();
                    if (id.equals(currentReference.getId())) {
                        return currentReference;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches the reference URI exactly as written, so '#x' and 'x' do not match each other.
     */
    public static javax.xml.crypto.dsig.Reference getReferenceByUri(XAdESSignature currentSignature, String uri) {
        SignedInfo currentSignedInfo = currentSignature.getSignedInfo();
        if (null != currentSignedInfo) {
            List currentReferenceList = currentSignedInfo.getReferences();
            if (null != currentReferenceList) {
                Iterator referenceIter = currentReferenceList.iterator();
                while (referenceIter.hasNext()) {
                    javax.xml.crypto.dsig.Reference currentReference = (javax.xml.crypto.dsig.Reference) referenceIter.next();
                    if (uri.equals(currentReference.getURI())) {
                        return currentReference;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Performs the same lookup as getReferenceById.
     */
    public static javax.xml.crypto.dsig.Reference findReferenceById(XAdESSignature signature, String refId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List refs = signedInfo.getReferences();
            if (null != refs) {
                Iterator refIt = refs.iterator();
                while (refIt.hasNext()) {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) refIt.next();
                    if (refId.equals(ref.getId())) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findReferenceById, but accepts a match only when its Type is the enveloped-signature
     * type or absent. A matching Id with another Type is skipped and the scan continues.
     */
    public static javax.xml.crypto.dsig.Reference getEnvelopedReferenceById(XAdESSignature signature, String refId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List refs = signedInfo.getReferences();
            if (null != refs) {
                Iterator refIt = refs.iterator();
                while (refIt.hasNext()) {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) refIt.next();
                    if (refId.equals(ref.getId())) {
                        if (("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(ref.getType())) || (null == ref.getType())) {
                            return ref;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies all SignedInfo references into a new list in order. The result is empty, not null,
     * when SignedInfo or its list is missing.
     */
    public static List<javax.xml.crypto.dsig.Reference> listSignatureReferences(XAdESSignature signature) {
        List refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();

        if (null != signedInfo) {
            List xmlSignatureRefs = signedInfo.getReferences();
            if (null != xmlSignatureRefs) {
                Iterator xmlSignatureRefsIt = xmlSignatureRefs.iterator();

                while (xmlSignatureRefsIt.hasNext()) {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) xmlSignatureRefsIt.next();
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    /**
     * Returns the untyped references whose URI is non-empty, parses as an IAIK URI and is not a
     * same-document fragment, that is, references to data outside the signature document. URIs
     * that fail to parse are silently left out.
     */
    public static List<javax.xml.crypto.dsig.Reference> listExternalReferences(XAdESSignature signature) {
        Object refs;
        refs = new ArrayList();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List xmlSignatureRefs = signedInfo.getReferences();
            if (null != xmlSignatureRefs) {
                Iterator xmlSignatureRefsIt = xmlSignatureRefs.iterator();
                while (xmlSignatureRefsIt.hasNext()) {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) xmlSignatureRefsIt.next();
                    if ((null == ref.getType())
                            && (!StringUtils.isEmpty(ref.getURI()))) {
                        URI uri = null;
                        try {
                            uri = new URI(ref.getURI());
                        } 
                        catch (Exception ex) {}
                        if (null != uri) {
                            if (!uri.isReference()) {
                                ((List) refs).add(ref);
                            }
                        }
                    }
                }
            }
        }
        return (List<javax.xml.crypto.dsig.Reference>) refs;
    }

    /**
     * Returns references whose Type is the enveloped-signature type, absent, or the ds:Object
     * type. The null test comes before getType().equals, so untyped references never reach that
     * call.
     */
    public static List<javax.xml.crypto.dsig.Reference> listEnvelopedOrObjectReferences(XAdESSignature signature) {
        List refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List xmlSignatureRefs = signedInfo.getReferences();
            if (null != xmlSignatureRefs) {
                Iterator xmlSignatureRefsIt = xmlSignatureRefs.iterator();
                while (xmlSignatureRefsIt.hasNext()) {
                    javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) xmlSignatureRefsIt.next();
                    if (("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(ref.getType()))
                            || (null == ref.getType())
                            || (ref.getType().equals("http://www.w3.org/2000/09/xmldsig#Object"))) {
                        refs.add(ref);
                    }
                }
            }
        }
        return refs;
    }

    /**
     * Turns a reference's transforms, in order, into TransformService instances so its data can be
     * transformed outside the library's reference processing. An enveloped-signature transform
     * becomes an XPath 1.0 filter excluding ancestor-or-self Signature elements under the
     * reference node's own prefix; prefix ds gives 'not(ancestor-or-self::ds:Signature)'. XPath
     * and Filter 2.0 parameters are rebuilt with prefixMap; other parameters pass unchanged;
     * transforms without parameters stay uninitialized. An empty URI adds inclusive C14N last.
     */
    public static List<TransformService> createTransformServices(javax.xml.crypto.dsig.Reference reference, HashMap<String, String> prefixMap)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        List services = new ArrayList();

        List transformList = reference.getTransforms();
        if (null != transformList) {
            LOG.debug("Pobrano " + transformList.size() + " transformat z referencji");
            Iterator transformListIt = transformList.iterator();
            while (transformListIt.hasNext()) {
                Transform transform = (Transform) transformListIt.next();
                LOG.debug("Transformacja typu: " + transform.getAlgorithm());
                TransformService transformService;
                // The comparison is called on transform.getAlgorithm(), so every transform must
                // report a non-null algorithm.
                if (transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                    // the enveloped transform is replaced by an equivalent XPath filter
                    transformService = TransformService.getInstance("http://www.w3.org/TR/1999/REC-xpath-19991116", "DOM");
                    // The reference must also be a DOMStructure for this cast. Its node's prefix
                    // must be bound in prefixMap for the XPath to resolve.
                    org.w3c.dom.Node node = ((DOMStructure) reference).getNode();
                    transformService.init(new XPathFilterParameterSpec("not(ancestor-or-self::" + node.getPrefix() + ":Signature)", prefixMap));
                } else {
                    transformService = TransformService.getInstance(transform.getAlgorithm(), "DOM");
                    AlgorithmParameterSpec paramSpec = transform.getParameterSpec();
                    if (null != paramSpec) {
                        if ((paramSpec instanceof XPathFilterParameterSpec)) {
                            // Only the XPath text is kept; the original namespace map is replaced
                            // by prefixMap.
                            paramSpec = new XPathFilterParameterSpec(((XPathFilterParameterSpec) paramSpec).getXPath(), prefixMap);
                        } else if ((paramSpec instanceof XPathFilter2ParameterSpec)) {
                            List<XPathType> xpathList = new ArrayList<XPathType>();
                            for (XPathType xpath : ((XPathFilter2ParameterSpec) paramSpec).getXPathList()) {
                                xpathList.add(new XPathType(xpath.getExpression(), xpath.getFilter(), prefixMap));
                            }
                            paramSpec = new XPathFilter2ParameterSpec(xpathList);
                        }
                        // The cast expects the parameter spec to be a TransformParameterSpec, as
                        // the XPath, Filter 2.0 and XSLT specs are.
                        transformService.init((TransformParameterSpec) paramSpec);
                    }
                }
                services.add(transformService);
            }
        } else {
            LOG.debug("Referencja nie posiada transformat");
        }

        // A URI that IAIK's URI class cannot parse leaves uri null, and then no canonicalization
        // service is appended.
        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }
        if (null != uri) {
            if (uri.isEmpty()) {
                LOG.debug("Dodajemy transformatę canonizacji INCLUSIVE");
                services.add(TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM"));
            } else if (uri.isReference()) {
            }
        }

        return services;
    }

    /**
     * Classifies a reference. Known Type values decide first, and any other non-null Type except
     * ds:Object is UNKNOWN. Otherwise the URI decides: missing or unparseable gives UNKNOWN, empty
     * gives ENVELOPED, and a non-fragment URI gives DETACHED. A fragment is looked up by Id in
     * RootDocument: not found is UNKNOWN, and an element outside every Signature is ENVELOPED. A
     * ds:Object inside a Signature is BINARY_ENVELOPING when its first child is text and
     * XML_ENVELOPING otherwise; anything else inside a Signature is UNKNOWN.
     */
    public static ReferenceType getReferenceType(javax.xml.crypto.dsig.Reference reference, Document RootDocument) {
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getType())) {
            return ReferenceType.ENVELOPED;
        }
        if ("http://uri.etsi.org/01903#CountersignedSignature".equals(reference.getType())) {
            return ReferenceType.COUNTERSIGNATURE;
        }
        if ("http://uri.etsi.org/01903#SignedProperties".equals(reference.getType())) {
            return ReferenceType.SIGNED_PROPERTIES;
        }
        if ((null != reference.getType())
                && (!"http://www.w3.org/2000/09/xmldsig#Object".equals(reference.getType()))) {
            return ReferenceType.UNKNOWN;
        }

        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }
        if (null == uri) {
            return ReferenceType.UNKNOWN;
        }

        if (uri.isEmpty()) {
            return ReferenceType.ENVELOPED;
        }
        if (uri.isReference()) {
            Element referencedElement = DomUtils.getElementById(RootDocument, uri.getReference());
            if (null == referencedElement) {
                return ReferenceType.UNKNOWN;
            }
            // An Id target outside every Signature element is signed data within the same
            // document, so it is classified as enveloped.
            if (!DomUtils.isContainedInElementNS(referencedElement, "http://www.w3.org/2000/09/xmldsig#", "Signature")) {
                return ReferenceType.ENVELOPED;
            }
            if (("http://www.w3.org/2000/09/xmldsig#".equals(referencedElement.getNamespaceURI()))
                    && ("Object".equals(referencedElement.getLocalName()))) {
                org.w3c.dom.Node child = referencedElement.getFirstChild();
                if (null == child) {
                    return ReferenceType.UNKNOWN;
                }
                // Only the first child is inspected, so whitespace text before an XML child
                // classifies the Object as binary.
                if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                    return ReferenceType.BINARY_ENVELOPING;
                }
                return ReferenceType.XML_ENVELOPING;
            }
            return ReferenceType.UNKNOWN;
        }

        return ReferenceType.DETACHED;
    }

    /**
     * Rebuilds the Data a reference covers from objInputStream so the reference's transforms can
     * run on it; prefixMap collects namespaces of parsed content. An empty URI parses the stream
     * as XML and, for enveloped-typed references, appends copies of the document's top-level
     * signatures. A fragment naming a ds:Object wraps the stream in a copy of that Object. Other
     * URIs give a node set when a listed XML transform applies, otherwise raw octets. Null results
     * come from absent or unparseable URIs, an empty URI with Filter 2.0, or a fragment that is
     * not an Object.
     */
    public static Data dereferenceData(javax.xml.crypto.dsig.Reference reference, Document document, InputStream objInputStream, Map<String, String> prefixMap)
            throws IOException, ParserConfigurationException, SAXException {
        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }

        Data objData = null;

        boolean hasTransforms = false;
        boolean hasFilter2 = false;

        List refTransforms = reference.getTransforms();
        Iterator refTransformsIt = refTransforms.iterator();
        while (refTransformsIt.hasNext()) {
            Transform transform = (Transform) refTransformsIt.next();
            // Algorithms outside this list, such as Base64 decoding, leave hasTransforms false, so
            // a detached reference using only those is handed over as raw octets.
            if ((transform.getAlgorithm().equals("http://www.w3.org/2001/10/xml-exc-c14n#"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2"))
                    || (transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))) {
                hasTransforms = true;
                if (transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2")) {
                    hasFilter2 = true;
                }
            }
        }

        if (null != uri) {
            if (uri.isEmpty()) {
                if (hasFilter2 == false) {
                    if ((null != reference.getType()) && (reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))) {
                        // the signatures of the original document are copied into the parsed content
                        Document resultDocument = DOMUtils.parse(objInputStream);
                        DOMUtils.distributeNSDeclarations(resultDocument.getDocumentElement());
                        // Only direct Signature children of the original document's root are
                        // copied; signatures deeper in that document are not.
                        List l = DomUtils.getChildElements(document.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
                        if (l.size() > 0) {
                            Iterator i = l.iterator();
                            while (i.hasNext()) {
                                Element signature = (Element) i.next();
                                Element importSignature = (Element) signature.cloneNode(true);
                                resultDocument.adoptNode(importSignature);
                                resultDocument.getDocumentElement().appendChild(importSignature);
                            }
                        }
                        objData = new DOMNodeSetData(new Traverser(resultDocument, false, true));
                    } else {
                        Document resultDocument = DOMUtils.parse(objInputStream);
                        DOMUtils.distributeNSDeclarations(resultDocument.getDocumentElement());
                        objData = new DOMNodeSetData(new Traverser(resultDocument, false, true));
                    }
                }
            } else if (uri.isReference()) {
                // The fragment is resolved by Id in the signature document. A missing element, or
                // one that is not a namespaced ds:Object, leaves objData null.
                Element objElement = DomUtils.getElementById(document, uri.getReference());
                if ((null != objElement)
                        && (objElement.getNamespaceURI() != null)
                        && (objElement.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#"))
                        && (objElement.getLocalName() != null)
                        && (objElement.getLocalName().equals("Object"))) {
                    // the stream content is wrapped in a copy of the referenced Object element
                    Document resultDocument = DOMUtils.newDocument(true, false, false);
                    // The proxy Object keeps the original element's prefix. When the original
                    // Object did not declare its own prefix on itself, an xmlns:ds declaration is
                    // added to the copy.
                    Element objProxy = resultDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", objElement.getPrefix() + ":Object");
                    resultDocument.appendChild(objProxy);

                    // All attributes, Id and Encoding included, are copied, so the proxy matches
                    // the original in everything but its content.
                    NamedNodeMap objAttributes = objElement.getAttributes();
                    for (int i = 0; i < objAttributes.getLength(); i++) {
                        Attr objAttribute = (Attr) objAttributes.item(i).cloneNode(true);
                        resultDocument.adoptNode(objAttribute);
                        objProxy.setAttributeNode(objAttribute);
                    }
                    if (!objElement.hasAttribute("xmlns:" + objElement.getPrefix())) {
                        Attr attNS = resultDocument.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds");
                        attNS.setValue("http://www.w3.org/2000/09/xmldsig#");
                        objProxy.setAttributeNode(attNS);
                    }

                    String encoding = objElement.getAttribute("Encoding");

                    org.w3c.dom.Node child = objElement.getFirstChild();
                    // The original Object's first child decides how the stream is used. A text
                    // child means the stream is the raw content: it is re-encoded to Base64 when
                    // the Object declares Base64 encoding, and otherwise kept as platform-charset
                    // text. An element child means the stream holds XML whose top-level nodes are
                    // moved under the proxy. An Object with no children leaves the proxy empty.
                    if (null != child) {
                        if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                            org.w3c.dom.Text text = null;
                            if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
                                text = resultDocument.createTextNode(Base64Codec.encode(objInputStream));
                            } else {
                                text = resultDocument.createTextNode(new String(IOUtils.toByteArray(objInputStream)));
                            }
                            objProxy.appendChild(text);
                        } else {
                            Document documentToAppendFromStream = DOMUtils.parse(objInputStream);
                            // The namespaces of the parsed stream are added to the caller's
                            // prefixMap, so XPath transforms rebuilt with that map can resolve
                            // their prefixes.
                            prefixMap.putAll(DomUtils.getNameSpaceMap(documentToAppendFromStream));
                            NodeList contentToAppendFromStream = documentToAppendFromStream.getChildNodes();
                            // The nodes are copied to a list first because adoptNode removes each
                            // one from its document, which would shift the live NodeList during
                            // iteration.
                            List contentList = new ArrayList(contentToAppendFromStream.getLength());
                            for (int i = 0; i < contentToAppendFromStream.getLength(); i++) {
                                contentList.add(contentToAppendFromStream.item(i));
                            }
                            Iterator contentListIt = contentList.iterator();
                            while (contentListIt.hasNext()) {
                                org.w3c.dom.Node importNode = (org.w3c.dom.Node) contentListIt.next();
                                resultDocument.adoptNode(importNode);
                                objProxy.appendChild(importNode);
                            }
                        }
                    }
                    DOMUtils.distributeNSDeclarations(objProxy);
                    objData = new DOMNodeSetData(new Traverser(objProxy.getOwnerDocument(), false, true));
                }
            } else if (hasTransforms) {
                Document resultDocument = DOMUtils.parse(objInputStream);

                DOMUtils.distributeNSDeclarations(resultDocument.getDocumentElement());
                prefixMap.putAll(DomUtils.getNameSpaceMap(resultDocument));

                objData = new DOMNodeSetData(new Traverser(resultDocument, true, true));
            } else {
                // Without XML transforms the stream is wrapped as octets and not read here.
                objData = new OctetStreamData(objInputStream);
            }
        }

        return objData;
    }

    /**
     * Returns the unsigned signature property selected by objectId as a list. The list is empty,
     * never null, when the property is absent or objectId is not recognized. Single-valued
     * properties give a one-element list, and counter-signatures keep document order. Signature,
     * SigAndRefs, RefsOnly and archive time stamps are sorted by token time, earliest first, which
     * requires every listed stamp to have a token with a time.
     */
    public static List getUnsignedPropertyValues(XAdESSignature signature, ObjectID objectId) {
        List valuesList = new ArrayList();
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) {
            return valuesList;
        }
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) {
            return valuesList;
        }
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) {
            return valuesList;
        }
        if (objectId.equals(OidRegistry.countersignature)) {
            List csigList = usp.getCounterSignatures();
            if (null != csigList) {
                for (CounterSignature csig : (List<CounterSignature>) csigList) {
                    valuesList.add(csig);
                }
            }
        } else if (objectId.equals(OidRegistry.timeStampToken)) {
            List tstList = usp.getSignatureTimeStamps();
            if (null != tstList) {
                for (SignatureTimeStamp tst : (List<SignatureTimeStamp>) tstList) {
                    valuesList.add(tst);
                }
                Collections.sort(valuesList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((SignatureTimeStamp) o1).getTimeStampToken().getTime().compareTo(((SignatureTimeStamp) o2).getTimeStampToken().getTime());
                    }
                });
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_certificaterefs)) {
            CompleteCertificateRefs ccr = usp.getCompleteCertificateRefs();
            if (null != ccr) {
                valuesList.add(ccr);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_revocationRefs)) {
            CompleteRevocationRefs crr = usp.getCompleteRevocationRefs();
            if (null != crr) {
                valuesList.add(crr);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_certValues)) {
            CertificateValues cv = usp.getCertificateValues();
            if (null != cv) {
                valuesList.add(cv);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_revocationValues)) {
            RevocationValues rv = usp.getRevocationValues();
            if (null != rv) {
                valuesList.add(rv);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_attrCertificateRefs)) {
            AttributeCertificateRefs acr = usp.getAttributeCertificateRefs();
            if (null != acr) {
                valuesList.add(acr);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_attrRevocationRefs)) {
            AttributeRevocationRefs arr = usp.getAttributeRevocationRefs();
            if (null != arr) {
                valuesList.add(arr);
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_escTimeStamp)) {
            List refsList = usp.getRefsTimeStamps();
            if (null != refsList) {
                for (Object value : refsList) {
                    // SigAndRefs and RefsOnly time stamps share one RefsTimeStamps list and are
                    // separated by type; RefsOnly entries are picked by the certCRL branch below.
                    if ((value instanceof SigAndRefsTimeStamp)) {
                        valuesList.add((SigAndRefsTimeStamp) value);
                    }
                }
                Collections.sort(valuesList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((XAdESTimeStamp) o1).getTimeStampToken().getTime().compareTo(((XAdESTimeStamp) o2).getTimeStampToken().getTime());
                    }
                });
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_certCRLTimestamp)) {
            List refsList = usp.getRefsTimeStamps();
            if (null != refsList) {
                for (Object value : refsList) {
                    if ((value instanceof RefsOnlyTimeStamp)) {
                        valuesList.add((RefsOnlyTimeStamp) value);
                    }
                }
                Collections.sort(valuesList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((XAdESTimeStamp) o1).getTimeStampToken().getTime().compareTo(((XAdESTimeStamp) o2).getTimeStampToken().getTime());
                    }
                });
            }
        } else if (objectId.equals(OidRegistry.id_aa_ets_archiveTimestamp)) {
            List archiveTstList = usp.getArchiveTimeStamps();
            if (null != archiveTstList) {
                for (ArchiveTimeStamp arcTst : (List<ArchiveTimeStamp>) archiveTstList) {
                    valuesList.add(arcTst);
                }
                Collections.sort(valuesList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((ArchiveTimeStamp) o1).getTimeStampToken().getTime().compareTo(((ArchiveTimeStamp) o2).getTimeStampToken().getTime());
                    }
                });
            }
        }
        return valuesList;
    }

    /**
     * Reads one signed signature property by OID: signing time, signing certificate or policy
     * identifier. Any other OID, or a missing level of the property tree, gives null.
     */
    public static Object getSignedPropertyValue(XAdESSignature signature, ObjectID objectId) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) {
            return null;
        }
        SignedProperties sp = qp.getSignedProperties();
        if (null == sp) {
            return null;
        }
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
        if (null == ssp) {
            return null;
        }
        if (objectId.equals(OidRegistry.signingTime)) {
            return ssp.getSigningTime();
        }
        if (objectId.equals(OidRegistry.signingCertificate)) {
            return ssp.getSigningCertificate();
        }
        if (objectId.equals(OidRegistry.policyId)) {
            return ssp.getSignaturePolicyIdentifier();
        }

        return null;
    }

    /**
     * Returns the DataObjectFormat list only for fieldName 'dataObjectFormat'. Any other name, or
     * a missing level of the property tree, gives null.
     */
    public static List<XMLStructure> getDataObjectFormatList(XAdESSignature signature, String fieldName) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) {
            return null;
        }
        SignedProperties sp = qp.getSignedProperties();
        if (null == sp) {
            return null;
        }
        SignedDataObjectProperties sdop = sp.getSignedDataObjectProperties();
        if (null == sdop) {
            return null;
        }

        if (fieldName.equals("dataObjectFormat")) {
            return sdop.getDataObjectFormats();
        }

        return null;
    }

    /**
     * Creates new DataObjectFormat objects from the signature's own, reusing description, object
     * identifier, MIME type, encoding and ObjectReference URI unchanged, without the Id remapping
     * that copyDataObjectFormat does. The result is empty when there are none, and each format
     * must have an ObjectReference.
     */
    public static List<DataObjectFormat> copyDataObjectFormats(XAdESSignature signature) {
        List copy = new ArrayList();
        List oldDataObjectFormatList = getDataObjectFormatList(signature, "dataObjectFormat");
        if (null != oldDataObjectFormatList) {
            QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            for (DataObjectFormat oldDataObjectFormatInstance : (List<DataObjectFormat>) oldDataObjectFormatList) {
                DataObjectFormat dof = qpf.newDataObjectFormat(oldDataObjectFormatInstance.getDescription(), oldDataObjectFormatInstance.getObjectIdentifier(), oldDataObjectFormatInstance.getMIMEType(), oldDataObjectFormatInstance.getEncoding(), oldDataObjectFormatInstance.getObjectReference().getURI());
                copy.add(dof);
            }
        }
        return copy;
    }

    /**
     * Collects the signed signature properties that are present, in a fixed order: policy
     * identifier, production place, signer role, signing certificate, signing time. A null
     * signature is rejected with IllegalArgumentException.
     */
    public static List<Object> getSignedPropertiesList(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        List resultList = new ArrayList();
        QualifyingProperties qProperties = signature.getQualifyingProperties();
        if (qProperties != null) {
            SignedProperties signedProperties = qProperties.getSignedProperties();
            if (signedProperties != null) {
                SignedSignatureProperties signedSignatureProperies = signedProperties.getSignedSignatureProperties();
                if (signedSignatureProperies != null) {
                    resultList.add(signedSignatureProperies.getSignaturePolicyIdentifier());
                    resultList.add(signedSignatureProperies.getSignatureProductionPlace());
                    resultList.add(signedSignatureProperies.getSignerRole());
                    resultList.add(signedSignatureProperies.getSigningCertificate());
                    resultList.add(signedSignatureProperies.getSigningTime());
                }
            }
        }

        // List.remove(Object) removes one null per call and returns true while any remain, so this
        // empty loop strips every null entry.
        while (resultList.remove(null)) {
        }

        return resultList;
    }

    /**
     * Concatenates, in this order: all-data-objects time stamps, commitment type indications,
     * DataObjectFormats, then individual data object time stamps. Nulls are stripped at the end.
     */
    public static List<Object> getSignedDataObjectList(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        List resultList = new ArrayList();
        QualifyingProperties qProperties = signature.getQualifyingProperties();
        if (qProperties != null) {
            SignedProperties sP = qProperties.getSignedProperties();
            if (sP != null) {
                SignedDataObjectProperties signedDataObjectProperties = sP.getSignedDataObjectProperties();
                if (signedDataObjectProperties != null) {
                    List resultPropertyList = null;
                    if (null != (resultPropertyList = signedDataObjectProperties.getAllDataObjectsTimeStamps())) {
                        resultList.addAll(resultPropertyList);
                    }
                    if (null != (resultPropertyList = signedDataObjectProperties.getCommitmentTypeIndications())) {
                        resultList.addAll(resultPropertyList);
                    }
                    if (null != (resultPropertyList = signedDataObjectProperties.getDataObjectFormats())) {
                        resultList.addAll(resultPropertyList);
                    }
                    if (null != (resultPropertyList = signedDataObjectProperties.getIndividualDataObjectsTimeStamps())) {
                        resultList.addAll(resultPropertyList);
                    }
                }
            }
        }

        while (resultList.remove(null)) {
        }

        return resultList;
    }

    /**
     * Returns the unsigned data object properties as a flat list, empty when any level is missing.
     */
    public static List<Object> getUnsignedDataObjectList(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        List resultList = new ArrayList();
        QualifyingProperties qProperties = signature.getQualifyingProperties();
        if (qProperties != null) {
            UnsignedProperties uProperties = qProperties.getUnsignedProperties();
            if (uProperties != null) {
                UnsignedDataObjectProperties uDOP = uProperties.getUnsignedDataObjectProperties();
                List resultPropertyList = null;
                if ((uDOP != null) && (null != (resultPropertyList = uDOP.getUnsignedDataObjectProperties()))) {
                    resultList.addAll(resultPropertyList);
                }
            }
        }

        while (resultList.remove(null)) {
        }

        return resultList;
    }

    /**
     * Flattens every unsigned signature property into one list ordered by kind: archive time
     * stamps, attribute authorities cert values, attribute certificate refs, attribute revocation
     * refs, attribute revocation values, certificate values, complete certificate refs, complete
     * revocation refs, counter-signatures, refs time stamps, revocation values, signature time
     * stamps. The order follows this grouping, not positions in the document.
     */
    public static List<Object> getUnsignedSignatureList(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        List resultList = new ArrayList();
        QualifyingProperties qProperties = signature.getQualifyingProperties();
        if (qProperties != null) {
            UnsignedProperties uProperties = qProperties.getUnsignedProperties();
            if (uProperties != null) {
                UnsignedSignatureProperties uSP = uProperties.getUnsignedSignatureProperties();
                if (uSP != null) {
                    List resultPropertyListList = null;
                    if (null != (resultPropertyListList = uSP.getArchiveTimeStamps())) {
                        resultList.addAll(resultPropertyListList);
                    }
                    AttrAuthoritiesCertValues res = null;
                    if (null != (res = uSP.getAttrAuthoritiesCertValues())) {
                        resultList.add(res);
                    }
                    AttributeCertificateRefs ats = null;
                    if (null != (ats = uSP.getAttributeCertificateRefs())) {
                        resultList.add(ats);
                    }
                    AttributeRevocationRefs att = null;
                    if (null != (att = uSP.getAttributeRevocationRefs())) {
                        resultList.add(att);
                    }
                    AttributeRevocationValues atr = null;
                    if (null != (atr = uSP.getAttributeRevocationValues())) {
                        resultList.add(atr);
                    }
                    CertificateValues cv = null;
                    if (null != (cv = uSP.getCertificateValues())) {
                        resultList.add(cv);
                    }
                    CompleteCertificateRefs ccr = null;
                    if (null != (ccr = uSP.getCompleteCertificateRefs())) {
                        resultList.add(ccr);
                    }
                    CompleteRevocationRefs crr = null;
                    if (null != (crr = uSP.getCompleteRevocationRefs())) {
                        resultList.add(crr);
                    }
                    if (null != (resultPropertyListList = uSP.getCounterSignatures())) {
                        resultList.addAll(resultPropertyListList);
                    }
                    if (null != (resultPropertyListList = uSP.getRefsTimeStamps())) {
                        resultList.addAll(resultPropertyListList);
                    }
                    RevocationValues rv = null;
                    if (null != (rv = uSP.getRevocationValues())) {
                        resultList.add(rv);
                    }
                    if (null != (resultPropertyListList = uSP.getSignatureTimeStamps())) {
                        resultList.addAll(resultPropertyListList);
                    }
                }
            }
        }

        while (resultList.remove(null)) {
        }

        return resultList;
    }

    /**
     * True when getSignedPropertyValue finds a non-null value, so only signing time, signing
     * certificate and policy identifier can ever report present.
     */
    public static boolean hasSignedProperty(XAdESSignature signature, ObjectID objectId) {
        return getSignedPropertyValue(signature, objectId) != null;
    }

    /**
     * True when getUnsignedPropertyValues returns at least one entry for the OID.
     */
    public static boolean hasUnsignedProperty(XAdESSignature signature, ObjectID objectId) {
        return getUnsignedPropertyValues(signature, objectId).size() > 0;
    }

    /**
     * Returns the archive time stamp with the latest token time, or null if there is none. Only a
     * strictly later time replaces the current choice, so on equal times the earlier entry of the
     * sorted list is kept.
     */
    public static ArchiveTimeStamp getLatestArchiveTimeStamp(XAdESSignature signature) {
        List tstList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_archiveTimestamp);
        ArchiveTimeStamp latestTimeStamp = null;

        for (ArchiveTimeStamp timeStamp : (List<ArchiveTimeStamp>) tstList) {
            if (null == latestTimeStamp) {
                latestTimeStamp = timeStamp;
            } else if (latestTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) < 0) {
                latestTimeStamp = timeStamp;
            }
        }

        return latestTimeStamp;
    }

    /**
     * Returns the single RefsOnlyTimeStamp, or null when there is none; more than one is rejected
     * with RuntimeException. getUnsignedPropertyValues returns an empty list rather than null, and
     * for an empty list the loop leaves the result null.
     */
    public static RefsOnlyTimeStamp getLatestRefsOnlyTimeStamp(XAdESSignature signature) {
        List tstList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certCRLTimestamp);
        if (null == tstList) {
            return null;
        }
        if (tstList.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
        }

        RefsOnlyTimeStamp latestTimeStamp = null;
        for (RefsOnlyTimeStamp timeStamp : (List<RefsOnlyTimeStamp>) tstList) {
            if (null == latestTimeStamp) {
                latestTimeStamp = timeStamp;
            } else if (latestTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                latestTimeStamp = timeStamp;
            }
        }

        return latestTimeStamp;
    }

    /**
     * Applies the same single-entry rule as getLatestRefsOnlyTimeStamp to SigAndRefs time stamps.
     */
    public static SigAndRefsTimeStamp getLatestSigAndRefsTimeStamp(XAdESSignature signature) {
        List tstList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_escTimeStamp);
        if (null == tstList) {
            return null;
        }
        if (tstList.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
        }

        SigAndRefsTimeStamp latestTimeStamp = null;
        for (SigAndRefsTimeStamp timeStamp : (List<SigAndRefsTimeStamp>) tstList) {
            if (null == latestTimeStamp) {
                latestTimeStamp = timeStamp;
            } else if (latestTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                latestTimeStamp = timeStamp;
            }
        }

        return latestTimeStamp;
    }

    /**
     * Applies the same single-entry rule to signature time stamps; a signature with two or more
     * throws RuntimeException.
     */
    public static SignatureTimeStamp getLatestSignatureTimeStamp(XAdESSignature signature) {
        List<SignatureTimeStamp> tstList = getUnsignedPropertyValues(signature, OidRegistry.timeStampToken);
        if (null == tstList) {
            return null;
        }
        if (tstList.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
        }

        SignatureTimeStamp latestTimeStamp = null;
        for (SignatureTimeStamp timeStamp : tstList) {
            if (null == latestTimeStamp) {
                latestTimeStamp = timeStamp;
            } else if (latestTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                latestTimeStamp = timeStamp;
            }
        }

        return latestTimeStamp;
    }

    /**
     * Returns the minimum token time over all archive time stamps, or null when there are none.
     */
    public static Date getEarliestArchiveTimeDate(XAdESSignature signature) {
        List tstList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_archiveTimestamp);
        Date result = null;
        for (ArchiveTimeStamp tst : (List<ArchiveTimeStamp>) tstList) {
            if (null == result) {
                result = tst.getTimeStampToken().getTime();
            } else if (result.compareTo(tst.getTimeStampToken().getTime()) > 0) {
                result = tst.getTimeStampToken().getTime();
            }
        }
        return result;
    }

    /**
     * Returns the minimum token time over all signature time stamps, or null when there are none.
     */
    public static Date getEarliestSignatureTimeDate(XAdESSignature signature) {
        List<SignatureTimeStamp> tstList = getUnsignedPropertyValues(signature, OidRegistry.timeStampToken);
        Date result = null;
        for (SignatureTimeStamp timeStamp : tstList) {
            if (null == result) {
                result = timeStamp.getTimeStampToken().getTime();
            } else if (result.compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                result = timeStamp.getTimeStampToken().getTime();
            }
        }
        return result;
    }

    /**
     * Obtains a SignatureTimeStamp token for signature and appends it to its unsigned properties.
     * A PolicyTimeStampProcessor wrapping the configured TimeStampService and the policy goes into
     * the extension context under the TimeStampProcessor key. The element's Id is
     * 'SignatureTimeStamp' plus randomId, without the checksum buildIdWithChecksum would add. A
     * processor-recorded failure wins over the library's exception and is rethrown by cause:
     * TimeStampException and CodedException as they are, others wrapped as EXTERNAL_EXCEPTION, a
     * missing cause as UNEXPECTED_EXCEPTION.
     */
    public static SignatureTimeStamp addSignatureTimeStamp(
            Document document, 
            XAdESSignature signature, 
            String randomId, 
            XMLSignaturePolicy policy,
            boolean qualified,
            ProcertumProperties procertumProperties)
            throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException,
            CodedException, javax.xml.xpath.XPathExpressionException {
        LOG.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId());

        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qualPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        TimeStampService timeStamper = TimeStampServiceFactory.getInstance();
        PolicyTimeStampProcessor processor = new PolicyTimeStampProcessor(timeStamper, policy, qualified, procertumProperties);
        SignatureTimeStamp sigTST = qualPropertiesFactory.newSignatureTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec) null),
                "SignatureTimeStamp" + randomId,
                null);
        DOMExtensionContext context = new DOMExtensionContext();
        // Reference caching is off here, as in the other add methods except addRefsOnlyTimeStamp,
        // which turns it on.
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);
        // every element with an Id attribute is registered so that references resolve
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if ((nl.item(i).getNodeType() == Node.ELEMENT_NODE) && (((Element) nl.item(i)).hasAttribute("Id"))) {
                context.setIdAttributeNS((Element) nl.item(i), null, "Id");
            }
        }
        try {
            // The processor's recorded exception is checked both in the catch block and after a
            // normal return, so a token failure it recorded is reported either way.
            signature.appendSignatureTimeStamp(sigTST, context);
        } catch (Throwable ex) {

            if (processor.getLastException() != null) {
                // getLastException holds a wrapper, and its cause is the failure that gets
                // classified.
                Throwable cause = processor.getLastException().getCause();
                if (cause == null) {
                    throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
                }
                if (cause instanceof TimeStampException) {
                    throw ((TimeStampException) cause);
                }
                if (cause instanceof CodedException) {
                    throw ((CodedException) cause);
                }
                throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
            }

            // Without a recorded processor failure, runtime exceptions pass through unchanged, and
            // anything else, Errors included, is wrapped as EXTERNAL_EXCEPTION.
            if (ex instanceof RuntimeException) {
                throw ((RuntimeException) ex);
            }
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        if (processor.getLastException() != null) {
            Throwable cause = processor.getLastException().getCause();
            if (cause == null) {
                throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
            }
            if (cause instanceof TimeStampException) {
                throw ((TimeStampException) cause);
            }
            if (cause instanceof CodedException) {
                throw ((CodedException) cause);
            }
            throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
        }
        LOG.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId() + " zakończone");
        return sigTST;
    }

    /**
     * Follows the same flow and error mapping as addSignatureTimeStamp, but appends a
     * RefsOnlyTimeStamp with a checksummed Id through appendValidationRefsTimeStamp, and enables
     * reference caching in the context.
     */
    public static void addRefsOnlyTimeStamp(
            Document document, 
            XAdESSignature mainSignature, 
            String randomId, 
            XMLSignaturePolicy policy,
            boolean qualified,
            ProcertumProperties procertumProperties)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CodedException, javax.xml.xpath.XPathExpressionException {
        LOG.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + mainSignature.getId());

        TimeStampService timeStamper = TimeStampServiceFactory.getInstance();
        PolicyTimeStampProcessor processor = new PolicyTimeStampProcessor(timeStamper, policy, qualified, procertumProperties);
        RefsOnlyTimeStamp refsTST = createRefsOnlyTimeStamp(mainSignature, randomId);
        DOMExtensionContext context = new DOMExtensionContext();
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) nl.item(i)).hasAttribute("Id")) {
                    context.setIdAttributeNS((Element) nl.item(i), null, "Id");
                }
            }
        }
        try {
            mainSignature.appendValidationRefsTimeStamp(refsTST, context);
        } catch (Throwable ex) {

            if (processor.getLastException() != null) {
                Throwable cause = processor.getLastException().getCause();
                if (cause == null) {
                    throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
                }
                if (cause instanceof TimeStampException) {
                    throw ((TimeStampException) cause);
                }
                if (cause instanceof CodedException) {
                    throw ((CodedException) cause);
                }
                throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
            }

            if (ex instanceof RuntimeException) {
                throw ((RuntimeException) ex);
            }
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        if (processor.getLastException() != null) {
            Throwable cause = processor.getLastException().getCause();
            if (cause == null) {
                throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
            }
            if (cause instanceof TimeStampException) {
                throw ((TimeStampException) cause);
            }
            if (cause instanceof CodedException) {
                throw ((CodedException) cause);
            }
            throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
        }
        LOG.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + mainSignature.getId() + " zakończone");
    }

    /**
     * Follows the same flow as addRefsOnlyTimeStamp for a SigAndRefsTimeStamp, also through
     * appendValidationRefsTimeStamp, but with reference caching off.
     */
    public static void addSigAndRefsTimeStamp(
            Document document, 
            XAdESSignature mainSignature, 
            String randomId, 
            XMLSignaturePolicy policy, 
            boolean qualified, 
            ProcertumProperties procertumProperties)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CodedException, javax.xml.xpath.XPathExpressionException {
        LOG.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + mainSignature.getId());

        TimeStampService timeStamper = TimeStampServiceFactory.getInstance();
        PolicyTimeStampProcessor processor = new PolicyTimeStampProcessor(timeStamper, policy, qualified, procertumProperties);
        SigAndRefsTimeStamp refsTST = createSigAndRefsTimeStamp(mainSignature, randomId);
        DOMExtensionContext context = new DOMExtensionContext();
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) nl.item(i)).hasAttribute("Id")) {
                    context.setIdAttributeNS((Element) nl.item(i), null, "Id");
                }
            }
        }
        try {
            mainSignature.appendValidationRefsTimeStamp(refsTST, context);
        } catch (Throwable ex) {

            if (processor.getLastException() != null) {
                Throwable cause = processor.getLastException().getCause();
                if (cause == null) {
                    throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
                }
                if (cause instanceof TimeStampException) {
                    throw ((TimeStampException) cause);
                }
                if (cause instanceof CodedException) {
                    throw ((CodedException) cause);
                }
                throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
            }

            if (ex instanceof RuntimeException) {
                throw ((RuntimeException) ex);
            }
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        if (processor.getLastException() != null) {
            Throwable cause = processor.getLastException().getCause();
            if (cause == null) {
                throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
            }
            if (cause instanceof TimeStampException) {
                throw ((TimeStampException) cause);
            }
            if (cause instanceof CodedException) {
                throw ((CodedException) cause);
            }
            throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
        }
        LOG.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + mainSignature.getId() + " zakończone");
    }

    /**
     * Follows the same flow for an ArchiveTimeStamp with two additions. baseURI is set on the
     * context so relative reference URIs resolve against it. A caller's URIDereferencer, when
     * given, replaces the default one so the data of references outside the document can be
     * supplied.
     */
    public static void addArchiveTimeStamp(
            Document document, 
            XAdESSignature mainSignature, 
            String randomId, 
            XMLSignaturePolicy policy, 
            boolean qualified, 
            String baseURI, 
            URIDereferencer dereferencer,
            ProcertumProperties procertumProperties)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CodedException, javax.xml.xpath.XPathExpressionException {
        LOG.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + mainSignature.getId());

        TimeStampService timeStamper = TimeStampServiceFactory.getInstance();
        PolicyTimeStampProcessor processor = new PolicyTimeStampProcessor(timeStamper, policy, qualified, procertumProperties);
        ArchiveTimeStamp archiveTST = createArchiveTimeStamp(mainSignature, randomId);
        DOMExtensionContext context = new DOMExtensionContext();
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
        context.setBaseURI(baseURI);
        if (null != dereferencer) {
            context.setURIDereferencer(dereferencer);
        }
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", processor);
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) nl.item(i)).hasAttribute("Id")) {
                    context.setIdAttributeNS((Element) nl.item(i), null, "Id");
                }
            }
        }
        try {
            mainSignature.appendArchiveTimeStamp(archiveTST, context);
        } catch (Throwable ex) {

            if (processor.getLastException() != null) {
                Throwable cause = processor.getLastException().getCause();
                if (cause == null) {
                    throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
                }
                if (cause instanceof TimeStampException) {
                    throw ((TimeStampException) cause);
                }
                if (cause instanceof CodedException) {
                    throw ((CodedException) cause);
                }
                throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
            }

            if (ex instanceof RuntimeException) {
                throw ((RuntimeException) ex);
            }
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());

        }
        if (processor.getLastException() != null) {
            Throwable cause = processor.getLastException().getCause();
            if (cause == null) {
                throw new CodedException(ErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
            }
            if (cause instanceof TimeStampException) {
                throw ((TimeStampException) cause);
            }
            if (cause instanceof CodedException) {
                throw ((CodedException) cause);
            }
            throw new CodedException(cause, ErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
        }
        LOG.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + mainSignature.getId() + " zakończone");
    }

    /**
     * Returns the earliest token time among the given stamps, skipping null stamps, stamps without
     * a token and tokens without a time; null when none remain. Example: 10:00, a null stamp and
     * 09:30 give 09:30. Only a strictly earlier time replaces the current one, so ties keep the
     * first.
     */
    public static Date getEarliestTime(XAdESTimeStamp... result) {
        Date earliestTime = null;
        for (XAdESTimeStamp timestamp : result) {
            if (null != timestamp) {
                TimeStampToken tst = timestamp.getTimeStampToken();
                if (null != tst) {
                    Date time = tst.getTime();
                    if (null != time) {
                        if ((null == earliestTime) || (earliestTime.after(time))) {
                            earliestTime = time;
                        }
                    }
                }
            }
        }
        return earliestTime;
    }

    /**
     * Returns the first, and only, CertificateValues from the unsigned properties, or null. A null
     * signature is rejected.
     */
    public static CertificateValues getCertificateValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CertificateValues cv = null;
        List cvList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certValues);
        if (cvList.size() > 0) {
            cv = (CertificateValues) cvList.get(0);
        }

        return cv;
    }

    /**
     * Returns the RevocationValues of the signature, or null when absent. A null signature is
     * rejected.
     */
    public static RevocationValues getRevocationValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        List revValList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_revocationValues);
        RevocationValues rv = null;
        if (revValList.size() > 0) {
            rv = (RevocationValues) revValList.get(0);
        }

        return rv;
    }

    /**
     * Returns the CompleteCertificateRefs of the signature, or null when absent. A null signature
     * is rejected.
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CompleteCertificateRefs ccr = null;
        List certRefsList = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certificaterefs);
        if (certRefsList.size() > 0) {
            ccr = (CompleteCertificateRefs) certRefsList.get(0);
        }

        return ccr;
    }

    /**
     * Returns a new list of the archive time stamps, already ordered earliest first by token time,
     * by getUnsignedPropertyValues.
     */
    public static List<ArchiveTimeStamp> listArchiveTimeStamps(XAdESSignature signature) {
        List archiveTimeStampList = new ArrayList();

        List previousTimeStamps = getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_archiveTimestamp);
        for (ArchiveTimeStamp previousTimeStamp : (List<ArchiveTimeStamp>) previousTimeStamps) {
            archiveTimeStampList.add(previousTimeStamp);
        }

        return archiveTimeStampList;
    }

    /**
     * Checks that each CRL and OCSP response was issued more than the policy's caution period
     * after startTime, the moment of the signature or its time stamp. Example: with a one-hour
     * period and startTime 12:00, a CRL issued at 12:30 or exactly 13:00 fails, and one issued at
     * 13:05 passes. The check is skipped when the policy defines no caution period, and a null
     * list is skipped on its own. CRLs are checked before OCSP responses, and the first too-early
     * item throws.
     */
    public static void verifyCautionPeriodForRevocation(List<X509CRL> crlVals,
            List<byte[]> ocspVals, Date startTime, PolicyConfig policyInfo) throws CodedException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' mustn't be null");
        }

        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        if (null == cautionPeriod) {
            LOG.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
            return;
        }

        if (null != crlVals) {
            verifyCrlListCautionPeriod(crlVals, startTime, cautionPeriod);
        }
        if (null != ocspVals) {
            verifyOcspListCautionPeriod(ocspVals, startTime, cautionPeriod);
        }

    }

    /**
     * Checks raw DER OCSP responses. Null or empty entries are only logged as warnings and
     * skipped; the rest go to verifyOcspBytesCautionPeriod.
     */
    static void verifyOcspListCautionPeriod(List<byte[]> ocspVals, Date startTime, DeltaTime cautionPeriod) throws CodedException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            LOG.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (byte[] ocspVal : ocspVals) {
            if ((null == ocspVal) || (0 == ocspVal.length)) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
            } else {
                verifyOcspBytesCautionPeriod(ocspVal, startTime, cautionPeriod);
            }
        }
    }

    /**
     * Works like verifyOcspListCautionPeriod on encapsulated values, taking the DER bytes from
     * each. Null values and empty bytes are warned about and skipped.
     */
    static void verifyOcspValuesCautionPeriod(List<EncapsulatedOCSPValue> ocspVals, Date startTime, DeltaTime cautionPeriod) throws CodedException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            LOG.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (EncapsulatedOCSPValue value : ocspVals) {
            if (null == value) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null");
                continue;
            }
            byte[] ocspValBytes = value.getOCSPResponse();
            if ((null == ocspValBytes) || (0 == ocspValBytes.length)) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
            } else {
                verifyOcspBytesCautionPeriod(ocspValBytes, startTime, cautionPeriod);
            }
        }
    }

    /**
     * Compares the OCSP response's producedAt with startTime. A null startTime fails with the
     * no-reference-time code, since there is nothing to count the period from. Bytes that do not
     * parse, or are not a BasicOCSPResponse, become CodedException with CODING_ERROR.
     */
    private static void verifyOcspBytesCautionPeriod(byte[] ocspVal, Date startTime, DeltaTime cautionPeriod) throws CodedException {
        if ((null == ocspVal) || (0 == ocspVal.length)) {
            throw new IllegalArgumentException("'ocspBytes' mustn't be null nor empty");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sprawdzanie, czy data wydania OCSP przypada po upływie cautionPeriod od zadanej daty (startTime: " + startTime + "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }

        if (null == startTime) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(ErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }
        try {
            OCSPResponse ocspResponse = new OCSPResponse(ocspVal);
            // getResponse() must yield a BasicOCSPResponse; any other type ends in the
            // ClassCastException handler below.
            BasicOCSPResponse basicOcspResponse = (BasicOCSPResponse) ocspResponse.getResponse();
            // A null result from calculateDeltaTime fails the check as well.
            DeltaTime deltaTimeTest = DeltaTime.calculateDeltaTime(startTime, basicOcspResponse.getProducedAt());
            // the OCSP response must be produced later than the caution period after startTime
            if ((deltaTimeTest == null) || (deltaTimeTest.compare(cautionPeriod) <= 0)) {
                LOG.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem odpowiedzi OCSP");
                throw new UniXAdESVerifyException(ErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil.formatDeltaTime(cautionPeriod));
            }
        } catch (ClassCastException ex) {
            throw new CodedException(ex, ErrorCode.CODING_ERROR);
        } catch (UnknownResponseException ex) {
            throw new CodedException(ex, ErrorCode.CODING_ERROR);
        } catch (CodingException ex) {
            throw new CodedException(ex, ErrorCode.CODING_ERROR);
        }
    }

    /**
     * Checks each CRL in the list. Null entries are warned about and skipped; the first CRL issued
     * too early throws.
     */
    private static void verifyCrlListCautionPeriod(List<X509CRL> crlVals, Date startTime, DeltaTime cautionPeriod) throws UniXAdESVerifyException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        if (null == crlVals) {
            LOG.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }

        for (X509CRL crl : crlVals) {
            if (null == crl) {
                LOG.warn("kolekcja CRL zawiera null");
            } else {
                verifyCrlCautionPeriod(crl, startTime, cautionPeriod);
            }
        }
    }

    /**
     * Works like verifyCrlListCautionPeriod on encapsulated values. A null value, or a value
     * without a CRL, is warned about and skipped.
     */
    static void verifyCrlValuesCautionPeriod(List<EncapsulatedCRLValue> crlVals, Date startTime, DeltaTime cautionPeriod) throws UniXAdESVerifyException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        if (null == crlVals) {
            LOG.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }

        for (EncapsulatedCRLValue value : crlVals) {
            if ((null != value) && (null != value.getCRL())) {
                verifyCrlCautionPeriod(value.getCRL(), startTime, cautionPeriod);
            } else {
                LOG.warn("kolekcja CRL zawiera null");
            }
        }
    }

    /**
     * Compares the CRL's issue time with startTime under the same rules as the OCSP check. A null
     * CRL is rejected with IllegalArgumentException, and a null startTime throws the
     * no-reference-time error.
     */
    private static void verifyCrlCautionPeriod(X509CRL crl, Date startTime, DeltaTime cautionPeriod) throws UniXAdESVerifyException {
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sprawdzanie, czy data wydania CRL przypada po upływie cautionPeriod od zadanej daty (CRL: " + CrlFormatter.getIssuerAndThisUpdate(crl) + "; startTime: " + startTime + "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }

        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }

        if (null == startTime) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(ErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }

        // thisUpdate, the CRL's issue time, is the end of the measured interval, and startTime is
        // its beginning.
        DeltaTime deltaTimeTest = DeltaTime.calculateDeltaTime(startTime, crl.getThisUpdate());
        // the CRL must be issued later than the caution period after startTime
        if ((deltaTimeTest == null) || (deltaTimeTest.compare(cautionPeriod) <= 0)) {
            LOG.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem listy CRL");
            throw new UniXAdESVerifyException(ErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil.formatDeltaTime(cautionPeriod));
        }
    }

    /**
     * Maps the defaultSignatureAlg setting, trimmed and case-insensitive, to an RSA signature URI
     * with SHA-256, SHA-384, SHA-512, SHA-1 or MD5. A missing, blank or unknown value logs a
     * warning and falls back to RSA with SHA-256, so 'ecdsa_sha256', for example, still produces
     * an RSA-SHA256 SignedInfo.
     */
    private static String getSignatureAlgorithmUri(ProcertumProperties signingProperties) {
        String alg = StringUtils.trimToEmpty(signingProperties.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg"));
        if (alg.equalsIgnoreCase("RSA_SHA256")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
        if (alg.equalsIgnoreCase("RSA_SHA384")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
        }
        if (alg.equalsIgnoreCase("RSA_SHA512")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
        }
        if (alg.equalsIgnoreCase("RSA_SHA1")) {
            return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        }
        if (alg.equalsIgnoreCase("RSA_MD5")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
        }
        LOG.warn(String.format("Nieobsługiwany algorytm podpisu: %s. Zostanie użyty domyślny RSA_SHA256", alg));
        return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    }

    /**
     * Maps defaultDigestAlg, default SHA256, trimmed and case-insensitive, to a digest URI;
     * unknown values log a warning and fall back to SHA-256. Example: ' sha384 ' gives the SHA-384
     * URI. The SignedProperties reference, CertIDs, revocation refs and the policy digest built in
     * this class all use this one setting.
     */
    public static String getDigestAlgorithmUri(ProcertumProperties signingProperties) {
        String alg = StringUtils.trimToEmpty(signingProperties.getProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256"));
        if (alg.equalsIgnoreCase("SHA1")) {
            return "http://www.w3.org/2000/09/xmldsig#sha1";
        }
        if (alg.equalsIgnoreCase("SHA256")) {
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        }
        if (alg.equalsIgnoreCase("SHA384")) {
            return "http://www.w3.org/2001/04/xmldsig-more#sha384";
        }
        if (alg.equalsIgnoreCase("SHA512")) {
            return "http://www.w3.org/2001/04/xmlenc#sha512";
        }
        if (alg.equalsIgnoreCase("MD5")) {
            return "http://www.w3.org/2001/04/xmldsig-more#md5";
        }
        LOG.warn(String.format("Nieobsługiwany algorytm skrótu: %s. Zostanie użyty domyślny SHA256", alg));
        return "http://www.w3.org/2001/04/xmlenc#sha256";
    }

    /**
     * Returns a fresh DOM QualifyingPropertiesFactory on a new IAIK provider instance on every
     * call, like the factories the other methods create inline.
     */
    public static QualifyingPropertiesFactory createFactory() {
        return QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
    }

    /**
     * Builds a DataObjectFormat for a signer's declaration, identified by a fixed OID-as-URI
     * identifier with one documentation reference and a fixed description. The values reach
     * createDataObjectFormat in the order id, null, '#' plus the reference's Id, then the
     * identifier.
     */
    public static DataObjectFormat createSignersDeclarationFormat(String id, javax.xml.crypto.dsig.Reference reference) {
        QualifyingPropertiesFactory qf = createFactory();
        List uris = new ArrayList();
        uris.add("http://www.vendor.example/OIDAsURI/signersDeclaration.pdf");
        ObjectIdentifier oid = qf.newObjectIdentifier("http://www.vendor.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2", Identifier.Qualifier.OID_AS_URI, "Deklaracje podpisującego", uris);
        return createDataObjectFormat(id, null, "#" + reference.getId(), oid);
    }

    /**
     * Matches the signature's ds:Object entries by Id; id may be given with or without a leading
     * '#'. Objects without an Id are skipped, and null is returned when none matches.
     */
    public static XMLObject findXMLObjectById(XAdESSignature signature, String id) {
        if (id.startsWith("#")) {
            id = id.substring(1);
        }
        List objectList = signature.getObjects();
        if (null != objectList) {
            Iterator objectListIt = objectList.iterator();
            while (objectListIt.hasNext()) {
                XMLObject object = (XMLObject) objectListIt.next();
                if (null != object.getId()) {
                    if (object.getId().equals(id)) {
                        return object;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unmarshals the top-level signatures of the document, so counter-signatures are not searched,
     * and returns the first Object with the given Id. Every call unmarshals again, so repeated
     * lookups repeat the work.
     */
    public static XMLObject findXMLObject(Document signatureDocument, String id) throws CodedException {
        try {
            if (id.startsWith("#")) {
                id = id.substring(1);
            }

            List xadesSignatureList = unmarshalSignatures(signatureDocument, true);
            Iterator signatureListIt = xadesSignatureList.iterator();
            while (signatureListIt.hasNext()) {
                XAdESSignature xadesSignature = (XAdESSignature) signatureListIt.next();
                XMLObject target = findXMLObjectById(xadesSignature, id);
                if (null != target) {
                    return target;
                }
            }
        } catch (MarshalException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        return null;
    }

    /**
     * Writes the content of an enveloping ds:Object signed by xadesSignature to outStream. The
     * reference is chosen by objectId; when objectId is null it is the single reference that is
     * not SignedProperties, and two or more such references count as none found. The reference URI
     * must be a '#' fragment. A text-only Object is written Base64-decoded when its Encoding is
     * the ds Base64 URI, otherwise as text; an Object with child elements has its children
     * serialized.
     */
    public static void writeSignedObjectContent(Document signatureDocument, XAdESSignature xadesSignature, String objectId, OutputStream outStream) throws IOException, CodedException {
        javax.xml.crypto.dsig.Reference objectRef = null;
        List referenceList = xadesSignature.getSignedInfo().getReferences();
        if (objectId != null) {
            Iterator referenceListIt = referenceList.iterator();
            while (referenceListIt.hasNext()) {
                javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) referenceListIt.next();
                if (objectId.equals(ref.getId())) {
                    objectRef = ref;
                    break;
                }
            }
        } else {
            // without an id the single reference other than SignedProperties is used
            List tempRefList = new ArrayList();
            Iterator referenceListIt = referenceList.iterator();
            while (referenceListIt.hasNext()) {
                javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) referenceListIt.next();
                if (!"http://uri.etsi.org/01903#SignedProperties".equals(ref.getType())) {
                    tempRefList.add(ref);
                }
            }
            if (tempRefList.size() == 1) {
                objectRef = (javax.xml.crypto.dsig.Reference) tempRefList.get(0);
            }
        }

        if (null == objectRef) {
            throw new IllegalArgumentException("Signature does not contain required Reference element");
        }
        String objectURI = objectRef.getURI();
        if (null == objectURI) {
            throw new IllegalArgumentException("Reference must not contain unspecified URI");
        }
        if (objectURI.equals("")) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        }
        if (!objectURI.startsWith("#")) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        }
        XMLObject object = findXMLObject(signatureDocument, objectURI);
        if (null == object) {
            throw new IllegalArgumentException("Can not find referenced XMLObject element");
        }

        try {
            org.w3c.dom.Node objectNode = ((DOMStructure) object).getNode();
            if (!DomUtils.hasElementNodes(objectNode)) {
                // hasElementNodes false means a text-only Object, and getFirstChild must then be
                // non-null, so an empty Object cannot be written.
                if ("http://www.w3.org/2000/09/xmldsig#base64".equals(((Element) objectNode).getAttribute("Encoding"))) {
                    Base64Codec.decode(objectNode.getFirstChild().getTextContent(), outStream);
                } else {
                    // getXmlEncoding is the encoding declared in the XML prolog and is null when
                    // none was declared; IOUtils then uses the platform default charset.
                    IOUtils.write(objectNode.getFirstChild().getTextContent(), outStream, signatureDocument.getXmlEncoding());
                }
            } else {
                DomUtils.serializeNodeListToStream(objectNode.getChildNodes(), outStream);
            }
        } catch (TransformerException ex) {
            throw new CodedException(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Checks that all top-level signatures cover the same data by comparing each one against the
     * first with compareSignatureReferences. Zero or one signature passes at once, and a single
     * mismatch fails the whole document.
     */
    public static boolean verifySignatureListReferences(Document signatureDocument) {
        LOG.debug("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES");

        LOG.debug("Pobieranie listy sygnatur równoważnych podpisu.");
        List<Element> sigList = findSignatureElements(signatureDocument.getDocumentElement());
        if (sigList.size() <= 1) {
            LOG.debug("Lista sygnatur równoważnych zawiera 1 sygnaturę");
            LOG.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
            return true;
        } else {
            Element sigA = sigList.get(0);
            for (int i = 1; i < sigList.size(); i++) {
                if (!compareSignatureReferences(sigA, sigList.get(i))) {
                    LOG.error("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES nie powiodła się");
                    return false;
                }
            }
        }
        LOG.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
        return true;
    }

    /**
     * For every signature and counter-signature, checks each direct counter-signature. It must
     * have a CountersignedSignature-typed reference whose URI is '#' plus the Id of the
     * countersigned SignatureValue. When it has SignedProperties, it must also have a
     * SignedProperties-typed reference pointing at that element's Id. A signature without
     * SignatureValue fails, only the first reference of each type is checked, and the first
     * violation returns false.
     */
    public static boolean verifyCountersignatureReferences(Document signatureDocument) {
        LOG.debug("Weryfikacja poprawności referencji kontrasygnat XAdES");

        LOG.debug("Pobieranie listy wszystkich sygnatur z podpisu");
        List<SignatureNode> sigList = collectSignatureNodes(signatureDocument.getDocumentElement(), 0);
        LOG.debug("Pobrano {} sygnatur", new Object[]{sigList.size()});

        for (SignatureNode node : sigList) {
            Element sig = node.getElement();

            LOG.debug("Weryfikacja kontrasygnat sygnatury Id: {}", new Object[]{sig.getAttribute("Id")});

            LOG.debug("Pobieranie elementu SignatureValue");
            Element signatureValue = getSignatureValueElement(sig);
            if (null == signatureValue) {
                LOG.info("Nie znaleziono elementu SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                return false;
            }
            LOG.debug("Pobrano element SignatureValue Id: {}", new Object[]{signatureValue.getAttribute("Id")});

            // An absent Id attribute reads as an empty string, so the expected URI is then just
            // '#'.
            String Id = signatureValue.getAttribute("Id");

            LOG.debug("Pobieranie kontrasygnat");
            // Only direct counter-signatures are checked in this pass; deeper ones are checked
            // when collectSignatureNodes yields them as their own entries.
            List<Element> csigList = findCounterSignatureElements(sig);
            LOG.debug("Pobrano {} kontrasygnat", new Object[]{csigList.size()});

            LOG.debug("Weryfikacja pobranych kontrasygnat");
            for (Element csig : csigList) {
                LOG.debug("Weryfikacja kontrasygnaty Id: {}", new Object[]{csig.getAttribute("Id")});

                LOG.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#CountersignedSignature");
                Element referenceToSignatureValue = findReferenceByType(csig, "http://uri.etsi.org/01903#CountersignedSignature");
                if (null == referenceToSignatureValue) {
                    LOG.info("Nie znaleziono szukanego elementu. weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }

                LOG.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignatureValue", new Object[]{referenceToSignatureValue.getAttribute("URI")});
                // The comparison is textual, so a URI that reaches the same element through a
                // different spelling fails.
                if (!referenceToSignatureValue.getAttribute("URI").equals("#" + Id)) {
                    LOG.info("Element nie wskazuje na element SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                } else {
                    LOG.debug("Element wskazuje na element SignatureValue");
                }

                LOG.debug("Pobieranie elementu SignedProperties kontrasygnaty");
                // A counter-signature without SignedProperties skips the second check and passes
                // on its CountersignedSignature reference alone.
                Element signedProperties = getSignedPropertiesElement(csig);
                if (null != signedProperties) {
                    LOG.debug("Znaleziono element SignedProperties (Id: {}) kontrasygnaty", new Object[]{signedProperties.getAttribute("Id")});

                    String signedPropertiesId = signedProperties.getAttribute("Id");

                    LOG.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#SignedProperties");
                    Element referenceToSignedProperties = findReferenceByType(csig, "http://uri.etsi.org/01903#SignedProperties");
                    if (null == referenceToSignedProperties) {
                        LOG.info("Nie znaleziono szukanego elementu, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                        return false;
                    }
                    LOG.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignedProperties", new Object[]{referenceToSignedProperties.getAttribute("URI")});
                    if (referenceToSignedProperties.getAttribute("URI").equals("#" + signedPropertiesId)) {
                        LOG.debug("Element wskazuje na element SignedProperties");
                    } else {
                        LOG.info("Element nie wskazuje na element SignedProperties, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                        return false;
                    }

                } else {
                    LOG.debug("Nie znaleziono elementu SignedProperties kontrasygnaty");
                }
            }
        }
        LOG.debug("Weryfikacja poprawności referencji kontrasygnat XAdES zakończona");
        return true;
    }

    /**
     * LSResourceResolver for schema validation. It serves bundled copies of the XMLDSig core
     * schema and the XAdES schema by namespace, read through the system class loader. Any other
     * namespace, or any failure such as a missing resource, returns null, which tells the parser
     * to use its default resolution.
     */
    static class SchemaResourceResolver implements LSResourceResolver {

        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
            try {
                if ((null != namespaceURI) && (namespaceURI.equals("http://www.w3.org/2000/09/xmldsig#"))) {
                    InputStream resourceAsStream = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/schema/xmldsig-core-schema.xsd");
                    try {
                        return new SchemaResourceInput(resourceAsStream, publicId, systemId, baseURI);
                    } finally {
                        // Closing in the finally block works because SchemaResourceInput copies
                        // the whole stream into memory in its constructor.
                        IOUtils.closeQuietly(resourceAsStream);
                    }
                } else if ((null != namespaceURI) && (namespaceURI.equals("http://uri.etsi.org/01903/v1.3.2#"))) {
                    InputStream resourceAsStream = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/XAdES.xsd");
                    try {
                        return new SchemaResourceInput(resourceAsStream, publicId, systemId, baseURI);
                    } finally {
                        IOUtils.closeQuietly(resourceAsStream);
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }
    }

    /**
     * In-memory LSInput. The content is copied once, and each call for a byte or character stream
     * returns a new stream over the same bytes, so the parser can read it more than once. Setters
     * for content, encoding and certified text do nothing; only base URI, public Id and system Id
     * can be changed.
     */
    static class SchemaResourceInput implements LSInput {

        private String publicId;
        private String systemId;
        private String baseURI;

        public SchemaResourceInput(InputStream input, String publicId, String systemId, String baseURI) throws IOException {
            content = IOUtils.toByteArray(input);
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
        }

        @Override
        public String getBaseURI() {
            return baseURI;
        }

        @Override
        public InputStream getByteStream() {
            return new ByteArrayInputStream(content);
        }

        @Override
        public boolean getCertifiedText() {
            return false;
        }

        @Override
        public Reader getCharacterStream() {
            // Character reading and getStringData decode the bytes with the platform default
            // charset, while getEncoding reports an empty string.
            return new InputStreamReader(new ByteArrayInputStream(content));
        }

        @Override
        public String getEncoding() {
            return "";
        }

        @Override
        public String getPublicId() {
            return publicId;
        }

        @Override
        public String getStringData() {
            return new String(content);
        }

        @Override
        public String getSystemId() {
            return systemId;
        }

        @Override
        public void setBaseURI(String baseURI) {
            this.baseURI = baseURI;
        }

        @Override
        public void setByteStream(InputStream byteStream) {
        }

        @Override
        public void setCertifiedText(boolean certifiedText) {
        }

        @Override
        public void setCharacterStream(Reader characterStream) {
        }

        @Override
        public void setEncoding(String encoding) {
        }

        @Override
        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        @Override
        public void setStringData(String stringData) {
        }

        @Override
        public void setSystemId(String systemId) {
            this.systemId = systemId;
        }

        /**
         * Holds the bytes of the schema resource, set once by the constructor and shared by every
         * stream handed out.
         */
        byte[] content;
    }

    /**
     * Result categories of getReferenceType. ENVELOPED covers both an empty URI and a
     * same-document fragment outside any Signature element.
     */
    public static enum ReferenceType {

        UNKNOWN,
        COUNTERSIGNATURE,
        SIGNED_PROPERTIES,
        BINARY_ENVELOPING,
        XML_ENVELOPING,
        ENVELOPED,
        DETACHED
    }

    /**
     * ErrorHandler that collects errors and fatal errors instead of throwing them, so every
     * validation problem can be reported together. Warnings are dropped, and messages starting
     * with the cvc-elt.1: prefix are not recorded.
     */
    static class SaxErrorCollector
            implements ErrorHandler {

        /**
         * getErrors returns this live list itself, so callers see entries added later.
         */
        List<SAXParseException> errors = new ArrayList<SAXParseException>();

        public List<SAXParseException> getErrors() {
            return errors;
        }

        @Override
        public void error(SAXParseException exception) {
            if (!exception.getMessage().startsWith("cvc-elt.1:")) {
                this.errors.add(exception);
            }
        }

        @Override
        public void fatalError(SAXParseException exception) {
            if (!exception.getMessage().startsWith("cvc-elt.1:")) {
                this.errors.add(exception);
            }
        }

        @Override
        public void warning(SAXParseException exception) {
        }
    }

    /**
     * Checks Ids of the form token, underscore, lowercase UUID, underscore, two hex digits: the
     * shape buildIdWithChecksum produces when randomId is an underscore followed by a lowercase
     * UUID. The pattern constants are assigned in the static block.
     */
    static class SignatureIdUtil {

        private static final String HEX_DIGIT;
        private static final String HEX_BYTE;
        private static final String HEX_GROUP_4;
        private static final String HEX_GROUP_2_A;
        private static final String HEX_GROUP_2_B;
        private static final String HEX_BYTE_A;
        private static final String HEX_BYTE_B;
        private static final String HEX_GROUP_6;
        private static final String UUID_PATTERN;
        private static final String TOKEN_PATTERN_A;
        private static final String TOKEN_PATTERN_B;
        private static final String HEX_BYTE_C;
        private static final String ID_WITH_CHECKSUM_PATTERN;

        // one-byte XOR of all bytes, written as hex
        public static String computeChecksum(String preIdentifier) {
            // The XOR runs over String.getBytes() in the platform default charset, so ASCII Ids
            // give the same checksum everywhere. Example: 'AB' gives 0x41 XOR 0x42 = 0x03.
            byte checksum = 0;

            for (byte b : preIdentifier.getBytes()) {
                checksum = (byte) (checksum ^ b);
            }

            return HexUtils.bytesToHex(new byte[]{checksum});
        }

        public static boolean isWellFormedId(String identifier) {
            if (null == identifier) {
                throw new IllegalArgumentException("Parameter id is null.");
            }

            // The pattern is compiled again on every call.
            Pattern pat = Pattern.compile(ID_WITH_CHECKSUM_PATTERN);

            Matcher m = pat.matcher(identifier);
            if (!m.matches()) {
                return false;
            }

            // Group 1 is everything before the final underscore (token, underscore, UUID) and
            // group 8 is the two hex digits after it. The checksum is recomputed over group 1 and
            // compared as a string; the pattern accepts only lowercase hex, so a match also needs
            // a lowercase recomputed value.
            String preIdentifier = m.group(1);
            String checksum = m.group(8);

            String calculatedChecksum = computeChecksum(preIdentifier);
            return calculatedChecksum.equals(checksum);
        }

        static {
            // UUID_PATTERN spells a lowercase UUID as 8-4-4-4-12 hex digits built from two-digit
            // groups. ID_WITH_CHECKSUM_PATTERN repeats the same text inline, wrapped by the token
            // group before it and the checksum group after it.
            HEX_DIGIT = "[0-9a-f]";
            HEX_BYTE = "[0-9a-f]{2}";
            HEX_GROUP_4 = "([0-9a-f]{2}){4}";
            HEX_GROUP_2_A = "([0-9a-f]{2}){2}";
            HEX_GROUP_2_B = "([0-9a-f]{2}){2}";
            HEX_BYTE_A = "[0-9a-f]{2}";
            HEX_BYTE_B = "[0-9a-f]{2}";
            HEX_GROUP_6 = "([0-9a-f]{2}){6}";
            UUID_PATTERN = "([0-9a-f]{2}){4}-([0-9a-f]{2}){2}-([0-9a-f]{2}){2}-[0-9a-f]{2}[0-9a-f]{2}-([0-9a-f]{2}){6}";
            TOKEN_PATTERN_A = "[0-9a-zA-Z_-]+";
            TOKEN_PATTERN_B = "[0-9a-zA-Z_-]+";
            HEX_BYTE_C = "[0-9a-f]{2}";
            ID_WITH_CHECKSUM_PATTERN = "(([0-9a-zA-Z_-]+)_(([0-9a-f]{2}){4}-([0-9a-f]{2}){2}-([0-9a-f]{2}){2}-[0-9a-f]{2}[0-9a-f]{2}-([0-9a-f]{2}){6}))_([0-9a-f]{2})";
        }
    }

    /**
     * Pairs a Signature element with its nesting depth: 0 for a signature found by
     * findSignatureElements, and n above 0 for an n-th level counter-signature, which
     * isCounterSignature reports as true.
     */
    static class SignatureNode {

        private Element element = null;
        private int level = 0;

        public SignatureNode(Element element, int level) {
            this.element = element;
            this.level = level;
        }

        public Element getElement() {
            return element;
        }

        public int getLevel() {
            return level;
        }

        public boolean isCounterSignature() {
            return level > 0;
        }
    }
}
