// Stand-in for the XML-encryption API's javax.xml.crypto.enc.dom.DOMToBeEncryptedXML (IAIK XSECT): called members only,
// written from the callers; an element (xenc Type Element) or a list of sibling nodes (Type Content) of a document,
// canonicalized by Santuario with the given method and replaced by their EncryptedData.
package javax.xml.crypto.enc.dom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMToBeEncryptedXML extends ToBeEncrypted {
  private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  private final List<Node> nodes = new ArrayList<>();
  private final String type;
  private final String c14n;

  static {
    org.apache.xml.security.Init.init();
  }

  public DOMToBeEncryptedXML(Element element, CanonicalizationMethod method) {
    nodes.add(element);
    type = XENC + "Element";
    c14n = method.getAlgorithm();
  }

  public DOMToBeEncryptedXML(NodeList content, CanonicalizationMethod method) {
    for (int i = 0; i < content.getLength(); i++) nodes.add(content.item(i)); // a live list would change on replace
    type = XENC + "Content";
    c14n = method.getAlgorithm();
  }

  protected byte[] getOctets() throws XMLEncryptionException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Only elements, text, CDATA and, with a WithComments method, comments add octets here, so
      // processing instructions among the nodes are dropped, though canonical XML keeps them.
      for (Node n : nodes) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Canonicalizer.getInstance(c14n).canonicalizeSubtree(n, out);
        } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
          String t = n.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xD;");
          out.write(t.getBytes(StandardCharsets.UTF_8));
        } else if (n.getNodeType() == Node.COMMENT_NODE && c14n.endsWith("WithComments")) {
          out.write(("<!--" + n.getNodeValue() + "-->").getBytes(StandardCharsets.UTF_8));
        }
      }
      return out.toByteArray();
    } catch (Exception e) {
      throw new XMLEncryptionException(e);
    }
  }

  protected String getType() {
    return type;
  }

  protected Node getContextNode() {
    return nodes.isEmpty() ? null : nodes.get(0);
  }

  protected void replaceWith(Element encryptedData) {
    if (nodes.isEmpty()) return;
    Node first = nodes.get(0);
    first.getParentNode().insertBefore(encryptedData, first);
    for (Node n : nodes) n.getParentNode().removeChild(n);
  }
}
