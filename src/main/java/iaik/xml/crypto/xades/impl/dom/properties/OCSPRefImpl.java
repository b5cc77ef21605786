package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.ResponseBytes;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An implementation of {@link OCSPRef}.
 */
public class OCSPRefImpl extends XadesDOMStructure implements OCSPRef {

  /**
   * The contained {@link OCSPIdentifier}.
   */
  private OCSPIdentifierImpl ocspIdentifier;

  /**
   * The {@link DigestAlgAndValue}.
   */
  private DigestAlgAndValueImpl digestAlgAndValue;

  /**
   * If specified the response stream will be used for digest
   * calculation instead of resolving the URIs specified in the
   * {@link OCSPIdentifier}
   */
  private InputStream responseStream;

  /**
   * The calculated digest value.
   */
  private byte[] calculatedDigest;


  /**
   * Creates an instance of <code>OCSPRefImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>OCSPRef</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public OCSPRefImpl(DOMCryptoContext context, Node node) throws MarshalException {   
    // The node is stored before unmarshalling so that putChildStructure can fill the identifier
    // and digest fields from the child elements.
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }


  /**
   * Creates an instance of <code>OCSPRefImpl</code> by using the given 
   * parameters.
   * @param ocspIdentifier the <code>OCSPIdentifier</code>.
   * @param digestAlgAndValue the <code>DigestAlgAndValue</code> (may be
   * <code>null</code>).
   */
  public OCSPRefImpl(OCSPIdentifierImpl ocspIdentifier, 
      DigestAlgAndValueImpl digestAlgAndValue) {
    
    // Only the identifier is mandatory. With a null digest pair no DigestAlgAndValue child is
    // listed by getChildStructures.
    if (ocspIdentifier == null) {
      throw new NullPointerException("Argument 'ocspIdentifier' must not"
          + " be null");
    }    
    
    this.ocspIdentifier = ocspIdentifier;
    this.digestAlgAndValue = digestAlgAndValue;
  }
  
  
  /**
   * Creates an instance of <code>OCSPRefImpl</code> by using the given 
   * parameters.
   * @param ocspResponse the <code>OCSPResponse</code>.
   * @param digestMethod the <code>DigestMethod</code>.
   * @param ocspResponseURI the URI of the OCSP response.
   */
  public OCSPRefImpl(OCSPResponse ocspResponse, 
      DigestMethodImpl digestMethod, String ocspResponseURI) {
    // Without a digest method no DigestAlgAndValue is created. The encoded response is still kept,
    // but no digest child is listed.
    if (digestMethod != null) {
      this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    }
    
    if (ocspResponse == null) {
      throw new NullPointerException("Argument 'ocspResponse' must not"
          + " be null");
    }
    
    // 0 is the 'successful' response status
    if (ocspResponse.getResponseStatus() != 0) {
      throw new IllegalArgumentException("Argument 'ocspResponse', response"
          + " status must be 'successful'");
    }
    
    // The type check makes sure the cast to BasicOCSPResponse below holds; any other response type
    // is rejected.
    ResponseBytes responseBytes = ocspResponse.getResponseBytes();
    if (!responseBytes.getResponseType().equals(
        BasicOCSPResponse.responseType)) {
      throw new IllegalArgumentException("Argument 'ocspResponse', response"
          + " type must be 'BasicOCSPResponse'");
    }
    
    BasicOCSPResponse basicOcspResponse = 
      (BasicOCSPResponse) responseBytes.getResponse();
    
    Date producedAt = basicOcspResponse.getProducedAt();
    ResponderID responderID = basicOcspResponse.getResponderID();
    // The responder is identified either by name or by key hash. The OCSPIdentifier records
    // whichever form the response uses, together with producedAt and the given URI.
    if (responderID.byName()) {
      this.ocspIdentifier = new OCSPIdentifierImpl(
          basicOcspResponse.getResponderID().getName().getName(), 
          producedAt, ocspResponseURI);
    } else {
      this.ocspIdentifier = new OCSPIdentifierImpl(
          responderID.getKeyHash(), producedAt, ocspResponseURI);
    }
    
    // The whole encoded OCSPResponse is digested at marshal time, not just the basic response.
    // Holding it here means marshal does not dereference the URI.
    this.responseStream = new ByteArrayInputStream(ocspResponse.getEncoded());
  }
  
  
  /**
   * Creates an instance of <code>OCSPRefImpl</code> by using the given 
   * parameters.
   * @param ocspIdentifier the <code>OCSPIdentifier</code>.
   * @param digestMethod the <code>DigestMethod</code>.
   * @param responseStream the <code>InputStream</code> to calculate the 
   * digest of OCSP response from.
   */
  public OCSPRefImpl(OCSPIdentifierImpl ocspIdentifier, 
      DigestMethodImpl digestMethod, InputStream responseStream) {

    if (ocspIdentifier == null) {
      throw new NullPointerException("Argument 'ocspIdentifier' must not"
          + " be null");
    }    
    
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be"
          + " null.");
    }
    
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    this.ocspIdentifier = ocspIdentifier;
    // A null stream is accepted. Marshal then dereferences the identifier's URI to obtain the
    // digest input.
    this.responseStream = responseStream;    
  }

  
  /**
   * Returns the {@link DigestAlgAndValue}.
   * @return the {@link DigestAlgAndValue}.
   */
  public DigestAlgAndValue getDigestAlgAndValue() {
    return this.digestAlgAndValue;
  }
  
  
  /**
   * Returns the {@link OCSPIdentifier}.
   * @return the {@link OCSPIdentifier}.
   */
  public OCSPIdentifier getOCSPIdentifier() {
    return this.ocspIdentifier;
  }
  
  
  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return "OCSPRef";
  }
  
  
  /**
   * Returns the child structures contained.
   * @return the child structures contained.
   */
  protected List getChildStructures() {
    
    // The identifier always comes before the optional digest pair, which fixes the child element
    // order.
    List childStructures = super.getChildStructures();
    childStructures.add(this.ocspIdentifier);
    if (this.digestAlgAndValue != null) {
      childStructures.add(this.digestAlgAndValue);
    }
    
    return childStructures;    
  }
  
  
  /**
   * Puts the given {@link DOMStructure}.
   * @param childStructure the {@link DOMStructure} to put.
   */
  protected void putChildStructure(DOMStructure childStructure) {

    super.putChildStructure(childStructure);
    
    if (childStructure instanceof OCSPIdentifierImpl) {
      this.ocspIdentifier = (OCSPIdentifierImpl) childStructure;
    } else if (childStructure instanceof DigestAlgAndValueImpl) {
      this.digestAlgAndValue = (DigestAlgAndValueImpl) childStructure;
    } 
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);

    // A digest is computed only when none is set yet, so a value that is already present is kept.
    if (this.digestAlgAndValue != null && this.digestAlgAndValue.getDigestValue() == null) {
      // calculate digest value

      try {
        InputStream dataStream = this.responseStream;
        if (dataStream == null) {

          // Without a stream the response is fetched through the URI of the OCSP identifier, and
          // it must come back as an octet stream.
          Data data = getDigestInputData(context);
          if (!(data instanceof OctetStreamData)) {
            throw new MarshalException("Failed to calculate OCSP response"
                + " digest. Digest input must be octets.");        
          }

          dataStream = ((OctetStreamData) data).getOctetStream();
        }
        this.digestAlgAndValue.calculateAndAppendDigestValue(context, 
            dataStream);
      } 
      catch (XMLSignatureException xse) {
        throw new MarshalException("Failed to calculate OCSP response"
            + " digest.", xse);
      } catch (IOException ioe) {
        throw new MarshalException("Failed to calculate OCSP response"
            + " digest.", ioe);
      }
    }
    
    return node;
  }
  
  
  /**
   * Dereferences the OCSPIdentifier's URI with the context's dereferencer, or with the default
   * implementation when none is set. URI failures are rethrown as XMLSignatureException.
   */
  public Data getDigestInputData(XMLCryptoContext context)
      throws XMLSignatureException {
    URIDereferencer dereferencer;
    if (context.getURIDereferencer() != null) {
      dereferencer = context.getURIDereferencer();
    } else {
      dereferencer = new URIDereferencerImpl();
    }
    
    if (dereferencer == null) {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }
    
    try {
      return dereferencer.dereference(this.ocspIdentifier, context);
    } catch (URIReferenceException ure) {
      throw new XMLSignatureException("Failed to dereference URI '" + this.ocspIdentifier.getURI() + "'. ", ure);
    }
  }
  
  
  /**
   * Validates this <code>OCSPRefImpl</code> object.
   * @param context the <code>XMLCryptoContext</code> to get needed 
   * data for validation from.
   * @param data the digest input data (may be <code>null</code>).
   * @return <code>true</code> if the validation succeeded and 
   * <code>false</code> otherwise.
   * @throws XMLSignatureException iff an error occurs.
   */
  public boolean validate(XMLCryptoContext context, Data data)
      throws XMLSignatureException {
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    if (this.digestAlgAndValue == null) {
      return false;
    }
    
    byte[] digestValue;
    // The digest is recomputed whenever the caller supplies data or nothing is cached yet.
    // Otherwise the calculatedDigest from an earlier call is compared again.
    if (data != null || this.calculatedDigest == null) {

      // distribute namespaces that were declared at document level
      List distNamespaces = DOMUtils.distributeNSDeclarations((Element) getNode());
      try {

      // calculate the digest value
      if (data == null) {
        data = getDigestInputData(context);        
      }
      // Caller-supplied data is checked as well as dereferenced data.
      if (!(data instanceof OctetStreamData)) {
        throw new XMLSignatureException("Failed to calculate certificate"
          + " digest. Digest input must be octets.");         
      }

      try {
        digestValue = this.digestAlgAndValue.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
      } catch (IOException ioe) {
        throw new XMLSignatureException("Failed to calculate certificate"
          + " digest.", ioe);  
      }
      // Cached so that later calls with null data skip dereferencing and hashing.
      this.calculatedDigest = digestValue;
      } finally {
      // remove the distributed namespaces from Xades element again
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), distNamespaces);  
      }
    }
    
    // With no stored digest value there is nothing to compare against, so validation fails.
    if (this.digestAlgAndValue.getDigestValue() != null) {          
      return Arrays.equals(this.digestAlgAndValue.getDigestValue(), 
          this.calculatedDigest);
    } else {
      return false;
    }
  }
  
}
