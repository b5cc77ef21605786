package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.util.WeakHashMap;

import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extension to {@link javax.xml.crypto.dom.DOMCryptoContext DOM
 * based} <code>XMLCryptoContext</code> for IAIK XML Security.<br>
 * Beside the properties mentioned in {@link javax.xml.crypto.XMLCryptoContext}
 * the following optional properties can be set:<br>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.debug.OutputStream</strong></dt>
 *   <dd><code>java.io.OutputStream</code>,</dd>
 *   <dd>Here you can set the Output Stream that is used by 
 *   crypto debug output(using iaik.xml.crypto.utils.Debug)</dd>
 *   <dd>The value has to be of type <code>java.io.OutputStream</code>.</dd>
 *   <dd>If the system property <code>iaik.xml.crypto.dom.DOMCryptoContext.debug</code> is set to
 *   iaik.xml.crypto.utils.Debug#SYS_OUT/iaik.xml.crypto.utils.Debug#SYS_ERR and this property is not set,
 *   Standard Out/Error is used.</dd>
 * </dl>
 *
 * <dl>
 *   <dt><strong>iaik.xml.crypto.base64.linebreak</strong></dt>
 *   <dd><code>byte[]</code></dd>
 *   <dd>Sets the linebreak to be used when Base64 data is processed by IAIK XML Security</dd>
 * </dl>
 *
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.sign-over</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Indicates if sign-over of signatures is enabled/disabled. If enabled (values <code>true</code> or "true")
 *   signatures are not removed during XML signature validation and thus included in the input of all references.</dd>
 * </dl>
 *
 * <dl>
 *   <dt><strong>javax.xml.crypto.dsig.cacheReference</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Indicates if digested references should be cached or not.</dd>
 *   <dd>Note, that caching might consume a high amount of memory if you're validating signatures with
 *   large data objects.</dd>
 * </dl>
 *
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.cacheCanonInputNodeSet</strong></dt>
 *   <dd>Only used in conjunction with sign-overs[<code>iaik.xml.crypto.dsig.sign-over=true</code>] </dd>
 *   <dd>This property defines whether the <code>NodeSetData</code>
 *   selected by the enveloped-signature transform is cached.</dd>
 *   <dd><code>Boolean</code>: use <code>true</code> or <code>false</code> as value</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto#NodeSetData2OctetStreamData</strong></dt>
 *   <dd>Whether the IAIK implementation is used to transform NodeSetData to OctetStreamData
 *   instead of the JDK implementation.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.fixSubTreeNodeSet</strong></dt>
 *   <dd>Whether the IAIK implementation for omitting nodes within sub tree node sets is used.</dd>
 *   <dd>If not set in the context, the value of the system property
 *   <code>iaik.xml.crypto.dom.DOMCryptoContext.fixSubTreeNodeSet</code> is taken, if present.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms</strong></dt>
 *   <dd><code>Integer</code></dd>
 *   <dd>Restricting the allowed number of transforms within <code>ds:Reference</code> elements.</dd>
 *   <dd>If not defined/set, the maximum number of transforms is limited to 10.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.utils.DOMUtils.parse.expandEntityReferences</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>When this property for the document builder is set to true, 
 * 	 the document builder will be configured to expand entity references</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>When this property for the document builder is set to true, 
 * 	 the document builder is configured to parse documents ignoring elements content whitespace</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.filter.impl.dsig.XPathEvaluator</strong></dt>
 *   <dd><code>Class</code></dd>
 *   <dd>The Class implementing the XPathEvaluator interface which is used to
 *   compile and evaluate an XPath defined inside an XPath, XPath2 or XSLTTransform element.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.HMAC.minimum.OutputLength</strong></dt>
 *   <dd><code>Integer</code></dd>
 *   <dd>Defines the minimum HMAC output length to be accepted for validation.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.HMAC.minimum.HalfLength</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Defines whether the minimum HMAC output length is the hash's bit length/2 or not.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.HMAC.OutputLength.mod8</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Whether HMAC output length must be a multiple of 8, or can be any integer.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Whether HMAC output length is floored to the next multiple of 8 bits, or not.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Whether violations of the minimum HMAC output length are reported on
 *   signing and verification.</dd>
 * </dl>
 * 
 * <dl>
 *   <dt><strong>iaik.xml.crypto.dsig.keyinfo.TrimNames</strong></dt>
 *   <dd><code>Boolean</code></dd>
 *   <dd>Whether spaces shall be removed from (adjacent to) KeyInfo names.</dd>
 * </dl>
 */
