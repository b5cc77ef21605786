package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Representation of the XML X509Data element.
 * <p>
 * The X509Data element contains one or more identifiers of keys or X509
 * certificates (or certificates' identifiers or a revocation list).
 */

public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

  /**
   * The content of this X509Data.
   */
  protected List content_;

  /**
   * Creates an X509Data object from an X509Data element.
   * 
   * @param context
   *          the DOMCryptoContext
   * @param element
   *          the X509Data element.
   * @throws MarshalException
   *           if a problem occurs during parsing.
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>
   */
  public X509DataImpl(DOMCryptoContext context, Node element)
      throws MarshalException {

    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The list must exist before unmarshal, because unmarshalStructures appends to it directly.
    content_ = new ArrayList();
    unmarshal(context);
    // Elements outside the XML Signature namespace are skipped while parsing, so an X509Data
    // holding only those is rejected as empty.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + element
          + "' is not complete.");
    }
  }

  /**
   * Creates a new X509Data holding the specified content.
   * <p>
   * Allowed objects in the content list are: String subjectName ||
   * X509Certificate || X509CRL || byte[] subjectKeyIdentifier ||
   * XMLStructure (possibly unknown XML element).
   * 
   * @param content
   *          a List of X509Data types. Must contain at least one type.
   * @throws NullPointerException
   *           if content is <code>null</code>
   * @throws IllegalArgumentException
   *           if content is empty
   */
  public X509DataImpl(List content) {

    if (content == null) {
      throw new NullPointerException("Argument 'content' must not be null.");
    }
    if (content.isEmpty()) {
      throw new IllegalArgumentException(
          "List 'content' must not be empty.");
    }

    // A byte[] entry is a subject key identifier, and a String entry is a subject name. Any other
    // type is refused by the copy.
    content_ = Utils.copyList(content,
        new Class[] {
            String.class,
            byte[].class,
            X509Certificate.class,
            X509CRL.class,
            XMLStructure.class
        },
        "content",
        false,
        false);

    // Check whether the String values in the list contain valid
    // DNames in the RFC 2253 format.
    for (Iterator i = content_.iterator(); i.hasNext();) {

      final Object current = i.next();

      if (current instanceof String) {

        try {
          // The name is only validated here; the string is stored as given, while parsing stores
          // the regenerated RFC 2253 form.
          new RFC2253NameParser((String) current).parse();
        } catch (final RFC2253NameParserException e) {
          throw new IllegalArgumentException("SubjectName '" + current
              + "' is not RFC 2253 compliant.") {
            // getCause is overridden so the parser exception stays reachable from the
            // IllegalArgumentException.
            public Throwable getCause() {
              return e;
            }
          };
        }
      }
    }
  }

  /**
   * Returns the local name of the root element.
   * 
   * @return the local name of the root element.
   */
  public String getLocalName() {
    return "X509Data";
  }

  /**
   * Returns an immutable List of the X509IssuerSerial's, X509 certificates,
   * and/ or X509 CRLs, and other X509Data types in this X509Data.
   * 
   * @return the list of X509Data types.
   */
  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  /**
   * Marshals this X509Data to the specified parent element.
   * <p>
   * <b>Note:</b> The marshalled XMLStructure must fit into the context of the
   * specified parent.
   * 
   * @param context
   *          the context for XML marshaling.
   * @param parent
   *          the parent element where the generated XML Structure will be
   *          appended to.
   * @param nextSibling
   *          the next sibling.
   * @return the node representing this X509Data.
   * 
   * @throws MarshalException
   *           if a problem occurs during marshaling.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    // The base class creates the X509Data element. Children are appended in list order, so the
    // output follows the content order.
    Node node = super.marshal(context, parent, nextSibling);

    for (Iterator i = content_.iterator(); i.hasNext();) {

      Object current = i.next();

      if (current instanceof String) {

        // An subjectName.

        Element subject = DOMUtils.getOwnerDocument(parent).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS,
                context.getDefaultNamespacePrefix()), "X509SubjectName"));
        DOMUtils.addTextToElement(subject, (String) current);

        // Add the Element to the parent node.
        node.appendChild(subject);

      } else if (current instanceof byte[]) {

        // An subject key identifier.
        Element skItentifier = DOMUtils.getOwnerDocument(parent).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS,
                context.getDefaultNamespacePrefix()), "X509SKI"));

        // Add the bytes and the Element to the parent node.
        addBytesToElement(skItentifier, (byte[]) current, context);
        // The identifier bytes are written through addBytesToElement, the same encoding used for
        // certificates and CRLs.
        node.appendChild(skItentifier);

      } else if (current instanceof X509Certificate) {

        // An X509Certificate.
        Element cert = DOMUtils.getOwnerDocument(parent).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS,
                context.getDefaultNamespacePrefix()), "X509Certificate"));

        byte[] certbytes;
        try {
          // If encoding fails, children appended for earlier entries stay in the node when the
          // MarshalException propagates.
          certbytes = ((X509Certificate) current).getEncoded();

          // Add the bytes and the Element to the parent node.
          addBytesToElement(cert, certbytes, context);
          node.appendChild(cert);
        } catch (CertificateEncodingException e) {
          throw new MarshalException("Failed to encode X509Certificate.", e);
        }

      } else if (current instanceof X509CRL) {

        // An X509CRL.
        Element crl = DOMUtils.getOwnerDocument(parent).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS,
                context.getDefaultNamespacePrefix()), "X509CRL"));

        byte[] crlbytes;
        try {
          // A CRL that cannot be encoded is reported as a MarshalException, just like a
          // certificate.
          crlbytes = ((X509CRL) current).getEncoded();

          // Add the bytes and the Element to the parent node.
          addBytesToElement(crl, crlbytes, context);
          node.appendChild(crl);
        } catch (CRLException e) {
          throw new MarshalException("Failed to encode X509CRL.", e);
        }

      } else {
        // XMLStructure. Don't know about external unknown child
        // structures here but try DOM.
        if (current instanceof DOMStructure) {
          DOMStructure child = (DOMStructure) current;

          // Marshal this child and add it to the parent Node.
          super.putChildStructure(child);
          // The child is registered with the base class before it marshals itself under this
          // structure's node.
          child.marshal(context, getNode(), null);

        } else if (current instanceof javax.xml.crypto.dom.DOMStructure) {
          javax.xml.crypto.dom.DOMStructure domStructure = (javax.xml.crypto.dom.DOMStructure) current;

          // Just copy the external node to the destination DOM subtree.

          Node copyOfNode = domStructure.getNode();
          // DOM refuses nodes from another document, so a foreign node is deep-copied with
          // importNode. A node from the same document is moved, not copied, by appendChild.
          if (copyOfNode.getOwnerDocument() != node.getOwnerDocument()) {
            copyOfNode = node.getOwnerDocument().importNode(copyOfNode, true);
          }
          node.appendChild(copyOfNode);

        } else {
          // Other external structures are not supported.
          throw new MarshalException(
              "X509Data supports the DOM marshaling mechanism only.");
        }
      }
    }
    return node;
  }

  /**
   * Unmarshal the sub elements of this X509Data.
   * 
   * @param nl
   *          NodeList containing the Node/Element childs.
   * @param context
   *          the context for XML unmarshaling.
   * 
   * @throws MarshalException
   *           if a problem occurs during unmarshaling.
   */
  protected void unmarshalStructures(NodeList nl, DOMCryptoContext context)
      throws MarshalException {

    if (nl == null) {
      return;
    }

    // Search for XML Signature elements.
    for (int i = 0; i < nl.getLength(); i++) {

      Node current = nl.item(i);

      // Only elements in the XML Signature namespace are considered; all other nodes are silently
      // ignored.
      if ((current.getNodeType() == Node.ELEMENT_NODE)
          && XMLSignature.XMLNS.equals(current.getNamespaceURI())) {

        if (current.getLocalName().equals("X509SubjectName")) {
          String dname = DOMUtils.getAllTextFromChildren((Element) current);

          try {
            // Names are trimmed only when the property is Boolean.TRUE; the string "true" has no
            // effect.
            Object o = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
            if (Boolean.TRUE.equals(o)) {
              dname = dname.trim();
            }
            RFC2253NameParser nameParser = new RFC2253NameParser(dname);
            Name subjectName = nameParser.parse();

            // Get the RFC 2253 compatible String.
            String subjectName_str = subjectName.getRFC2253String();
            // The regenerated RFC 2253 string is stored, not the document text, so it may differ
            // from what was read.
            content_.add(subjectName_str);
          } catch (final RFC2253NameParserException e) {
            throw new MarshalException("X509SubjectName '" + dname
                + "' is not RFC 2253 compliant.") {
              public Throwable getCause() {
                return e;
              }
            };
          }

        } else if (current.getLocalName().equals("X509SKI")) {
          // The identifier is kept as raw bytes, which matches the byte[] form accepted by the
          // list constructor.
          byte[] bytes = getBytesFromElement((Element) current);
          content_.add(bytes);
        } else if (current.getLocalName().equals("X509Certificate")) {

          InputStream bytes = getBytesFromElementStream((Element) current);
          try {
            // A new factory is created for each element; an unknown type name or unreadable data
            // surfaces as MarshalException.
            CertificateFactory certFactory = CertificateFactory
                .getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory
                .generateCertificate(bytes);
            content_.add(cert);
          } catch (CertificateException e) {
            throw new MarshalException("Failed to parse X509Certificate. "
                + e.getMessage(), e);
          }
        } else if (current.getLocalName().equals("X509CRL")) {

          InputStream bytes = getBytesFromElementStream((Element) current);
          try {
            CertificateFactory certFactory = CertificateFactory
                .getInstance("X509");
            // generateCRL reports its failures as CRLException, while getInstance throws
            // CertificateException, so both are mapped.
            X509CRL crl = (X509CRL) certFactory.generateCRL(bytes);
            content_.add(crl);
          } catch (CertificateException e) {
            throw new MarshalException("Failed to parse X509CRL. "
                + e.getMessage(), e);
          } catch (CRLException e) {
            throw new MarshalException("Failed to parse X509CRL. "
                + e.getMessage(), e);
          }

        } else {
          // Other X509Data type. Try the IAIK DOM marshalling mechanism,
          // then fall back to a plain javax.xml.crypto.dom.DOMStructure.
          DOMStructure child = getInstance((Element) current, context);
          if (child != null) {
            content_.add(child);
          } else {
            content_.add(new javax.xml.crypto.dom.DOMStructure(current));
          }
        }
      }
    }
  }
}
