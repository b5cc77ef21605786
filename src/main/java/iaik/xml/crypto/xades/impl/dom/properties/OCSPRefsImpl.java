package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * An implementation of the <code>OCSPRefs</code> element.
 */
public class OCSPRefsImpl extends XadesDOMStructure {

  /**
   * The contained <code>OCSPRef</code>s.
   */
  private List ocspRefs = new ArrayList();
  
  
  /**
   * Creates an instance of <code>OCSPRefsImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>OCSPRefs</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public OCSPRefsImpl(DOMCryptoContext context, Node node) 
    throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context); 
  }
  
  
  /**
   * Creates an instance of <code>OCSPRefsImpl</code> by using the given 
   * parameters.
   * @param ocspRefs the <code>OCSPRef</code>s.
   */
  public OCSPRefsImpl(List ocspRefs) {
    // At least one OCSPRef is required. The caller's list itself is kept, so later changes to it
    // show through getOCSPRefs and marshalling.
    if (ocspRefs == null) {
      throw new NullPointerException("Argument 'ocspRefs' must not be"
          + " null");
    }

    if (ocspRefs.isEmpty()) {
      throw new IllegalArgumentException("Argument 'ocspRefs' must not be"
          + " empty");
    }
    this.ocspRefs = ocspRefs;
  }
  
  
  /**
   * Returns a list of <code>OCSPRef</code>s.
   * @return the list of <code>OCSPRef</code>s.
   */
  public List getOCSPRefs() {
    // make unmodifiable!
    return Collections.unmodifiableList(this.ocspRefs);
  }
  
  
  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return "OCSPRefs";
  }
  
  
  /**
   * Returns the child structures contained.
   * @return the child structures contained.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    // The references are listed in list order.
    childStructures.addAll(this.ocspRefs);
    
    return childStructures;    
  }
  
  
  /**
   * Puts the given {@link DOMStructure}.
   * @param childStructure the {@link DOMStructure} to put.
   */
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    
    if (childStructure instanceof OCSPRefImpl) {
      // Only OCSPRefImpl children are collected. Other structures are passed to the superclass
      // only.
      this.ocspRefs.add(childStructure);
    }
  }
  
}
