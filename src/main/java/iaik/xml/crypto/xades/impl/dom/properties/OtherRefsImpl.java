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
 * An implementation of the <code>OtherRefs</code> element.
 */
public class OtherRefsImpl extends XadesDOMStructure {

  /**
   * The <code>AnyType</code>s contained.
   */
  protected List otherRefs_ = new ArrayList();
  
  
  /**
   * Creates an instance of <code>OtherRefsImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>OtherRefs</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public OtherRefsImpl(DOMCryptoContext context, Node node) 
    throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context); 
  }
  
  
  /**
   * Creates an instance of <code>OtherRefsImpl</code> by using the given 
   * parameters.
   * @param otherRefs the other references.
   */
  public OtherRefsImpl(List otherRefs) {
    // At least one reference is required. The caller's list itself is kept, not a copy.
    if (otherRefs == null) {
      throw new NullPointerException("Argument 'otherRefs' must not be"
          + " null");
    }
    
    if (otherRefs.isEmpty()) {
      throw new IllegalArgumentException("Argument 'otherRefs' must not be"
          + " empty");
    }
    
    otherRefs_ = otherRefs;
  }
  
  
  /**
   * Returns a list of {@link AnyType}.
   * @return the list of {@link AnyType}.
   */
  public List getOtherRefs() {
    // make unmodifiable!
    return Collections.unmodifiableList(this.otherRefs_);
  }

  
  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return "OtherRefs";
  }
  
  
  /**
   * Returns the child structures contained.
   * @return the child structures contained.
   */
  protected List getChildStructures() {
    
    List childStructures = super.getChildStructures();
    // The references are listed in list order.
    childStructures.addAll(this.otherRefs_);
    
    return childStructures;
  }
  
  
  /**
   * Puts the given {@link DOMStructure}.
   * @param childStructure the {@link DOMStructure} to put.
   */
  protected void putChildStructure(DOMStructure childStructure) {

    super.putChildStructure(childStructure);
    
    // Only AnyType children are collected. Other structures are passed to the superclass only.
    if (childStructure instanceof AnyType) {
      this.otherRefs_.add(childStructure);
    }
  }
  
}
