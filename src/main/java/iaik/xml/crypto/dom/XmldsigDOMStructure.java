/*
 * Registers, in a static initializer, the implementation class names for XML Signature elements,
 * covering signed info, references, transforms and their parameter elements, KeyInfo content,
 * signature properties and manifests, each keyed by a namespace and local name through
 * putImplClass inherited from DOMStructure. Most keys use the xmldsig namespace, but some
 * parameter elements are keyed by the exclusive canonicalization, XPath Filter 2, XSLT or
 * xmldsig-more namespaces. The empty init method forces class initialization so this registration
 * runs; getNamespace reports the xmldsig namespace.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import org.w3c.dom.Node;

/**
 * A {@link DOMStructure} representation for the xml signature structures.
 * 
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

   static {

      // xml signature structures
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignedInfo",
          "iaik.xml.crypto.dsig.SignedInfoImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Reference",
          "iaik.xml.crypto.dsig.ReferenceImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod",
          "iaik.xml.crypto.dsig.SignatureMethodImpl");
      // The HMACOutputLength element maps to the HMAC parameter implementation class.
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength" ,
          "iaik.xml.crypto.dsig.spec.HMACParameterImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "DigestMethod",
          "iaik.xml.crypto.dsig.DigestMethodImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "DigestValue",
          "iaik.xml.crypto.dsig.DigestValueImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#",
          "CanonicalizationMethod",
          "iaik.xml.crypto.dsig.CanonicalizationMethodImpl");
      // InclusiveNamespaces is keyed by the exclusive canonicalization namespace, not the xmldsig
      // one, since it appears inside canonicalization or transform parameters.
      putImplClass("http://www.w3.org/2001/10/xml-exc-c14n#",
          "InclusiveNamespaces",
          "iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Transforms",
          "iaik.xml.crypto.dsig.TransformsImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Transform",
          "iaik.xml.crypto.dsig.TransformImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "XPath",
          "iaik.xml.crypto.dsig.spec.XPathParameterImpl");
      // The local name XPath is registered twice; the namespace alone selects between the XPath
      // transform parameter and the XPath Filter 2 parameter implementation.
      putImplClass("http://www.w3.org/2002/06/xmldsig-filter2", "XPath",
          "iaik.xml.crypto.dsig.spec.XPath2ParameterImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Object",
          "iaik.xml.crypto.dsig.XMLObjectImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Signature",
          "iaik.xml.crypto.dsig.XMLSignatureImpl");

      // keyinfo
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyInfo",
          "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyName",
          "iaik.xml.crypto.dsig.keyinfo.KeyNameImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyValue",
          "iaik.xml.crypto.dsig.keyinfo.KeyValueImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "RetrievalMethod",
          "iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue",
          "iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue",
          "iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "X509Data",
          "iaik.xml.crypto.dsig.keyinfo.X509DataImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial",
          "iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl");

      // signature properties
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureProperties",
          "iaik.xml.crypto.dsig.SignaturePropertiesImpl");
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureProperty",
          "iaik.xml.crypto.dsig.SignaturePropertyImpl");

      // manifest
      putImplClass("http://www.w3.org/2000/09/xmldsig#", "Manifest",
          "iaik.xml.crypto.dsig.ManifestImpl");

      // XSLT
      putImplClass("http://www.w3.org/1999/XSL/Transform", "stylesheet",
          "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl");

      // ECDSAKeyValue is registered only when optional class loading is on and
      // EccProviderAdapter.ECC_PROVIDER_CLASS is non-null; otherwise no mapping exists for it.
      if (XSecProvider.optionalClassLoading()) {
        // ecdsa key values, only if an ECC provider is available
        if (EccProviderAdapter.ECC_PROVIDER_CLASS != null) {
          // USE_ECCELERATE picks which of two implementations is bound to the same key, so exactly
          // one mapping is made.
          if (EccProviderAdapter.USE_ECCELERATE) {
            putImplClass("http://www.w3.org/2001/04/xmldsig-more#",
                "ECDSAKeyValue",
                "iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl");
          } else {
            putImplClass("http://www.w3.org/2001/04/xmldsig-more#",
                "ECDSAKeyValue",
                "iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueImpl");
          }
        }
      }
	}
   
	/**
	 * Creates a structure without a DOM node; the other constructor passes the given node on to
	 * DOMStructure.
	 */
	protected XmldsigDOMStructure() {
        super();
    }
    
	protected XmldsigDOMStructure(Node domNode) {
        super(domNode);
    }
	
	/**
	 * Mechanism to initialize xmldsig classes; calling it triggers the
	 * static registration of this class.
	 */
	public static void init() {
	}
	
	/**
	 * @return the XML namespace associated with this object
	 */
	public String getNamespace() {
		// This namespace differs from some registration keys above, such as the exclusive
		// canonicalization and XPath Filter 2 ones.
		return "http://www.w3.org/2000/09/xmldsig#";
	}
	
}
