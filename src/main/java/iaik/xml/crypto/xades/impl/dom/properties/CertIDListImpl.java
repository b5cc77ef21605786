package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Base for elements holding a sequence of Cert children, which are kept in document order.
 */
public abstract class CertIDListImpl extends XadesDOMStructure {

  /** List of CertID elements */
  private List certIDs;

  protected CertIDListImpl() {
    super();
  }

  protected CertIDListImpl(Node node) {
    super(node);
  }

  /**
   * Constructs a new instance. 
   *
   * @param context Context used for unmarshalling.
   * @param node Element containing a list of Cert elements.
   * @throws MarshalException
   */
  protected CertIDListImpl(DOMCryptoContext context, Node node) throws MarshalException {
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
   * copyList checks each entry against CertIDImpl. The class is looked up by name once and then
   * cached.
   */
  protected CertIDListImpl(List certIDs) {
    // copy list and check type
    this.certIDs = Utils.copyList(certIDs, (cachedCertIDClass != null) ? cachedCertIDClass: (cachedCertIDClass = loadClass("iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl")),
        "certIDs", false, false);
    
  }

  public List getCertIDs() {
    // Callers get a read-only view; only unmarshalling adds entries.
    return Collections.unmodifiableList(certIDs);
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
    if (childStructure instanceof CertIDImpl) {
      // Children of other types are handed to super only and never listed.
      this.certIDs.add(childStructure);
    }
  }


  /* cached Class object */
  static Class cachedCertIDClass;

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
      // A missing class surfaces as an Error rather than a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
