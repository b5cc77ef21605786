package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerialV2;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Cert element in the V2 form: a certificate digest with an optional IssuerSerialV2 and an
 * optional URI attribute.
 */
public class CertIDV2Impl extends XadesDOMStructure implements CertIDV2, DOMURIReference {
  /** URI attribute. */
  private URI uri;
  private CertDigestImpl certDigest;

  private IssuerSerialV2Impl issuerSerialV2;

  /** InputStream whose content will be used to calculate the certificate digest. */
  private InputStream digestInput;
  /** Calculated certificate digest value */
  private byte[] digestValue;

  /**
   * Unmarshalling constructor. Only the digest child is required, because IssuerSerialV2 may be
   * absent.
   */
  public CertIDV2Impl(DOMCryptoContext context, Node node)
  throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // unmarshal content model
    unmarshal(context);

    if ((this.certDigest == null) ) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Shared by the public constructors. A null uri means no URI attribute is written.
   */
  private CertIDV2Impl(String uri) {
    if (uri != null) {
      try {
        this.uri = new URI(uri);
      } catch (URIException e) {
        throw new IllegalArgumentException("Argument 'uri' is not RFC 2396 complaint. " + e.getMessage());
      }
    }
  }

  /**
   * Constructs a new instance without an IssuerSerialV2.
   * 
   * @param uri URI reference specifying the co-ready certificate. See {@link CertIDV2} for details on how this parameter can be used.
   * @param digestMethod Digest method specifying the message digest algorithm
 used for the digest calculation of the DER-
 encoded certificate.
   * @param digestValue Digest value for the certificate.
   */
  public CertIDV2Impl(String uri, DigestMethodImpl digestMethod, byte[] digestValue) {
	  // Delegates with a null IssuerSerialV2, so only the digest is emitted.
	  this(uri, digestMethod, digestValue, null);
  }
  
  /**
   * Constructs a new instance.
   * 
   * @param uri URI reference specifying the co-ready certificate. See {@link CertIDV2} for details on how this parameter can be used.
   * @param digestMethod Digest method specifying the message digest algorithm
 used for the digest calculation of the DER-
 encoded certificate.
   * @param digestValue Digest value for the certificate.
   * @param issuerSerialV2 The IssuerSerialV2 of the certificate, may be null.
   */
  public CertIDV2Impl(String uri, DigestMethodImpl digestMethod, byte[] digestValue, IssuerSerialV2Impl issuerSerialV2) {
    this(uri);

    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null.");
    }
    // The value is known up front, so marshal never reads a digest input for this instance.
    this.certDigest = new CertDigestImpl(digestMethod, digestValue);

