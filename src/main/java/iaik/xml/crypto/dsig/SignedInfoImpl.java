package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SignedInfoImpl implements an XML &lt;SignedInfo&gt; element 
 * as in specified in [XMLDSIG].<br>
 * The SignedInfo element is the core of the XML Signature. It  
 * includes the SignatureMethod, the CanonicalizationMethod,  
 * and one or more References.<br>
 *     
 *    
 * @see javax.xml.crypto.dsig.SignedInfo
 * @exceptionstrategy throws NullPointerException As specified.
 * @threadsafety none, 
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {
  
  /**
   * The Id of this SignedInfo element.
   */  
  protected String id_;
  
  /**
   * The CanonicalizationMethod.
   */
  protected CanonicalizationMethod canonicalizationMethod_;
  
  /**
   * The SignatureMethod.
   */
  protected AbstractSignatureMethodImpl signatureMethod_;
  
  /**
   * The References.
   */
  protected List references_;
  
  /**
   * The canonicalized SignedInfo data. Can be null.
   */
  protected CachedInputStream cachedCanonicalizedData_;

  /**
   * Cached class of the Reference implementation.
   */
  static Class referenceImplClass;

  
  /**
   * @throws NullPointerException If any of the given parameters is null.
   */
  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // Java requires super(node) to run first, so the context check can only follow it.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    // putChildStructure adds References here, so the list must exist before unmarshal runs.
    references_ = new ArrayList();
    
    // unmarshal elements
    unmarshal(context);
    // All three parts are required. Children of unknown type are ignored by putChildStructure and
    // cannot fill a missing part.
    if (canonicalizationMethod_ == null ||
    	signatureMethod_ == null ||
        references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  

  /**
   * @throws NullPointerException If the canonicalization method or the signature method is null.
   * @throws ClassCastException If the given list contains elements of wrong type.
   */  
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod, 
	                          AbstractSignatureMethodImpl signatureMethod,
	                          List references,
	                          String id) {

    // must contain a CanonicalizationMethod element    
    if (canonicalizationMethod == null) {
      throw new NullPointerException("Argument 'canonicalizationMethod' must not be null.");
    }
    canonicalizationMethod_ = canonicalizationMethod;
    
    // must contain a SignatureMethod element    
    if (signatureMethod == null) {
      throw new NullPointerException("Argument 'signatureMethod' must not be null.");
    }
    signatureMethod_ = signatureMethod;

    // Each element must be a ReferenceImpl; validateReferences and generateReferences cast to that
    // class.
    references_ = Utils.copyList(references, (referenceImplClass != null) ? referenceImplClass : (referenceImplClass = loadClass("iaik.xml.crypto.dsig.ReferenceImpl")), "references", false, false);
    
    // id may be null; marshalIDAttribute then creates no Id attribute.
    id_ = id; 
  }
  

  /**
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName()  {
    return "SignedInfo";
  }


  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizationMethod()
   */
  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }


  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getSignatureMethod()
   */
  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }


  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getReferences()
   */
  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }


  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getId()
   */
  public String getId() {
    return id_;
  }  


  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizedData()
   */
  public InputStream getCanonicalizedData() {
    // This stays null until canonicalize has run, that is, until a signature value has been
    // calculated or validated.
    if (cachedCanonicalizedData_ == null) {
      return null;
    }
    // The cached bytes are wrapped in a fresh stream on every call, so repeated callers each read
    // from the start.
    return new ByteArrayInputStream(cachedCanonicalizedData_.getCachedBytes());
  }
  
  
  /**
   * Returns all data structures covered by this data structure.
   * This method does not include this structure in the returned List, 
   * but includes all substructures.
   * 
   * @return The list of all substructures.
   */
  protected List getChildStructures() {
  	// Methods come before References, so the order of substructures follows the element order of
  	// SignedInfo.
  	List childStructures = super.getChildStructures();
  	if (canonicalizationMethod_ != null) {
  		childStructures.add(canonicalizationMethod_);
  	}
  	if (signatureMethod_ != null) {
  		childStructures.add(signatureMethod_);
  	}
  	if (!references_.isEmpty()) {
  		childStructures.addAll(references_);
  	}   	
    return childStructures;
  }
  
  
  /**
   * Puts the given child structure in this data structure.
   * 
   * @param childStructure The child structure.
   */  
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    
    // If a second CanonicalizationMethod or SignatureMethod child occurs, it replaces the first.
    // References accumulate in document order. Any other child is ignored.
    if (childStructure instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) childStructure;
    } else if (childStructure instanceof AbstractSignatureMethodImpl) {
      signatureMethod_ = (AbstractSignatureMethodImpl) childStructure;
    } else if (childStructure instanceof Reference) {
      references_.add(childStructure);
    }
  }
  
  
  /** 
   * Creates the Id attribute for the given element.
   *  
   * @param context The DOM context.
   * @param element The element the Id attribute is created for.
   * @return Returns the created Id attribute, or null if no Id is set.
   *  
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(DOMCryptoContext, Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // The Id attribute has no namespace and is only returned here, not attached to element.
    super.marshalIDAttribute(context, element);
    if (id_ != null) {
      Document doc = element.getOwnerDocument();
      Attr attr = doc.createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }
  
  
  /** 
   * Unmarshal the XML attributes.
   *  
   * @param attributes The attributes.
   * @param context The DOMCryptoContext.
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(NamedNodeMap, DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // The superclass handles its attributes first; id_ is then replaced by whatever
    // unmarshalIDAttribute yields for "Id".
    super.unmarshalAttributes(attributes, context);
    
    // unmarshal Id attribute
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  
  /**
   * Loads a class.
   * 
   * @param className The full qualified class name.
   * @return Returns the class instance.
   * @throws NoClassDefFoundError If the class could not be loaded.
   */
  static Class loadClass(String className) { 
    // A missing class is turned into NoClassDefFoundError, an Error that is not caught by handlers
    // for Exception.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }


  /**
   * Validates the references.
   * @param context The validation context.
   * @return true if all references were valid, otherwise false.
   * @throws XMLSignatureException If any exception occurs.
   */
  public boolean validateReferences(XMLValidateContext context) throws XMLSignatureException {
    boolean result = true;
    // &= does not short-circuit, so every reference is validated even after one has failed. For
    // example, results true, false, true give false, and all three are still checked.
    for (Iterator it=references_.iterator(); it.hasNext(); ) {
      // putChildStructure accepts any Reference, but here each one must be a ReferenceImpl, or a
      // ClassCastException follows.
      ReferenceImpl reference = (ReferenceImpl) it.next();
      result &= reference.validateReference(context);
    }
    return result;
  }
  
  
  /**
   * Creates new DigestValues for all References.
   * @param context The sign context.
   * @throws MarshalException If the creation of a DigestValue fails.
   * @throws XMLSignatureException If any other exception occurs.
   */
  public void generateReferences(DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    // Digests are generated in list order. An exception stops the loop, and later references keep
    // their previous state.
    for (Iterator it=references_.iterator(); it.hasNext(); ) {
      ReferenceImpl reference = (ReferenceImpl) it.next();
      reference.generateReference(context);
    }
  }
  
  
  /**
   * Canonicalizes the SignedInfo using the Canonicalization Method specified 
   * for the SignedInfo in order to generate the XML Signature. <br>
   * Default is technology specific, but&#160;<a 
   * href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315">Canonical XML</a> 
   * (without comments) is discussed in the specification and must be 
   * implemented by every implementation.<br>
   * The output is then signed with the SignatureMethod.
   * 
   * @param context The context for signing.
   * @return The data to be signed as an InputStream
   * @throws XMLSignatureException If any exception occurs.
   */
  protected InputStream canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    // build document to sign:
    Traverser docToSign = new Traverser(getNode(), true, true);

    // canonicalize SignedInfo subtree
    Data dataToSign = new DOMNodeSetData(docToSign);
    try {
      // The result is cast to OctetStreamData below; a method that yields another Data type causes
      // a ClassCastException.
      dataToSign = canonicalizationMethod_.transform(dataToSign, context);
    } catch (TransformException e) {
      throw new XMLSignatureException("Canonicalizing SignedInfo failed.", e);
    }

    // canonicalized SignedInfo subtree must be an OctetStream
    cachedCanonicalizedData_ = new CachedInputStream(((OctetStreamData) dataToSign).getOctetStream());
    // Each call replaces the cache, so getCanonicalizedData reflects the most recent signing or
    // validation.
    return cachedCanonicalizedData_;
  }
  
  
  /**
   * Canonicalizes the SignedInfo and signs the result using the Signature Method.
   *
   * @param context The context for signing.
   * @param key The key for signing.
   * @return The signed data.
   * @throws XMLSignatureException If any exception occurs.
   */
  public byte[] calculateSignatureValue(XMLCryptoContext context, Key key) throws XMLSignatureException {
    // SignedInfo is canonicalized anew on every call. The signature method reads the same caching
    // stream that getCanonicalizedData later exposes.
    InputStream canonicalizedInput = canonicalize(context);
    try {
      return signatureMethod_.calculateSignatureValue(context, key, canonicalizedInput);
    } catch (IOException e) {
      // Stream read failures are reported as XMLSignatureException, the only checked exception
      // this method declares.
      throw new XMLSignatureException(e);
    } 
  }
  
  
  /**
   * Canonicalizes the SignedInfo and validates the SignatureValue. <br>
   * Default is technology specific, but&#160;<a 
   * href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315">Canonical XML</a> 
   * (without comments) is discussed in the specification and must be 
   * implemented by every implementation.
   * 
   * @param context The context for signing.
   * @param signatureValue The bytes of the SignatureValue.
   * @param key The key for validation.
   * @return True, if the validation gives 'true' value.
   * @throws XMLSignatureException If any exception occurs.
   */
  public boolean validateSignatureValue(XMLCryptoContext context, byte[] signatureValue, Key key) throws XMLSignatureException {
    InputStream canonicalizedInput = canonicalize(context);
    try {
      return signatureMethod_.validateSignatureValue(context, key, signatureValue, canonicalizedInput);
    } catch (IOException e) {
      // Stream read failures are reported as XMLSignatureException, the only checked exception
      // this method declares.
      throw new XMLSignatureException(e);
    } 
  }
  
}
