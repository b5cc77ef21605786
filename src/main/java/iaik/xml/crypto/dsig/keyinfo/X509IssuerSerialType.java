package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for IssuerSerial elements.
 *
 */
public abstract class X509IssuerSerialType extends DOMStructure implements
    X509IssuerSerial {
  
  /**
   * Issuer DName.
   */
  protected Name issuerName_;
  
  /**
   * The certificate serial number.
   */
  protected BigInteger serialNumber_;
  
  /**
   * Creates a new X509IssuerSerial.
   * 
   * @param issuerName
   *          the RFC 2253 compliant issuer name
   * @param serialNumber
   *          the certificate's serial number
   * @throws IllegalArgumentException
   *           if the name is not RFC 2253 compliant.
   * @throws NullPointerException
   *           if issuerName or serialNumber is <code>null</code>.
   */
  protected X509IssuerSerialType(String issuerName, BigInteger serialNumber) {
    
    // The name is checked and parsed before the serial number. A bad name together with a null
    // serial gives IllegalArgumentException, not NullPointerException.
    if (issuerName == null) {
      throw new NullPointerException(
          "Argument 'issuerName' must not be null.");
    }
    
    // Check whether the issuer name is a valid DName in the RFC 2253 format.
    RFC2253NameParser nameParser = new RFC2253NameParser(issuerName);
    try {
      issuerName_ = nameParser.parse();
    } catch (RFC2253NameParserException e) {
      // Only the parser message is kept; the parser exception itself is not chained as the cause.
      throw new IllegalArgumentException("IssuerName '" + issuerName
          + "' is not RFC 2253 compliant. " + e.getMessage());
    }
    
    if (serialNumber == null) {
      throw new NullPointerException(
          "Argument 'serialNumber' must not be null.");
    }
    
    serialNumber_ = serialNumber;
  }
  
  /**
   * Creates a X509IssuerSerial from an DOM Node.
   * 
   * @param node
   *          the DOM Node/ Element.
   */
  protected X509IssuerSerialType(Node node) {
    // Both fields stay unset until unmarshaling finds the matching child elements.
    super(node);
  }
  
  /**
   * Returns the issuer name of this X509IssuerSerial as an RFC 2253 compliant
   * String.
   * 
   * @return an RFC 2253 compliant String representation of the issuer name.
   */
  public String getIssuerName() {
    try {
      // The string is regenerated from the parsed Name, so it can differ in form from the string
      // passed in.
      return issuerName_.getRFC2253String();
    } catch (final RFC2253NameParserException ex) {
      // getCause is overridden so the parser exception stays reachable from the unchecked
      // exception.
      throw new RuntimeException(ex.getMessage()) {
        public Throwable getCause() {
          return ex;
        }
      };
    }
  }
  
  /**
   * Returns the serial number of this X509IssuerSerial as a BigInteger.
   * 
   * @return the serial number
   */
  public BigInteger getSerialNumber() {
    return serialNumber_;
  }
  
  /**
   * Marshals the X509Data sub element to the specified node.
   * 
   * @param context
   *          the marshalling context.
   * @param parent
   *          the parent node.
   * @param nextSibling
   *          the nextSibling
   * @return the node representing the X509Data sub element.
   * @throws MarshalException
   *           if an error occurs during marshalling.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    
    // X509IssuerName is appended before X509SerialNumber, the order XML Signature's
    // X509IssuerSerial type requires.
    Node node = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(parent);
    
    String xmlDsigPrefix = context.getNamespacePrefix(
        XMLSignature.XMLNS,
        context.getDefaultNamespacePrefix());
    
    // Create the X509IssuerName Element.
    Element issuerNameElem = document.createElementNS(
        XMLSignature.XMLNS,
        getQualifiedName(xmlDsigPrefix, "X509IssuerName"));
    
    String rfc2253issuername;
    try {
      rfc2253issuername = issuerName_.getRFC2253String();
      DOMUtils.addTextToElement(issuerNameElem, rfc2253issuername);
    } catch (RFC2253NameParserException e) {
      throw new MarshalException(
          "Failed to convert issuer DN into an RFC 2253 compliant string. "
              + e.getMessage(), e);
    }
    
    // Add the X509IssuerName Element to the given parent Node.
    node.appendChild(issuerNameElem);
    
    // Create the X509SerialNumber Element.
    Element serialNumberElem = document.createElementNS(
        XMLSignature.XMLNS,
        getQualifiedName(xmlDsigPrefix, "X509SerialNumber"));
    // The serial number is written in decimal, for example 255 becomes "255".
    DOMUtils.addTextToElement(serialNumberElem, serialNumber_.toString());
    
    // If the current scope does not have the the XMLDSIG namespace declared
    // we add the declaration to be sure that the elements are namespace
    // qualified.
    if (!isNSDeclInScope(xmlDsigPrefix, XMLSignature.XMLNS)) {
      // Both elements get the declaration, so each stays namespace qualified even when moved out
      // of this scope.
      DOMUtils.createNSDeclAttribute(context,
          issuerNameElem,
          XMLSignature.XMLNS);
      
      // Add the NS declaration to the other Element to make explicit that 
      // both Elements *belong* to the same namespace.
      DOMUtils.createNSDeclAttribute(context,
          serialNumberElem,
          XMLSignature.XMLNS);
    }
    
    // Add the X509SerialNumber Element to the given parent Node.
    node.appendChild(serialNumberElem);
    
    return node;
  }
  
  /**
   * Unmarshal the sub elements of this X509IssuerSerial.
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
      
      if ((current.getNodeType() == Node.ELEMENT_NODE)
          && XMLSignature.XMLNS.equals(current.getNamespaceURI())) {
        
        // A child that is absent leaves its field unset, and nothing here rejects that. A repeated
        // child overwrites the earlier one.
        if (current.getLocalName().equals("X509IssuerName")) {
          String localIssuerName = DOMUtils.getAllTextFromChildren((Element) current);
          
          // remove surrounding whitespace if requested
          Object o = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
          // Trimming applies only when the property is Boolean.TRUE, and only to the issuer name.
          if (Boolean.TRUE.equals(o)) {
            localIssuerName = localIssuerName.trim();
          }
          
          try {
            RFC2253NameParser nameParser = new RFC2253NameParser(localIssuerName);
            issuerName_ = nameParser.parse();
          } catch (RFC2253NameParserException e) {
            throw new MarshalException(
                "X509IssuerName '"
                    + localIssuerName
                    + "' is not RFC 2253 compliant.", e);
          }
          
        } else if (current.getLocalName().equals("X509SerialNumber")) {
          String localSerialNumber = DOMUtils.getAllTextFromChildren((Element) current);
          
          try {
            // The serial number is parsed as decimal and never trimmed. Surrounding whitespace or
            // a form like "0x1F" fails and becomes MarshalException.
            serialNumber_ = new BigInteger(localSerialNumber);
          } catch (NumberFormatException e) {
            throw new MarshalException("Failed to parse X509SerialNumber", e);
          }
        }
      }
    }
  }
  
}
