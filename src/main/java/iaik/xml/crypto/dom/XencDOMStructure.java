/*
 * Registers, in a static initializer, the implementation class names for XML Encryption elements
 * and for key agreement KeyInfo children, each keyed by the xmlenc namespace and a local name
 * through putImplClass inherited from DOMStructure. The registration runs once, when the class is
 * initialized, which the empty init method triggers on demand. DHKeyValue is added only when
 * optional class loading is on and the ESDH public key class can be loaded. Subclasses report the
 * xmlenc namespace from getNamespace.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import org.w3c.dom.Node;

/**
 * A {@link DOMStructure} representation for the xml encryption
 * structures.
 */
public abstract class XencDOMStructure extends DOMStructure {

    static {
      // xml encryption structures
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptedData",
          "iaik.xml.crypto.enc.EncryptedDataImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey",
          "iaik.xml.crypto.enc.EncryptedKeyImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod",
          "iaik.xml.crypto.enc.EncryptionMethodImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "CipherData",
          "iaik.xml.crypto.enc.CipherDataImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "CipherValue",
          "iaik.xml.crypto.enc.CipherValueImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "CipherReference",
          "iaik.xml.crypto.enc.CipherReferenceImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptionProperties",
          "iaik.xml.crypto.enc.EncryptionPropertiesImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptionProperty",
          "iaik.xml.crypto.enc.EncryptionPropertyImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "EncryptedType",
          "iaik.xml.crypto.enc.EncryptedTypeImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "DataReference",
          "iaik.xml.crypto.enc.DataReferenceImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "KeyReference",
          "iaik.xml.crypto.enc.KeyReferenceImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "DataReference",
          "iaik.xml.crypto.enc.DataReferenceImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "KeySize",
          "iaik.xml.crypto.enc.KeySizeImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "ReferenceList",
          "iaik.xml.crypto.enc.ReferenceListImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "ReferenceType",
          "iaik.xml.crypto.enc.ReferenceTypeImpl");

      // Transforms is registered here under the xmlenc namespace with its own implementation
      // class, separate from the xmldsig Transforms mapping.
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "Transforms",
          "iaik.xml.crypto.enc.TransformsImpl");

      putImplClass("http://www.w3.org/2001/04/xmlenc#", "CarriedKeyName",
          "iaik.xml.crypto.enc.CarriedKeyNameImpl");

      // key agreement key info.
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "AgreementMethod",
          "iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "KA-Nonce",
          "iaik.xml.crypto.enc.keyinfo.KANonceImpl");
      // OriginatorKeyInfo and RecipientKeyInfo, both keyed by the xmlenc namespace, share the
      // xmldsig KeyInfo implementation class.
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "OriginatorKeyInfo",
          "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "RecipientKeyInfo",
          "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");

      //OAEPparams
      putImplClass("http://www.w3.org/2001/04/xmlenc#", "OAEPparams",
           "iaik.xml.crypto.enc.spec.OAEPParamsImpl");

      // With optional class loading off, DHKeyValue is never registered, whatever classes are
      // present.
      if (XSecProvider.optionalClassLoading()) {
        try {
          // The loaded class is discarded; the lookup only probes whether DH support is present,
          // and a ClassNotFoundException skips the DHKeyValue registration.
          XSecProvider.classForName("iaik.security.dh.ESDHPublicKey");
          // DHKeyValue Implementation
          putImplClass("http://www.w3.org/2001/04/xmlenc#", "DHKeyValue",
              "iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl");
        } catch (ClassNotFoundException ex) {
          // DH support not available, DHKeyValue is not registered
        }
      }
    }

    /**
     * Creates a structure without a DOM node; the other constructor passes the given node on to
     * DOMStructure.
     */
    protected XencDOMStructure() {
        super();
    }
    
    protected XencDOMStructure(Node domNode) {
        super(domNode);
    }
    
    /**
     * Mechanism to initialize xmlenc classes; calling it triggers the
     * static registration of this class.
     */
    public static void init() {
    }
   
	/**
	 * @return the XML namespace associated with this object
	 */
	public String getNamespace() {
		// Matches the namespace URI used for every registration in the static block above.
		return "http://www.w3.org/2001/04/xmlenc#";
	}

}