public class DOMCryptoContext
    extends javax.xml.crypto.dom.DOMCryptoContext {

  // ------------------- constant definitions ---------------------
  public final static String DEBUG_OS = "iaik.xml.crypto.debug.OutputStream".intern();

  /**
   * Name of the system property read by setDefaultsIfNotSet; only values equal to Debug.SYS_OUT or
   * Debug.SYS_ERR have an effect.
   */
  public final static String SYSTEM_PROPERTY_DEBUG_OS = "iaik.xml.crypto.dom.DOMCryptoContext.debug".intern();

  public final static String BASE64_LINEBREAK = "iaik.xml.crypto.base64.linebreak".intern();

  public final static String SIGN_OVER = "iaik.xml.crypto.dsig.sign-over".intern();
  
  public final static String CACHE_REFERENCE = "javax.xml.crypto.dsig.cacheReference".intern();
  
  public final static String CACHE_CANON_INPUT_DATA = "iaik.xml.crypto.dsig.cacheCanonInputNodeSet".intern();

  public final static String FIX_SUBTREE_NODESET = "iaik.xml.crypto.fixSubTreeNodeSet".intern();

  /**
   * Read only when the context holds no FIX_SUBTREE_NODESET value; its String value is copied into
   * the context as it is, not converted to a Boolean.
   */
  public final static String SYSTEM_PROPERTY_FIX_SUBTREE_NODESET = 
      "iaik.xml.crypto.dom.DOMCryptoContext.fixSubTreeNodeSet".intern();

  private final static String SCHEMA_INSTANCE = "iaik.xml.crypto.dsig.schema-instance".intern();

  /**
   * setDefaultsIfNotSet stores an Integer of 10 under this key when getProperty returns null for it.
   */
  public final static String MAX_NUM_OF_TRANSFORMS = "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms".intern();

  public final static String EXPAND_ENTITY_REFERENCES = 
      "iaik.xml.crypto.utils.DOMUtils.parse.expandEntityReferences".intern();
 
  public final static String IGNORING_ELEMENT_CONTENT_WHITESPACE = 
      "iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace".intern();

  public final static String NODESETDATA_2_OCTETSTREAMDATA = 
      "iaik.xml.crypto#NodeSetData2OctetStreamData".intern();
  
  public final static String XPATH_EVALUATOR = 
      "iaik.xml.filter.impl.dsig.XPathEvaluator".intern();

  /** Property key defining the minimum HMAC output length */
  public final static String HMAC_MINIMUM_OUTPUT_LENGTH = 
     "iaik.xml.crypto.dsig.HMAC.minimum.OutputLength" .intern();
  /** Property key for taking half of the MAC length as minimum */
  public final static String HMAC_MINIMUM_HALF_LENGTH = 
      "iaik.xml.crypto.dsig.HMAC.minimum.HalfLength" .intern();
  /** Property key requiring the HMAC output length to be a multiple of 8 */
  public final static String HMAC_OUTPUT_LENGTH_MOD8 = 
      "iaik.xml.crypto.dsig.HMAC.OutputLength.mod8" .intern();
  /** Property key to floor HMACOutputLength values to the next multiple of 8 */
  public final static String HMAC_OUTPUT_LENGTH_ALLOW_FLOORED_MOD8 = 
      "iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored" ;
  /** Property key indicating whether minimum HMAC output length violations are reported on sign and verify */
  public final static String HMAC_MINIMUM_OUTPUT_THROW_EX_ON_VERIFY = 
      "iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify" .intern();

  public final static String KEYINFO_TRIM_NAMES = 
      "iaik.xml.crypto.dsig.keyinfo.TrimNames" .intern();
  
  // ------------------- end constant definitions ---------------------

  /** A WeakHashMap with all registered DOMStructure objects */
  private WeakHashMap structureMap;

  /**
   * Set the defaults for the common features of an XMLCryptoContext. 
   * 
   * @param context the XMLCryptoContext to set defaults in
   */
  public static void setDefaultsIfNotSet(XMLCryptoContext context) {
    // The default is set only when getProperty yields null for the key, so repeated calls do not reset it.
    if (context.getProperty(MAX_NUM_OF_TRANSFORMS) == null) {
      context.setProperty(MAX_NUM_OF_TRANSFORMS, new Integer(10));
    }

    // Any other system property value, or an existing DEBUG_OS entry, leaves the debug stream
    // untouched.
    String sysVal = XSecProvider.getSysProperty(SYSTEM_PROPERTY_DEBUG_OS);
    if (sysVal != null && context.getProperty(DEBUG_OS) == null) {
      if (Debug.SYS_OUT.equals(sysVal)) {
        context.setProperty(DEBUG_OS, System.out);
      } else if (Debug.SYS_ERR.equals(sysVal)) {
        context.setProperty(DEBUG_OS, System.err);
      }
    }

    // The String is stored unparsed, so readers of FIX_SUBTREE_NODESET must accept a String here
    // as well as a Boolean.
    sysVal = XSecProvider.getSysProperty(SYSTEM_PROPERTY_FIX_SUBTREE_NODESET);
    if (sysVal != null && context.getProperty(FIX_SUBTREE_NODESET) == null) {
      context.setProperty(FIX_SUBTREE_NODESET, sysVal);
    }
    // The subclass hook runs last, after the common defaults. When reached from a constructor, a
    // subclass override runs before that subclass's own field initializers.
    if (context instanceof DOMCryptoContext) {
        ((DOMCryptoContext) context).setDefaultProperties();
    }
  }
  
  /**
   * Set the defaults for this XMLCryptoContext. This method is a no-op in 
   * this class and may be overridden by subclasses.
   */
  protected void setDefaultProperties() { /* Nothing to do here */ }

  /**
   * Default constructor (initial capacity of the WeakHashMap is 32 entries)
   */
  public DOMCryptoContext() {
      // Always applies the defaults; subclasses can pass false to skip them.
      this(true);
  }

  /**
   * Constructor (initial capacity of the WeakHashMap is 32 entries)
   * 
   * @param useDefaults whether to set the defaults on this context
   */
  protected DOMCryptoContext(boolean useDefaults) {
    // Entries disappear once their keys are no longer strongly referenced elsewhere. The map
    // exists before the defaults run, so a setDefaultProperties override may already use ID keys.
    structureMap = new WeakHashMap(32);
    if (useDefaults) {
      setDefaultsIfNotSet(this);
     }
  }

  /**
   * Return the object with the given key. Internal keys related to DOM(XML)
   * structures are always delegated to the structure map.
   * 
   * @param key the key of the object to return
   * @return the object with the given key; <code>null</code>
   * if no such object exists
   */
  public Object get(Object key) {
    // IdLookupKey entries live only in the structure map and never reach the superclass map. get
    // and put must route them the same way, or lookups miss.
    if (key instanceof DOMStructure.IdLookupKey) {
      return (structureMap.get(key));
    } else {
      return (super.get(key));
    }
  }

  /**
   * Retrieves the <code>Element</code> to which the specified ID is 
   * bound in this context. This method first searches the {@link WeakHashMap structure map}.
   *
   * @param id the ID to retrieve the element for
   * @return the DOM <code>Element</code>. <code>null</code> is returned if there is no
   *    element associated with the specified ID in this context.
   */
  public Element getElementById(String id) {
    // A registered structure whose node is not an element is ignored here, and the lookup falls
    // through to the superclass.
    DOMStructure dsStruct = (DOMStructure) structureMap.get(DOMStructure.newIDforLookUp(id));
    if (dsStruct != null) {
      Node node = dsStruct.getNode();
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) node;
      }
    }
    // Falls back to the ID bindings held by the superclass context.
    return super.getElementById(id);
  }

  /**
   * Associates the specified value with the specified key in this context.
   * Internal keys related to DOM(XML) structures are stored in the structure map.
   *
   * @param key the key
   * @param value the value to associate with the key
   * @return if the key is an internal key, the object
   * previously associated with the key, or <code>null</code> if there was no 
   * object with that key; else, the value returned from the super method
   */
  public Object put(Object key, Object value) {
    // Same routing rule as get: ID lookup keys go only to the weak structure map.
    if (key instanceof DOMStructure.IdLookupKey) {
      return (structureMap.put(key, value));
    } else {
      return (super.put(key, value));
    }
  }

  /**
   * Sets a context property. The value of <code>BASE64_LINEBREAK</code> must be a
   * <code>byte[]</code> and the value of <code>XPATH_EVALUATOR</code> a <code>Class</code>.
   * 
   * @param name the property key
   * @param value the property value
   */
  public Object setProperty(String name, Object value) {
    
    // The casts only check the type. A value of the wrong type throws ClassCastException before
    // anything is stored; null passes.
    if (BASE64_LINEBREAK.equals(name)) {
      value = (byte[]) value;
    } else if (DOMCryptoContext.XPATH_EVALUATOR.equals(name)) {
      value = (Class) value;
    }
     
    // Returns whatever the superclass reports as the previous value.
    return super.setProperty(name, value);
  }
  
}
