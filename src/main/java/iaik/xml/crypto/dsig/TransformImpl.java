package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM-based implementation of Transform.
 *  
 * @see javax.xml.crypto.dsig.Transform 
 */
public class TransformImpl extends DOMStructure implements Transform {

  /* The Algorithm URI */
  protected URI algorithm_;
  
  /* The parameters as DOM structure. */
  protected javax.xml.crypto.dom.DOMStructure params_;
  
  /* The Transform Service */
  protected TransformService service_;

 
  /**
   * Protected constructor for subclasses only.
   */
  protected TransformImpl() {
    super();
  }


  /**
   * Protected constructor for subclasses only.
   * 
   * @param root The root DOM node wrapped by this DOMStructure.
   */
  protected TransformImpl(Node root) {
    super(root);
  }


  /**
   * Creates a TransformImpl from the given algorithm URI and parameters.
   * 
   * @param algorithmURI The URI for the algorithm.
   * @param params TransformParameterSpec, can be null.
   * @throws NoSuchAlgorithmException If the algorithm URI is not a RFC 2396 compliant URI.
   * @throws InvalidAlgorithmParameterException If the transform initialization fails.
   * @throws NullPointerException If algorithm URI is null.
   */
  public TransformImpl(String algorithmURI, 
                       TransformParameterSpec params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException { 
    if (algorithmURI == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    
    try {
      // A URI that fails to parse is reported as NoSuchAlgorithmException, because this
      // constructor cannot throw URIException.
      algorithm_ = new URI(algorithmURI); 
    } catch (URIException ue) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithmURI + "' is not RFC 2396 compliant.");
    }
    
    // The service must be resolved from algorithm_ before it can be initialised with params.
    setTransformService();
    service_.init(params);
  }


  /**
   * Creates a TransformImpl from the given algorithm URI and parameters.
   * 
   * @param algorithmURI The URI for the algorithm.
   * @param params The parameters as DOM structure, can be null.
   * @throws NoSuchAlgorithmException If the algorithm URI is not a RFC 2396 compliant URI.
   * @throws NullPointerException If algorithm URI is null.
   */  
  public TransformImpl(String algorithmURI, javax.xml.crypto.dom.DOMStructure params) throws 
                       NoSuchAlgorithmException {

    if (algorithmURI == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    
    try {
      algorithm_ = new URI(algorithmURI); 
    } catch (URIException ue) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithmURI + "' is not RFC 2396 compliant.");
    }
    
    // params_ is only stored here. Its nodes are appended and read by the service later, in
    // marshal.
    setTransformService();
    
