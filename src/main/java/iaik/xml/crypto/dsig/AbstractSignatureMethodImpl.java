/*
 * Base for XML signature method elements: it fixes the element name SignatureMethod in the
 * XML-DSig namespace and leaves computing and checking signature values to subclasses, which get a
 * key and the signed data as a stream. An instance is built either from an algorithm URI plus
 * parameter spec, or from an existing DOM node that is unmarshalled against a required context.
 */
package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

public abstract class AbstractSignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

  public AbstractSignatureMethodImpl(String algorithm, SignatureMethodParameterSpec param) throws NoSuchAlgorithmException {
    super(algorithm, param);
  }

  /**
   * The superclass stores the node first; unmarshal then fills the algorithm URI and any
   * parameters from that node, so the context must be present before that call.
   */
  public AbstractSignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public abstract byte[] calculateSignatureValue(XMLCryptoContext context, Key k, InputStream data) throws IOException, XMLSignatureException;

  public abstract boolean validateSignatureValue(XMLCryptoContext context, Key k, byte[] signatureValue, InputStream data) throws IOException, XMLSignatureException;

}
