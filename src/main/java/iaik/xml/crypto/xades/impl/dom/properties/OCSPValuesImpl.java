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
 * An implementation of the <code>OCSPValues</code> element.
 */
public class OCSPValuesImpl extends XadesDOMStructure {

  /**
   * The <code>EncapsulatedOCSPValue</code>s contained.
   */
  private List ocspValues = new ArrayList();
  
  
  /**
   * Creates an instance of <code>OCSPValuesImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>OCSPValues</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public OCSPValuesImpl(DOMCryptoContext context, Node node) 
    throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context); 
  }
  
  
  /**
   * Creates an instance of <code>OCSPValuesImpl</code> by using the given 
   * parameters.
   * @param ocspValues the <code>EncapsulatedOCSPValue</code>s.
   */
  public OCSPValuesImpl(List ocspValues) {
    // Unlike OCSPRefs, null and empty lists are both accepted. A null list leaves the empty
    // default, so getOCSPValues always wraps a non-null list. A given list is kept by reference.
    if (ocspValues != null) {
      this.ocspValues = ocspValues;
    }
  }
  
  
  /**
   * Returns the contained <code>EncapsulatedOCSPValue</code>s.
   * @return the contained <code>EncapsulatedOCSPValue</code>s.
   */
  public List getOCSPValues() {
    // make unmodifiable!
    return Collections.unmodifiableList(this.ocspValues);
  }
  
  
  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return "OCSPValues";
  }
  
  
  /**
   * Returns the child structures contained.
   * @return the child structures contained.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    // Encapsulated values are listed in list order.
    childStructures.addAll(this.ocspValues);
    
    return childStructures;    
  }
  
  
  /**
   * Puts the given {@link DOMStructure}.
   * @param childStructure the {@link DOMStructure} to put.
   */
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    
    // Only EncapsulatedOCSPValueImpl children are collected. Other structures are passed to the
    // superclass only.
    if (childStructure instanceof EncapsulatedOCSPValueImpl) {
      this.ocspValues.add(childStructure);
    }
  }
  
}
