// Stand-in for IAIK's iaik.xml.crypto.utils.DOMUtils: called members only, written from the callers; DOM helpers
// (parsing and serializing with the JDK's JAXP, Base64 element content, namespace declarations) for the XMLDSig structures.
package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMUtils {
  /** The prefix (and local name) of namespace declaration attributes. */
  public static final String NamespaceSpecNSPrefix = "xmlns";

  private static DocumentBuilder builder(boolean namespaceAware, boolean validating, boolean ignoringWhitespace)
      throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(namespaceAware);
    f.setValidating(validating);
    f.setIgnoringElementContentWhitespace(ignoringWhitespace);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder();
  }

  public static Document newDocument(Boolean namespaceAware, Boolean validating, Boolean ignoringWhitespace)
      throws ParserConfigurationException {
    return builder(!Boolean.FALSE.equals(namespaceAware), Boolean.TRUE.equals(validating), Boolean.TRUE.equals(ignoringWhitespace))
        .newDocument();
  }

  public static Document parse(InputStream in) throws ParserConfigurationException, SAXException {
    try {
      return builder(true, false, false).parse(in);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  /** Parses in; systemId and encoding are the document's base and character set, context may carry parser settings. */
  public static Document parse(InputStream in, String systemId, String encoding, XMLCryptoContext context)
      throws ParserConfigurationException, SAXException, IOException {
    org.xml.sax.InputSource src = new org.xml.sax.InputSource(in);
    if (systemId != null) src.setSystemId(systemId);
    if (encoding != null) src.setEncoding(encoding);
    boolean ignoreWs = context != null
        && Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace"));
    return builder(true, false, ignoreWs).parse(src);
  }

  public static void serialize(Document doc, OutputStream out) throws TransformerException, IOException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.transform(new DOMSource(doc), new StreamResult(out));
    out.flush();
  }

  // procertum's DomUtils serializes into a commons-io buffer and handles only IOException.
  public static void serialize(Document doc, org.apache.commons.io.output.ByteArrayOutputStream out) throws IOException {
    try {
      serialize(doc, (OutputStream) out);
    } catch (TransformerException e) {
      throw new IOException(e);
    }
  }

  public static String nodeToString(Node node) {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString("UTF-8");
    } catch (Exception e) {
      return String.valueOf(node);
    }
  }

  public static Document getOwnerDocument(Node node) {
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
  }

  public static void addTextToElement(Element element, String text) {
    element.appendChild(getOwnerDocument(element).createTextNode(text));
  }

  /** Base64 of bytes, a line break (the given bytes, default none) after every 76 characters. */
  public static String bytesToBase64String(byte[] bytes, byte[] lineBreak) throws IOException {
    if (bytes == null) return null;
    if (lineBreak == null || lineBreak.length == 0) return Base64.getEncoder().encodeToString(bytes);
    return Base64.getMimeEncoder(76, lineBreak).encodeToString(bytes);
  }

  public static void addBytesToElement(Element element, byte[] value, byte[] lineBreak) throws IOException {
    addTextToElement(element, bytesToBase64String(value, lineBreak));
  }

  public static void addBytesToElement(Element element, InputStream value, byte[] lineBreak) throws IOException {
    addBytesToElement(element, value.readAllBytes(), lineBreak);
  }

  /** A CryptoBinary: the big-endian magnitude without leading zero bytes, Base64-encoded. */
  public static void addBigIntegerToElement(Element element, BigInteger value) {
    byte[] b = value.toByteArray();
    int off = 0;
    while (off < b.length - 1 && b[off] == 0) off++;
    byte[] m = new byte[b.length - off];
    System.arraycopy(b, off, m, 0, m.length);
    addTextToElement(element, Base64.getEncoder().encodeToString(m));
  }

  public static String getAllTextFromChildren(Element element) {
    StringBuilder sb = new StringBuilder();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
    return sb.toString();
  }

  public static byte[] getBytesFromElementChildrens(Element element) throws iaik.utils.Base64Exception, IOException {
    try {
      return Base64.getMimeDecoder().decode(getAllTextFromChildren(element).trim());
    } catch (IllegalArgumentException e) {
      throw new iaik.utils.Base64Exception(e.getMessage());
    }
  }

  public static InputStream getBytesFromElementChildrensStream(Element element) throws IOException {
    try {
      return new ByteArrayInputStream(getBytesFromElementChildrens(element));
    } catch (iaik.utils.Base64Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** Declares on element the namespace with the prefix the context gives it (or as default namespace). */
  public static Attr createNSDeclAttribute(DOMCryptoContext context, Element element, String namespace) {
    String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
    String qName = prefix == null || prefix.isEmpty() ? NamespaceSpecNSPrefix : NamespaceSpecNSPrefix + ":" + prefix;
    element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, qName, namespace);
    return element.getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
        prefix == null || prefix.isEmpty() ? NamespaceSpecNSPrefix : prefix);
  }

  /** The namespace declarations in scope at element (prefix, "" for the default, to namespace), nearest first. */
  public static Map getInScopeNSDecls(Element element) {
    Map<String, String> decls = new LinkedHashMap<>();
    for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Node a = attrs.item(i);
        if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) continue;
        String prefix = NamespaceSpecNSPrefix.equals(a.getPrefix()) ? a.getLocalName() : "";
        decls.putIfAbsent(prefix, a.getNodeValue());
      }
    }
    return decls;
  }

  /**
   * Copies the namespace declarations in scope from the ancestors onto element itself, so that element can be
   * processed on its own; returns the attributes added, to be withdrawn later.
   */
  public static List distributeNSDeclarations(Element element) {
    List<Attr> added = new ArrayList<>();
    Map<String, String> decls = getInScopeNSDecls(element);
    for (Map.Entry<String, String> e : decls.entrySet()) {
      String prefix = e.getKey();
      String local = prefix.isEmpty() ? NamespaceSpecNSPrefix : prefix;
      if (element.getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, local) != null) continue;
      if (prefix.isEmpty() && e.getValue().isEmpty()) continue;
      element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
          prefix.isEmpty() ? NamespaceSpecNSPrefix : NamespaceSpecNSPrefix + ":" + prefix, e.getValue());
      added.add(element.getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, local));
    }
    return added;
  }

  public static void withdrawDistributedNSDeclarations(Element element, List added) {
    if (added == null) return;
    for (Object o : added) {
      Attr a = (Attr) o;
      if (a.getOwnerElement() != null) a.getOwnerElement().removeAttributeNode(a);
    }
  }
}
