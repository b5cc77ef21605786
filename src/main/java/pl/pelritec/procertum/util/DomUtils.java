/*
 * Static helpers over W3C DOM trees. getNameSpaceMap collects prefix-to-URI pairs from a whole
 * element tree, and the private PrefixNamespaceContext wraps that map so it can resolve prefixes
 * for XPath. Other helpers look up elements by Id, name or namespace, filter children and
 * attributes, and remove nodes. Serialization goes through either a JAXP identity Transformer or
 * DOM Load-and-Save. For canonicalization, getAllChildNodes builds the flat node list that is fed
 * to the IAIK Canonicalizer, and compareDocuments compares the resulting bytes. The only shared
 * state is the static logger.
 */
package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * DOM utility
 */
public abstract class DomUtils {
    /**
     * Only compareElements uses this logger, and it writes every step and mismatch at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger(DomUtils.class);

    /**
     * Return prefixmap of namespaces for whole XML (element + childs)
     * 
     * @param element
     * @return Map<prefix,namespaceURI>
     */
    public static HashMap<String, String> getNameSpaceMap(Element element) {
	// The walk is depth-first. Each child's map is merged after the parent's own entry, so on a
	// prefix clash the entry met later in document order wins. For example, if root a:x is bound
	// to urn:1 and its child a:y to urn:2, the result is a->urn:2. Only element names are read;
	// namespaces of attributes and xmlns declarations that no element uses are not collected.
	HashMap<String, String> mapResult = new HashMap<String, String>();

	// add actual namespaceURI, it is not in getChildNodes()
	if (null != element.getNamespaceURI()) {
	    String nskey = element.getPrefix();
	    // An unprefixed element is stored under the literal key DefaultPrefix.
	    // PrefixNamespaceContext therefore resolves it only when a query uses that exact prefix,
	    // not the empty prefix.
	    if (null == nskey)
		nskey = "DefaultPrefix";
	    mapResult.put(nskey, element.getNamespaceURI());
	}

	// all childs
	NodeList nodes = element.getChildNodes();
	// Only element children are searched; text, comment and processing-instruction nodes have no
	// namespace to record.
	for (int i = 0; i < nodes.getLength(); i++) {
	    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
		mapResult.putAll(getNameSpaceMap((Element) nodes.item(i)));
	    }
	}
	return mapResult;
    }

    /**
     * Return prefixmap of namespaces for whole XML document (element + childs)
     * 
     * @param doc
     *            - document
     * @return Map<prefix,namespaceURI>
     */
    public static HashMap<String, String> getNameSpaceMap(Document doc) {
	// A document without a root element passes null to the element overload, which then fails on
	// the first method call.
	return getNameSpaceMap(doc.getDocumentElement());
    }

    /**
     * Create namespace context from dom element
     * 
     * @param element
     *            - dom element
     * @return initialized namespace context, call method
     *         setNamespaceContext(...)
     */
    public static NamespaceContext getNamespaceContext(Element element) {
	// The map is built once here, so later namespace changes in the tree are not seen by the
	// returned context.
	return new PrefixNamespaceContext(getNameSpaceMap(element));
    }

    /**
     * Create namespace context from dom document
     * 
     * @param document
     *            - dom document
     * @return initialized namespace context, call method
     *         setNamespaceContext(...)
     */
    public static NamespaceContext getNamespaceContext(Document document) {
	return new PrefixNamespaceContext(getNameSpaceMap(document));
    }

    /**
     * Wyszukuje element o podanym atrybucie Id (wyszukuje tylko atrybuty bez
     * prz.nazw, tj. Id, a nie wsu:Id)
     * 
     * @param el
     * @param id
     * @return Element lub null
     */
    public static Element getElementById(Element el, String id) {
	// The search is pre-order and depth-first, and only descendants are checked, never the element
	// passed in. The first match in document order is returned. The parameter el is reused as the
	// cursor.
	NodeList list = el.getChildNodes();
	for (int i = 0; i < list.getLength(); i++) {
	    // Node type 1 is Node.ELEMENT_NODE.
	    if (list.item(i).getNodeType() == 1) {
		el = (Element) list.item(i);
		// A null namespace means only an unqualified Id attribute matches. A qualified one such as
		// wsu:Id is never examined, and a null id never matches.
		if (el.hasAttributeNS(null, "Id") && el.getAttributeNS(null, "Id").equals(id)) {
		    return el;
		}
		// The whole subtree of this child is searched before the next sibling, which keeps the
		// document-order rule.
		el = getElementById(el, id);
		if (null != el)
		    return el;
	    }
	}
	return null;
    }

    /**
     * Wyszukuje element o podanym atrybucie Id (wyszukuje tylko atrybuty bez
     * prz.nazw, tj. Id, a nie wsu:Id)
     * 
     * @param doc
     * @param id
     * @return
     */
    public static Element getElementById(Document doc, String id) {
	// The search starts below the root, so a root carrying the Id is not returned.
	Element root = doc.getDocumentElement();
	return getElementById(root, id);
    }

    /**
     * Wyszukiwanie elementu po przestrzeni nazw i nazwie i wartoï¿½ci atrybutu
     * Id.
     * 
     * @param el
     * @param ns
     * @param localName
     * @param id
     * @return
     */
    public static List<Element> getElement(Element el, String ns, String localName, String id) {
	// Any null criterion acts as a wildcard. When the element itself matches, it is returned and
	// its subtree is not searched, so nested matches are left out. Otherwise every element child
	// is searched recursively and the results are joined in document order.
	List<Element> result = new ArrayList<Element>();
	boolean eq = true;
	// An element with no namespace passes this check even when ns is given.
	if (ns != null && el.getNamespaceURI() != null && !el.getNamespaceURI().equals(ns)) {
	    eq = false;
	}
	// The qualified node name is compared, matching either exactly or by a colon-prefixed suffix.
	// For example, localName Signature matches both Signature and ds:Signature.
	if (localName != null && eq && !el.getNodeName().equals(localName) && !el.getNodeName().endsWith(":" + localName)) {
	    eq = false;
	}
	// Under DOM, getAttribute returns an empty string for a missing attribute, so an element
	// without an Id fails a non-null id.
	if (id != null && eq && !el.getAttribute("Id").equals(id)) {
	    eq = false;
	}
	// A match ends the descent at this branch.
	if (eq) {
	    result.add(el);
	} else {
	    NodeList list = el.getChildNodes();
	    if (list != null) {
		for (int i = 0; i < list.getLength(); i++) {
		    if (list.item(i).getNodeType() == 1) {
			List<Element> r = getElement((Element) list.item(i), ns, localName, id);
			for (Element element : r) {
			    result.add(element);
			}
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Pobiera dzieci podane po nazwie lokalnej i przestrzeni
     * 
     * @param el
     * @param ns
     * @param localName
     * @return
     */
    public static List<Element> getChildElements(Element el, String ns, String localName) {
	// Only direct children are checked, and both local name and namespace must match exactly. ns
	// and localName must not be null because equals is called on them. A child with no namespace
	// never matches, and the result is an empty list when nothing matches.
	List<Element> result = new ArrayList<Element>();
	NodeList list = el.getChildNodes();
	for (int i = 0; i < list.getLength(); i++) {
	    Node node = list.item(i);
	    if (node.getNodeType() != Node.ELEMENT_NODE) {
		continue;
	    } else if (!localName.equals(node.getLocalName())) {
		continue;
	    } else if (!ns.equals(node.getNamespaceURI())) {
		continue;
	    }
	    result.add((Element) node);
	}
	return result;
    }
    
    /**
     * Attributes are kept in NamedNodeMap order. Because StringUtils.equals treats two nulls as
     * equal, passing null as an excluded namespace drops every attribute that has no namespace.
     */
    public static List<Attr> getAttributes(Element el, String... excludedNamespaces) {
        List<Attr> result = new ArrayList<Attr>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            boolean excluded = false;
            for (String excludedNamespace : excludedNamespaces) {
                if (StringUtils.equals(excludedNamespace, attr.getNamespaceURI())) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) result.add(attr);
        }        
        return result;
    }

	/**
	 * Returns every direct element child in document order, without recursion; text and comments
	 * are skipped.
	 */
	public static List<Element> getChildElements(Element element) {
		List<Element> res = new ArrayList<Element>();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				res.add((Element) node);
		}
		return res;
	}

    /**
     * Returns the first matching direct child, or null. The null rules are the same as for the
     * list version of getChildElements.
     */
    public static Element getChildElement(Element el, String ns, String localName) {
        NodeList list = el.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else if (!localName.equals(node.getLocalName())) {
                continue;
            } else if (!ns.equals(node.getNamespaceURI())) {
                continue;
            }
            return (Element) node;
        }
        return null;
    }
    
    /**
     * Wyszukuje wszystkie dzieci zaczynajï¿½c od <code>node</code>
     * 
     * @param node
     * @return
     */
    public static List<Node> getAllChildNodes(Node node) {
        // Builds a pre-order list: each child, then that child's attributes, then its descendants.
        // The starting node and its own attributes are not included, which is why canonizeNode
        // adds them itself. For example, for the parent of <a x="1"><b/></a> the result is [a, x,
        // b].
        List<Node> nodes = new ArrayList<Node>();

	NodeList nl = node.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	    nodes.add(nl.item(i));

	    // Dla kaï¿½dego elementu wyciï¿½gaj atrybuty
	    NamedNodeMap attrs = nl.item(i).getAttributes();
	    // Under DOM only element nodes return a non-null attribute map.
	    if (null != attrs) {
		for (int j = 0; j < attrs.getLength(); j++) {
		    nodes.add(attrs.item(j));
		}
	    }

	    // dokleja dzieci
	    nodes.addAll(getAllChildNodes(nl.item(i)));
	}
	return nodes;
    }
    
    /**
     * Only direct children of parent are examined. Because the match uses null-safe equality, and
     * DOM gives text and comment nodes a null local name and namespace, passing null for both
     * targets removes those nodes.
     */
    public static void removeNodes(Node parent, String targetNamespaceUri, String targetLocalName) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String namespaceUri = node.getNamespaceURI();
            String localName = node.getLocalName();
            if (StringUtils.equals(targetNamespaceUri, namespaceUri) && StringUtils.equals(targetLocalName, localName)) {
                parent.removeChild(node);
                // the child list is live, so the next node now sits at index i
                i--;
            }
        }
    }

    /**
     * Metoda serializujï¿½ca podany dokument XML do strumieï¿½a bez sprawdzania
     * zgodnoï¿½ci z DTD.
     * 
     * @param node
     *            dokument XML
     * @param os
     *            strumieï¿½ do zapisu
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    public static void serializeNodeToStreamLS(Node node, OutputStream os) throws ParserConfigurationException {
	// Load-and-Save support comes from the DOMImplementation of a newly built DocumentBuilder. No
	// XML declaration is written. The output stream is not closed, so the caller still owns it.
	DOMImplementationLS ls;
	ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
	LSSerializer serializer = ls.createLSSerializer();
	serializer.getDomConfig().setParameter("xml-declaration", false);
	LSOutput output = ls.createLSOutput();
	// Only a Document exposes the encoding read from its parsed declaration. For any other node,
	// or when that encoding is blank, the serializer's default encoding is used.
	if (node.getNodeType() == Node.DOCUMENT_NODE) {
	    String xmlEncoding = ((Document) node).getXmlEncoding();
	    if (org.apache.commons.lang.StringUtils.isNotBlank(xmlEncoding)) {
		output.setEncoding(xmlEncoding.toLowerCase());
	    }
	}
	output.setByteStream(os);
	serializer.write(node, output);
    }
    
    /**
     * Metoda serializujï¿½ca podany dokument XML do strumieï¿½a bez sprawdzania
     * zgodnoï¿½ci z DTD.
     * 
     * @param doc
     *            dokument XML
     * @param os
     *            strumieï¿½ do zapisu
     * @param omitDeclaration
     * @throws javax.xml.transform.TransformerException
     */
    public static void serializeNodeToStream(Node doc, OutputStream os, boolean omitDeclaration) throws TransformerException {
	// Null arguments are rejected before any transformer is created.
	if (doc == null) {
	    throw new IllegalArgumentException("node is null");
	}
	if (os == null) {
	    throw new IllegalArgumentException("os is null");
	}

	// Use a Transformer for output
	TransformerFactory tFactory = TransformerFactory.newInstance();
	// A transformer without a stylesheet is an identity copy, so the DOM is written unchanged.
	Transformer transformer = tFactory.newTransformer();

	// toStringYesNo maps true to yes, which suppresses the declaration.
	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(omitDeclaration));

	// Keep the document's own encoding
	if (doc.getNodeType() == Node.DOCUMENT_NODE) {
	    String xmlEncoding = ((Document) doc).getXmlEncoding();
	    if (org.apache.commons.lang.StringUtils.isNotBlank(xmlEncoding)) {
		transformer.setOutputProperty(OutputKeys.ENCODING, xmlEncoding.toLowerCase());
	    }
	}

	// The stream is wrapped but not closed here.
	Result result = new StreamResult(os);
	Source source = new DOMSource(doc);
	// Transform
	transformer.transform(source, result);
    }
    
    /**
     * Metoda serializujï¿½ca podany dokument XML do strumieï¿½a bez sprawdzania
     * zgodnoï¿½ci z DTD.
     * 
     * @param doc
     *            dokument XML
     * @param os
     *            strumieï¿½ do zapisu
     */
    public static void serializeNodeToStream(Node doc, OutputStream os) throws TransformerException {
        // This overload keeps the XML declaration.
        serializeNodeToStream(doc, os, false);
    }

    /**
     * Metoda serializujï¿½ca podany dokument XML do strumieï¿½a bez sprawdzania
     * zgodnoï¿½ci z DTD.
     * 
     * @param nodeList
     *            lista wï¿½zï¿½w
     * @param os
     *            strumieï¿½ do zapisu
     * @throws javax.xml.transform.TransformerException
     */
    public static void serializeNodeListToStream(NodeList nodeList, OutputStream os) throws TransformerException {
	// One declaration is written first. Each node is then serialized with its own declaration
	// suppressed, and the outputs are joined back to back. The header is ASCII, so getBytes gives
	// the same bytes for any ASCII-compatible default charset.
	try {
	    os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
	} catch (IOException ex) {
	    // Wrapping the IOException keeps the method's single TransformerException signature.
	    throw new TransformerException(ex.getMessage(), ex);
	}

	for (int i = 0; i < nodeList.getLength(); i++) {
	    DomUtils.serializeNodeToStream(nodeList.item(i), os, true);
	}
    }

    /**
     * Return dom docuument root element as list.
     * 
     * @param doc
     * @return
     */
    public static List<Node> getAllNodes(Document doc) {
	// The list only ever holds the root element, and no descendants are added.
	List<Node> nodes = new ArrayList<Node>();
	nodes.add(doc.getDocumentElement());
	return nodes;
    }

    /**
     * The node set is the node, its attributes and then every descendant, so the whole subtree is
     * written. The four branches show that the first boolean is set exactly for the WithComments
     * URIs and the second exactly for the exclusive ones.
     */
    public static byte[] canonizeNode(Node node, String CanonicalizationMethod) throws IOException {
        List<Node> nodeSet = new ArrayList<Node>();
        nodeSet.add(node);

        // Dla kaï¿½dego elementu wyciï¿½gaj atrybuty
        NamedNodeMap attrs = node.getAttributes();
        if (null != attrs) {
            for (int j = 0; j < attrs.getLength(); j++) {
                nodeSet.add(attrs.item(j));
            }
        }

        // dzieci
        nodeSet.addAll(getAllChildNodes(node));

        Canonicalizer canonicalizer;

        // URIs must match exactly. An unknown URI throws IllegalArgumentException, and a null one
        // throws NullPointerException.
        if (CanonicalizationMethod.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) // EXC_CANONICALIZATION
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), false, true, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) // EXC_CANONICALIZATION_WITH_COMMENTS
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), true, true, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) // CANONICALIZATION
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), false, false, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) // CANONICALIZATION_WITH_COMMENTS
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), true, false, null);
        } else {
            throw new IllegalArgumentException("Unsupported canonicalization method: " + CanonicalizationMethod);
        }

	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	byte[] data = null;
	// processNextNode returns output chunk by chunk and signals the end with null.
	while (null != (data = canonicalizer.processNextNode()))
	{
		bos.write(data);
	}
	IOUtils.closeQuietly(bos);
	return bos.toByteArray();
    }

    public static byte[] canonizeNode(Node node) throws IOException {
        // The default is inclusive canonicalization with comments kept.
        return canonizeNode(node, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
    }
    
    public static byte[] canonizeDocument(InputStream is, String CanonicalizationMethod)
            throws IOException, ParserConfigurationException, SAXException {
        // The input stream is parsed with the IAIK DOMUtils, then canonicalized through the
        // Document overload.
        Document doc = DOMUtils.parse(is);
        return canonizeDocument(doc, CanonicalizationMethod);
    }
    
    public static byte[] canonizeDocument(InputStream is) throws IOException, ParserConfigurationException, SAXException {
        return canonizeDocument(is, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
    }

    public static byte[] canonizeDocument(Document doc, String CanonicalizationMethod) throws IOException {
        Canonicalizer canonicalizer;
        // The Document node itself is not in the set, but all its children are: the root element,
        // any top-level comments and processing instructions, and everything below them.
        List<Node> nodeSet = getAllChildNodes(doc);
        if (CanonicalizationMethod.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) // EXC_CANONICALIZATION
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), false, true, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) // EXC_CANONICALIZATION_WITH_COMMENTS
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), true, true, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) // CANONICALIZATION
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), false, false, null);
        } else if (CanonicalizationMethod.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) // CANONICALIZATION_WITH_COMMENTS
        {
            canonicalizer = new Canonicalizer(nodeSet.iterator(), true, false, null);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported canonicalization method: " + CanonicalizationMethod);
        }

	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	byte[] data = null;
	while (null != (data = canonicalizer.processNextNode()))
	{
		bos.write(data);
	}
	// Closing has no effect on the collected bytes, which toByteArray still returns.
	bos.close();
	return bos.toByteArray();
    }

    public static byte[] canonizeDocument(Document doc) throws IOException {
        return canonizeDocument(doc, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
    }

    /**
     * Porï¿½wnuje dokumenty XML przez kanonizacjï¿½ lub serializacjï¿½.
     * 
     * @param doc
     * @param otherDoc
     * @param withCanonization
     * @return
     * @throws IOException
     */
    public static boolean compareDocuments(Document doc, Document otherDoc, boolean withCanonization) throws IOException {
        // With canonicalization, both documents go through inclusive canonicalization with
        // comments and the bytes are compared. Without it, the raw IAIK serializations are
        // compared byte for byte, so any serialization difference gives false.
        if (withCanonization) {
            byte[] data = canonizeDocument(doc);
            byte[] otherData = canonizeDocument(otherDoc);

            return Arrays.equals(data, otherData);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DOMUtils.serialize(doc, bos);

        ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
        DOMUtils.serialize(otherDoc, bos2);

        return Arrays.equals(bos.toByteArray(), bos2.toByteArray());
    }

    public static boolean compareDocuments(InputStream is, InputStream is2, boolean withCanonization)
            throws IOException, ParserConfigurationException, SAXException {
        // Both streams are parsed in full before the comparison starts.
        return compareDocuments(DOMUtils.parse(is), DOMUtils.parse(is2), withCanonization);
    }

    /**
     * Porï¿½wnuje dwa elementy DOM pod kï¿½tem rï¿½wnoï¿½ci treï¿½ci i atrybutï¿½w.
     * 
     * @param element
     * @param otherElement
     * @return
     */
    public static boolean compareElements(Element element, Element otherElement) {
	// Namespace URI, local name and the full text content are compared. Text content joins all
	// descendant text, so child elements are compared only through their text and never by
	// structure. Attributes other than namespace declarations are then compared pairwise by
	// position.
	logger.debug("Por\u00f3wnywanie element\u00f3w DOM.");
	if (!StringUtils.equals(element.getNamespaceURI(), otherElement.getNamespaceURI())) {
	    logger.debug("Niezgodne przestrzenie nazw: {}, {}", new Object[] { element.getNamespaceURI(), otherElement.getNamespaceURI() });
	    return false;
	} else if (!StringUtils.equals(element.getLocalName(), otherElement.getLocalName())) {
	    logger.debug("Niezgodne nazwy: {}, {}", new Object[] { element.getLocalName(), otherElement.getLocalName() });
	    return false;
	} else if (!StringUtils.equals(element.getTextContent(), otherElement.getTextContent())) {
	    logger.debug("Niezgodne warto\u015bci element\u00f3w: {}, {}", new Object[] { element.getTextContent(), otherElement.getTextContent() });
	    return false;
	}

	logger.debug("Pobieranie atrybut\u00f3w");
	// Leaving out the xmlns namespace drops namespace declarations, so elements that declare
	// prefixes differently can still be equal.
	List<Attr> childNodes = getAttributes(element, "http://www.w3.org/2000/xmlns/");
	List<Attr> otherChildNodes = getAttributes(otherElement, "http://www.w3.org/2000/xmlns/");
	logger.debug("Pobrano: {} i {} atrybut\u00f3w", new Object[] { childNodes.size(), otherChildNodes.size() });

	// A count mismatch fails early and keeps the index loop below within bounds.
	if (childNodes.size() != otherChildNodes.size()) {
	    logger.debug("Niezgodne ilo\u015bci atrybut\u00f3w");
	    return false;
	}

	for (int i = 0; i < childNodes.size(); i++) {
	    Node node = childNodes.get(i);
	    Node otherNode = otherChildNodes.get(i);
	    logger.debug("Por\u00f3wnywanie atrybut\u00f3w: {}, {}", new Object[] { node.getNodeName() + "=" + node.getNodeValue(),
		    otherNode.getNodeName() + "=" + otherNode.getNodeValue() });
	    // The node name is the qualified name, so the same attribute written with different
	    // prefixes counts as different.
	    if (!StringUtils.equals(node.getNodeName(), otherNode.getNodeName())) {
		logger.debug("Niezgodne nazwy atrybut\u00f3w: {}, {}", new Object[] { node.getNodeName(), otherNode.getNodeName() });
		return false;
	    } else if (!StringUtils.equals(node.getNodeValue(), otherNode.getNodeValue())) {
		logger.debug("Niezgodne warto\u015bci atrybut\u00f3w: {}, {}", new Object[] { node.getNodeValue(), otherNode.getNodeValue() });
		return false;
	    }
	}
	return true;
    }

    /**
     * Metoda serializujï¿½ca podany dokument XML bez sprawdzania zgodnoï¿½ci z
     * DTD.
     * 
     * @param node
     *            dokument XML
     * @return wynik serializacji w postaci String
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    public static String serializeNodeToStringLS(Node node) throws ParserConfigurationException {

	// Both the XML declaration and pretty-printing are switched on, and writeToString returns
	// characters instead of bytes.
	DOMImplementationLS ls;
	ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
	LSSerializer serializer = ls.createLSSerializer();
	serializer.getDomConfig().setParameter("xml-declaration", true);
	serializer.getDomConfig().setParameter("format-pretty-print", true);
	return serializer.writeToString(node);
    }

    public static String serializeNodeToString(Node node, boolean omitDeclaration) throws TransformerException {
        // Output is indented and collected in a StringWriter, so the encoding only affects the
        // declaration text.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(omitDeclaration));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        Source source = new DOMSource(node);
        transformer.transform(source, result);
        return writer.toString();
    }
    
    /**
     * This overload keeps the XML declaration.
     */
    public static String serializeNodeToString(Node node) throws TransformerException {
        return serializeNodeToString(node, false);
    }

    /**
     * Sprawdza czy wï¿½zeï¿½ ma elementy dzieci
     * 
     * @param node
     * @return
     */
    public static boolean hasElementNodes(Node node) {
	// Only direct children are checked, and it returns as soon as one element child is found.
	NodeList list = node.getChildNodes();

	for (int i = 0; i < list.getLength(); i++) {
	    if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
		return true;
	    }
	}
	return false;
    }

    public static Document parse(File file) throws FileNotFoundException, ParserConfigurationException, SAXException {
	// A missing file raises FileNotFoundException before any parsing starts.
	return DOMUtils.parse(new FileInputStream(file));
    }

    public static Document parse(String filename) throws FileNotFoundException, ParserConfigurationException, SAXException {
	return DOMUtils.parse(new FileInputStream(filename));
    }

    /**
     * Sprawdza, czy wï¿½zeï¿½ DOM jest zawarty w elemencie podanym przy pomocy namespace i nazwie lokalnej
     * @param node
     * @param namespace
     * @param localName
     * @return
     */
    public static boolean isContainedInElementNS(Node node, String namespace, String localName) {
        // The walk starts at the node itself, so a node that matches the criteria counts as
        // contained. Under DOM an attribute's parent is null, so for an Attr only the attribute
        // itself is tested and never its owner element. namespace and localName must not be null.
        Node parent = node;
        do {
            if (Node.ELEMENT_NODE == parent.getNodeType()) {
                Element element = (Element) parent;
                if (namespace.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName())) {
                    return true;
                }
            }
            parent = parent.getParentNode();
        } while (null != parent);
        return false;
    }

    /**
     * NamespaceContext version for XPAth operations
     */
    private static class PrefixNamespaceContext implements NamespaceContext {
	/**
	 * The map passed in by the factory methods is stored by reference, not copied.
	 */
	private HashMap<String, String> pnc = null;

	public PrefixNamespaceContext(HashMap<String, String> pnc) {
	    super();
	    this.pnc = pnc;
	}

	/**
	 * The null, xml and xmlns cases follow the NamespaceContext contract. An empty prefix returns
	 * an empty string without looking up the map, so the DefaultPrefix entry is never used for it.
	 * An unknown prefix also returns an empty string.
	 */
	public String getNamespaceURI(String prefix) {
	    if (prefix == null)
		throw new IllegalArgumentException("Parameter prefix is null");
	    else if ("".equals(prefix))
		return "";
	    else if ("xml".equals(prefix))
		return "http://www.w3.org/XML/1998/namespace";
	    else if ("xmlns".equals(prefix))
		return "http://www.w3.org/2000/xmlns/";

	    String result = pnc.get(prefix);
	    if (result == null)
		result = "";
	    return result;
	}

	/**
	 * When several prefixes map to the same URI, the first one in HashMap iteration order is
	 * returned, and that order is not defined. Null is returned when no prefix matches, and the
	 * result can be the literal DefaultPrefix.
	 */
	public String getPrefix(String namespaceURI) {
	    if (namespaceURI == null)
		throw new IllegalArgumentException("Parameter namespaceURI is null");
	    else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
		return "xml";
	    else if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
		return "xmlns";

	    String result = null;
	    for (String prefix : pnc.keySet()) {
		if (namespaceURI.equals(pnc.get(prefix))) {
		    result = prefix;
		    break;
		}
	    }
	    if (result == null)
		result = null;
	    return result;
	}

	/**
	 * Every bound prefix is collected into a list. When none matches, an empty iterator is
	 * returned rather than null.
	 */
	public Iterator<String> getPrefixes(String namespaceURI) {
	    List<String> prefixes = new ArrayList<String>();
	    if (namespaceURI == null)
		throw new IllegalArgumentException("Parameter namespaceURI is null");
	    else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
		prefixes.add("xml");
	    } else if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
		prefixes.add("xmlns");
	    } else {
		for (String prefix : pnc.keySet()) {
		    if (namespaceURI.equals(pnc.get(prefix))) {
			prefixes.add(prefix);
		    }
		}
	    }
	    return prefixes.iterator();
	}
    }

}
