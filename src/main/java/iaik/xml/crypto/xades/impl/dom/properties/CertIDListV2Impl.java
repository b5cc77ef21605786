package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.CertIDListV2Type;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Counterpart of CertIDListImpl that holds CertIDV2 entries.
 */
public abstract class CertIDListV2Impl extends XadesDOMStructure implements CertIDListV2Type{
  
  /** List of CertIDV2 elements */
  private List certIDs;

  protected CertIDListV2Impl() {
    super();
  }

  protected CertIDListV2Impl(Node node) {
    super(node);
  }

  /**
   * Constructs a new instance. 
   *
   * @param context Context used for unmarshalling.
   * @param node Element containing a list of Cert elements.
   * @throws MarshalException
   */
  protected CertIDListV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // This list has to exist before unmarshal, because putChildStructure appends to it.
    this.certIDs = new ArrayList();
    // unmarshal content model
    unmarshal(context);

    if (this.certIDs == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * copyList checks each entry against CertIDV2Impl, which is looked up by name once and then
   * cached.
   */
  protected CertIDListV2Impl(List certIDs) {
    // copy list and check type
    this.certIDs = Utils.copyList(certIDs, (cachedCertIDV2Class != null) ? cachedCertIDV2Class: (cachedCertIDV2Class = loadClass("iaik.xml.crypto.xades.impl.dom.properties.CertIDV2Impl")),
        "certIDs", false, false);
    
  }

  public List getCertIDs() {
    return Collections.unmodifiableList(certIDs);
  }
  
  /**
   * Cert children are unmarshalled as CertV2 structures.
   */
  protected void unmarshalStructures(NodeList targetNodes, DOMCryptoContext context) throws MarshalException {
   // A null node list means there are no children and nothing changes.
   if (targetNodes == null) {
     return;
   }

   for (int i = 0; i < targetNodes.getLength(); i++) {
     Node childNode = targetNodes.item(i);
     // Text, comment and other non-element nodes are skipped.
     if (childNode.getNodeType() != Node.ELEMENT_NODE) {
       continue;
     }
     String localName = childNode.getLocalName();
     DOMStructure domStructure = null;

     // A Cert element would otherwise map to the first-version structure. The CertV2 type makes it
     // a CertIDV2Impl, which the list accepts.
     if ((localName != null) && (localName.equals("Cert"))) {
       domStructure = getInstance(childNode, "CertV2", context);
     } else {
       domStructure = getInstance(childNode, context);
     }

     // Elements with no known structure are dropped without error.
     if (domStructure != null) {
       putChildStructure(domStructure);
     }
   }
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();

    // add children
    children.addAll(certIDs);

    return children;    
  }

  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);

    // add children
    if (childStructure instanceof CertIDV2Impl) {
      // Only CertIDV2Impl children are collected.
      this.certIDs.add(childStructure);
    }
  }


  /* cached Class object */
  static Class cachedCertIDV2Class;

  /**
   * Loads the specified class.
   * 
   * @param className Name of the class.
   * @return Class Class object with the specified name.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