    params_ = params;
  }


  /**
   * Creates a TransformImpl from an XML node. 
   * 
   * @param context, The DOMContext.
   * @param root The root DOM node wrapped by this DOMStructure.
   * @throws MarshalException If the transform failed.
   * @throws NullPointerException If the context is null.
   */
  public TransformImpl(DOMCryptoContext context, Node root) throws MarshalException {
  	super(root);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    
    // unmarshal element
    unmarshal(context);
    // unmarshal skips unmarshalAttributes for an element without attributes
    if (algorithm_ == null) {
      throw new MarshalException("The Transform element has no Algorithm attribute.");
    }
    
    // init parameter
    try {
      // setTransformService reads algorithm_, which unmarshalAttributes sets from the Algorithm
      // attribute, so it must run after unmarshal. init then reads the parameters from this
      // element's children.
      setTransformService();
      service_.init(this, context);
    } catch (NoSuchAlgorithmException e) {
      // Both lookup and parameter failures surface as MarshalException, the only checked exception
      // this constructor declares.
      throw new MarshalException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    } 

  }
  

  /**
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName() {
    return "Transform";
  }

  
  /**
   * @see javax.xml.crypto.XMLStructure#getNamespace()
   */
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }
   
  
  /**
   * Returns the algorithm-specific TransformParameterSpec.
   * 
   * @see javax.xml.crypto.dsig.Transform#getParameterSpec()
   */  
  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }  
  
  
  /**
   * @see javax.xml.crypto.dsig.Transform#transform(Data, XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext) throws 
                        TransformException {
    return service_.transform(data, xmlCryptoContext);
  }

  
  /**
   * @see javax.xml.crypto.dsig.Transform#transform(Data, XMLCryptoContext, OutputStream)
   */
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext, 
                        OutputStream ostream) throws TransformException {
    return service_.transform(data, xmlCryptoContext, ostream);
  }  

  
  /**
   * @see javax.xml.crypto.dsig.Transform#getAlgorithm()
   */
  public String getAlgorithm() {
    return algorithm_.toString();
  }
  
  
  /**
   * Returns the TransformService.
   * 
   * @return TransformService, the Transform Service used.
   */
  public TransformService getTransformService() {
    return service_;
  }


  /** 
   * Appends the Algorithm attribute to the given root.
   *  
   * @param context The DOM context.
   * @param root The root to append the Algorithm attribute to.
   * @throws MarshalException If the marshalling failed.
   *  
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(DOMCryptoContext, Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element root) throws MarshalException {
    super.marshalAttributes(context, root);
    
    Document doc = DOMUtils.getOwnerDocument(root);
    // The Algorithm attribute has no namespace, matching the null-namespace lookup in
    // unmarshalAttributes.
    Attr attr = doc.createAttributeNS("", "Algorithm");
    attr.setValue(algorithm_.toString());
    root.setAttributeNodeNS(attr);
  }


  /** 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(NamedNodeMap, DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    
    // Without an Algorithm attribute, algorithm_ is left unset.
    Attr algorithmAttr = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    if (algorithmAttr != null) {
      String algorithmURI = algorithmAttr.getValue();
      
      try {
        algorithm_ = new URI(algorithmURI); 
      } catch (URIException e) {
        throw new MarshalException("The algorithm URI '" + algorithmURI + "' is not RFC 2396 compliant.");
      }      
    } 
  }



  /** 
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(DOMCryptoContext, Node, Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // super.marshal is called first so that getNode() refers to the marshalled element before
    // parameters are added to it.
    super.marshal(context, parent, nextSibling);
    // Instances built from a TransformParameterSpec write their parameters through the service.
    // Instances built from a DOM structure copy its nodes instead.
    if (params_ == null) { 
      // we were created from a string => generate params in the service
      service_.marshalParams(this, context);
    } else {
      // add the parameters which were provided as DOM node
      Node node = params_.getNode();
      // Nodes from another document are imported as deep copies. Nodes already in the target
      // document are appended directly, which moves them out of their old place.
      Document doc = DOMUtils.getOwnerDocument(parent);
      Node next;
      do {
        next = node.getNextSibling();
        if (node.getOwnerDocument() == doc) {
          getNode().appendChild(node);
        } else {
          Node clone = doc.importNode(node, true);
          getNode().appendChild(clone);
        }
      } while ((node = next) != null);
      // get the parameters from the DOM tree
      try {
        // The service is initialised again from the appended children, so getParameterSpec matches
        // what was written.
        service_.init(this, context);
      } catch (InvalidAlgorithmParameterException e) {
        throw new MarshalException(e);
      }
    }
    return getNode();
  }



  /**
   * Unmarshal the child structures from the DOM tree node.
   *  
   * @param children The child nodes.
   * @param context The context for unmarshalling.
   */  
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) {
    // do nothing, the parameters are read by the transform service
  }


  /** 
   * @see iaik.xml.crypto.dom.DOMStructure#clearMarshalling()
   */
  protected void clearMarshalling() {
    // The service must be a TransformServiceImpl. Its parameter structures are cleared before this
    // structure itself.
    List paramStructs = ((TransformServiceImpl) service_).getAlgorithmParameters();
    for (ListIterator it = paramStructs.listIterator(); it.hasNext(); ) {
      DOMStructure paramStruct = (DOMStructure) it.next();
      clearMarshalling(paramStruct);
    }
    super.clearMarshalling();
  }

  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("TransformService: ").append(service_.getAlgorithm()).append("\n");
    sb.append("MechanismType: ").append(service_.getMechanismType()).append(" Provider: ").append(service_.getProvider().getName()).append("").append("\n");
    sb.append(service_.getClass().getName());
    return sb.toString();
  }
  
  
  /**
   * Sets the TransformService.
   * 
   * @throws NoSuchAlgorithmException If no such service exist.
   */
  protected void setTransformService() throws NoSuchAlgorithmException {
    String algorithm = algorithm_.toString();
    // A delegation provider for "TransformService." plus the algorithm URI takes precedence.
    // Without one, the default provider lookup below is used.
    Provider provider = XSecProvider.getDelegationProvider("TransformService." + algorithm, null);
    if (provider != null) {
    	try {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider);
      } catch (NoSuchMethodError e) {
        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider.getName());
        } catch (NoSuchProviderException ex) {
        	final NoSuchProviderException providerException = ex;
        	// NoSuchProviderException is not declared here, so it is reported through an anonymous
        	// NoSuchAlgorithmException whose getCause returns it.
        	throw new NoSuchAlgorithmException () {
        	  public Throwable getCause() {
        	    return providerException;
        	  }
        	};
        }
      }
    }
    else {
    	// If no installed provider offers this algorithm for "DOM", NoSuchAlgorithmException
    	// propagates to the caller.
    	service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }
  }
  
    
}
