/*
 * Applies an XPath filter transform, with two exact expressions handled by node filtering instead
 * of XPath evaluation. "not(ancestor-or-self::ds:Signature)" drops every signature, and the same
 * test with an "[@Id='...']" predicate drops only the signature with that Id. For these forms the
 * input becomes a node iterator, either parsed from octets or taken from the node set, and is
 * wrapped in an EnhancedSignatureFilterIterator. Every other expression is passed to the standard
 * XPath transform. install puts a class name under the XPath transform key of the registered XSec
 * provider.
 */
package pl.pelritec.xml.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.XPathTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedSignatureFilterIterator;

public class UniXPathTransform extends XPathTransformService {
  private static final Logger     logger                         = LoggerFactory.getLogger(UniXPathTransform.class);
  /**
   * Compared by exact, case-sensitive string equality, so any extra whitespace sends the
   * expression to normal XPath evaluation.
   */
  public static final String      ENHANCED_ENVELOPED_TRANSFORM_1 = "not(ancestor-or-self::ds:Signature)";
  /**
   * Group 1 captures the Id between the single quotes.
   */
  public static final String      ENHANCED_ENVELOPED_TRANSFORM_2_REGEX = "not\\(ancestor-or-self::ds:Signature\\[@Id=\\'(.*?)\\'\\]\\)";
  
  @Override
  public Data transform(Data data, XMLCryptoContext xc) throws TransformException {
    // The parameter spec is cast to XPathFilterParameterSpec, so the transform must have been
    // initialised with XPath filter parameters.
    XPathFilterParameterSpec paramSpec = (XPathFilterParameterSpec)getParameterSpec();
    
    String xPath = paramSpec.getXPath();
    EnhancedTransformParams enhancedParams = parseEnhancedTransform(xPath);
    // A non-null result means one of the two recognised expressions; its Id is null for the form
    // without a predicate.
    if(enhancedParams != null){
      logger.debug("Enhanced enveloped transform detected. XPath: {}, Id: {}", enhancedParams.getXPath(), enhancedParams.getId());
      final Iterator<?> it;
      if (data instanceof OctetStreamData) {
        it = super.parse((OctetStreamData)data);
      } else if (data instanceof NodeSetData) {
        final NodeSetData inData = (NodeSetData)data;
        it = inData.iterator();
      } else {
        throw new ClassCastException ("NodeSetData or OctetStreamData type expected");
      }
      // With a non-null Id only the matching Signature is dropped; signatures with other Ids stay
      // in the output.
      final EnhancedSignatureFilterIterator filterIt = new EnhancedSignatureFilterIterator(it, enhancedParams.getId());
      return new DOMNodeSetData(filterIt);
    } else {
      return super.transform(data, xc);
    }
  }
  
  private EnhancedTransformParams parseEnhancedTransform(String xPath){
    
    // The predicate-free form returns at once with a null Id, which the filter treats as "drop all
    // signatures".
    if(ENHANCED_ENVELOPED_TRANSFORM_1.equals(xPath)){
      return new EnhancedTransformParams(xPath, null);
    }
    
    String id = null;
    
    // The match is case-insensitive and uses matches(), so the pattern must be the whole
    // expression. Any longer expression goes to the standard XPath transform.
    Pattern enhancedTransform2Pattern = Pattern.compile(ENHANCED_ENVELOPED_TRANSFORM_2_REGEX, Pattern.CASE_INSENSITIVE);
    Matcher matcher = enhancedTransform2Pattern.matcher(xPath);
    // For example, "not(ancestor-or-self::ds:Signature[@Id='sig-1'])" matches and group 1 is
    // "sig-1".
    if(matcher.matches()){
      // An empty Id ("[@Id='']") is not treated as enhanced, so the standard XPath transform
      // evaluates it.
      id = matcher.group(1);
    }
    if(id != null && !id.isEmpty()){
      return new EnhancedTransformParams(xPath, id);
    }
    
    // Null tells transform to use the standard XPath evaluation.
    return null;
  }
  
  /**
   * The provider must already be registered, or an IllegalStateException is thrown; an existing
   * XPath entry is replaced.
   */
  public static void install(){
    String name = new XSecProvider().getName();
    Provider provider = Security.getProvider(name);
    if (provider == null) {
      throw new IllegalStateException("Provider " + name +
          " not installed");
    }
    provider.put("TransformService." + Transform.XPATH,
    "pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService");
  }
  
  /**
   * Holds the matched expression and the captured Id; the Id is null for the form without an Id
   * predicate.
   */
  private static class EnhancedTransformParams {
    
    private String id = null;
    private String xpath = null;
    
    public EnhancedTransformParams(String xpath, String id) {
      super();
      this.id = id;
      this.xpath = xpath;
    }
    
    public String getXPath() {
      return xpath;
    }
    public String getId() {
      return id;
    }
    
  }
}