    // IssuerSerialV2 is optional
    this.issuerSerialV2 = issuerSerialV2;
  }

  /**
   * The digest is computed over the certificate encoding only when marshal runs. IssuerSerialV2 is
   * built only if embedIssuerSerial is true.
   */
  public CertIDV2Impl(String uri, X509Certificate certificate, DigestMethodImpl digestMethod, boolean embedIssuerSerial) {
    this(uri);

    if (certificate == null) {
      throw new NullPointerException("Argument 'certificate' must not be null.");
    }

    // convert certificate to iaik specific class
    iaik.x509.X509Certificate iaikCertificate;
    // Other certificate implementations are re-parsed from their encoding, and a failure to encode
    // or parse becomes an IllegalArgumentException.
    if (certificate instanceof iaik.x509.X509Certificate) {
      iaikCertificate = (iaik.x509.X509Certificate) certificate;
    } else {
      try {
        iaikCertificate = new iaik.x509.X509Certificate(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
        throw new IllegalArgumentException("Failed to encode given X509 certificate. " + e.getMessage());
      } catch (CertificateException e) {
        throw new IllegalArgumentException("Failed to decode given X509 certificate. " + e.getMessage());
      }
    }

    // IssuerSerialV2

    if(embedIssuerSerial){
      this.issuerSerialV2 = new IssuerSerialV2Impl(certificate);
    }
    // input for digest calculation
    try {
      // might not be read during this operation
      digestInput = new ByteArrayInputStream(certificate.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new IllegalArgumentException("Failed to encode given X509 certificate, " + e.getMessage());
    }
    
    // digest method (the digest value will be calculated during marshalling, when digest input is available)
    this.certDigest = new CertDigestImpl(digestMethod);
  }

  /**
   * Constructs a new instance without an IssuerSerialV2. The digest value will be
   * calculated from the digest input and appended during marshalling.
   * 
   * @param uri URI reference specifying the co-ready certificate. See {@link CertIDV2} for details on how this parameter can be used.
   * @param digestMethod Digest method specifying the message digest algorithm
 used for the digest calculation of the DER-
 encoded certificate.
   * @param digestInput Input stream used to calculate the certificate digest. 
   */
  public CertIDV2Impl(String uri, DigestMethodImpl digestMethod, InputStream digestInput) {
    // Delegates with a null IssuerSerialV2. The digest will be computed from digestInput during
    // marshal.
    this(uri, null, digestMethod, digestInput);
  }
  
  /**
   * Constructs a new instance. The digest value will be calculated from the
   * digest input and appended during marshalling.
   * 
   * @param uri URI reference specifying the co-ready certificate. See {@link CertIDV2} for details on how this parameter can be used.
   * @param issuerSerialV2 The IssuerSerialV2 of the certificate, may be null.
   * @param digestMethod Digest method specifying the message digest algorithm
 used for the digest calculation of the DER-
 encoded certificate.
   * @param digestInput Input stream used to calculate the certificate digest. 
   */
  public CertIDV2Impl(String uri, IssuerSerialV2Impl issuerSerialV2,  DigestMethodImpl digestMethod, InputStream digestInput) {
    this(uri);
    
    // IssuerSerialV2 is optional
    this.issuerSerialV2 = issuerSerialV2;

    // digest method
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    // No digest value yet, so marshal computes it from digestInput.
    this.certDigest = new CertDigestImpl(digestMethod);
    
    // digest input
    if (digestInput == null) {
      throw new NullPointerException("Argument 'digestInput' must not be null.");
    }
    // The stream is only read when marshal finds the digest value missing.
    this.digestInput = digestInput;
  }

  public IssuerSerialV2 getIssuerSerialV2() {
    return this.issuerSerialV2;
  }

  public DigestAlgAndValue getCertDigest() {
    return this.certDigest;
  }

  public Node getHere() {
    return super.getHere();
  }

  /**
   * No Type attribute is produced for this reference.
   */
  public String getType() {
      return null;
  }

  public String getURI() {
    String uriString = null;
    if (uri != null) {
      uriString = uri.toString();
    }
    return uriString;
  }

  public String getLocalName() {
    return "Cert";
  }

  /**
   * Children are listed digest first, then IssuerSerialV2. Null fields are skipped.
   */
  protected List getChildStructures() {
    List children = super.getChildStructures();

    // add children
    if (certDigest != null) {
      children.add(certDigest);
    }
    if (issuerSerialV2 != null) {
      children.add(issuerSerialV2);
    }

    return children;    
  }

  /**
   * Called for each parsed child. A later child of the same kind replaces an earlier one, and
   * unknown kinds go to super only.
   */
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);

    // add children
    if (childStructure instanceof CertDigestImpl) {
      this.certDigest = (CertDigestImpl) childStructure;
    } else if (childStructure instanceof IssuerSerialV2Impl) {
      this.issuerSerialV2 = (IssuerSerialV2Impl) childStructure;
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element childElement)
  throws MarshalException {
    super.marshalAttributes(context, childElement);

    // add URI attribute
    if (this.uri != null) {
      Document ownerDocument = DOMUtils.getOwnerDocument(childElement);
      // The empty namespace makes URI an unqualified attribute, which matches the null-namespace
      // lookup in unmarshalAttributes.
      Attr uriAttribute = ownerDocument.createAttributeNS("", "URI");
      uriAttribute.setValue(uri.toString());
      childElement.setAttributeNodeNS(uriAttribute);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
  throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // Attribute URI
    Attr uriAttribute = (Attr) attrs.getNamedItemNS(null, "URI");
    if (uriAttribute != null) {
      String newUri = uriAttribute.getValue();
      try {
        this.uri = new URI(newUri);
      } catch (URIException e) {
        throw new MarshalException("URI reference '" + newUri + "' is RFC 2396 complaint. " + e.getMessage());
      }
    }
  }

  /**
   * The element and its children are created first. A missing digest value is computed and
   * appended afterwards.
   */
  public Node marshal(DOMCryptoContext context, Node parentNode, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parentNode, nextSibling);

    // if necessary, calculate and append a digest value
    if (certDigest.getDigestValue() == null) {
      // check whether digest input is available
      if (digestInput == null) {
        // Only instances built from a certificate or an input stream reach here without a value.
        throw new MarshalException("Failed to get input for digest calculation.");
      }

      // calculate and append digset value
      try {
        certDigest.calculateAndAppendDigestValue(context, digestInput);
      } catch (XMLSignatureException e) {
        throw new MarshalException("Failed to calculate certificate digest.", e);
      } catch (IOException e) {
        throw new MarshalException("Failed to calculate certificate digest.", e);
      }
    }
    return node;
  }

  /**
   * Compares the stated digest with one computed over the certificate octets. Data passed in is
   * always re-digested. With null data the URI is dereferenced once and the result is reused on
   * later calls.
   */
  public boolean validate(XMLCryptoContext context, Data data) 
  throws XMLSignatureException {
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    if ((data != null) || (digestValue == null)) {
      // dereference and calculate digest value
 
      // distribute namespace declarations onto target element
      List distNS = DOMUtils.distributeNSDeclarations((Element) getNode());
      try {

      // dereference digest input
      if (data == null) {
        data = dereferenceContent(context);
      }

      // The certificate has to arrive as raw octets, so node-set results are rejected.
      if (! (data instanceof OctetStreamData)) {
        throw new XMLSignatureException("Failed to calculate certificate digest. Digest input must be octets.");
      } 
      try {
        digestValue = certDigest.calculateDigestValue(
            ((OctetStreamData) data).getOctetStream(), context);
      } catch (IOException e) {
        throw new XMLSignatureException("Failed to calculate certificate digest.", e);
      }

      } finally {
      // withdraw namespace declarations from target element
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), distNS);
      }
    }

    // An element that carries no digest value never validates.
    if (certDigest.getDigestValue() != null) {
      return Arrays.equals(certDigest.getDigestValue(), digestValue);
    } else {
      return false;
    }
  }



  // ----------------------------------
  // help methods
  // ----------------------------------

  private Data dereferenceContent(XMLCryptoContext context) throws XMLSignatureException {
    // dereference URI
    URIDereferencer uriDereferencer = null;
    // The dereferencer set on the context takes precedence; otherwise a default instance is used.
    if (context.getURIDereferencer() != null) {
      uriDereferencer = context.getURIDereferencer();
    } else {
      uriDereferencer = new URIDereferencerImpl();
    }

    if (uriDereferencer == null) {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }
    try {
      // This instance acts as the URIReference, so its URI attribute and here-node drive the
      // lookup.
      return uriDereferencer.dereference(this, context);
    } catch (URIReferenceException ure) {
      throw new XMLSignatureException("Failed to dereference URI '" + getURI() + "'. ", ure);
    }
  }
}
