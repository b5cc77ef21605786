/*
 * Holds RSASSA-PSS parameters as an RSASSAPSSParameterImpl for the JCA AlgorithmParameters API,
 * with XML as the only encoding. Parameters come either from a spec instance or from XML bytes.
 * The bytes are parsed into a DOM and read from a single RSAPSSParams element. Encoding marshals
 * the held object into a new DOM document, serializes it and drops the XML declaration.
 * engineGetParameterSpec hands back the stored object itself.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RSASSAPSSAlgorithmParameter extends AlgorithmParametersSpi {

  private RSASSAPSSParameterImpl parameters;

  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    // Only an RSASSAPSSParameterImpl is accepted. The reference is stored as is, so later changes
    // to that object are seen here.
    if (! (paramSpec instanceof RSASSAPSSParameterImpl)) throw new InvalidParameterSpecException();
    parameters = (RSASSAPSSParameterImpl) paramSpec;
  }

  protected void engineInit(byte[] params) throws IOException {
    WrapInputStream wis = new WrapInputStream(new ByteArrayInputStream(params), null);
    Document parametersDoc_ = null;
    try {
      // Any parse failure, including an IOException from reading, is rethrown as an IOException
      // with a common message prefix.
      parametersDoc_ = DOMUtils.parse(wis, (String) null, (String) null, (XMLCryptoContext) null);
    } catch (ParserConfigurationException e) { throw new IOException("Failed to parse RSASSAPSSParams parameter. " + e.getMessage()); }
    catch (SAXException
        e) { throw new IOException("Failed to parse RSASSAPSSParams parameter. " + e.getMessage()); }
    catch (IOException
        e) { throw new IOException("Failed to parse RSASSAPSSParams parameter. " + e.getMessage()); }
    // Exactly one RSAPSSParams element in the given namespace must be present anywhere in the
    // document. None, or several, raise an IOException.
    NodeList cnl = parametersDoc_.getElementsByTagNameNS("http://www.w3.org/2007/05/xmldsig-more#", "RSAPSSParams");
    if (cnl.getLength() == 1)
      try {
        DOMCryptoContext context = new DOMCryptoContext();
        // A NumberFormatException or MarshalException from reading the element becomes an
        // IOException whose getCause returns it.
        parameters = new RSASSAPSSParameterImpl(context, cnl.item(0));
      } catch (final NumberFormatException e) { throw new IOException("Failed to parse RSAPSSParams parameter. " + e.getMessage()) { private final NumberFormatException cause = e; public Throwable getCause() { return cause; } }; }
      catch (final MarshalException e) { throw new IOException("Failed to parse RSAPSSParams parameter. " + e.getMessage()) { private final MarshalException cause = e; public Throwable getCause() { return cause; } }; }
    else
      throw new IOException("Failed to parse RSAPSSParams parameter.");
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    // The format name is compared ignoring case, so "xml" works too. Any other name, or null,
    // throws an IOException.
    if ("XML".equalsIgnoreCase(format)) {
      engineInit(params);
    } else throw new IOException("Encoding format '" + format + "' is not supported.");
  }

  /**
   * Class object for RSASSAPSSParameterImpl. It is loaded by name on the first
   * engineGetParameterSpec call and then reused.
   */
  static Class implClass;

  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
      throws
        InvalidParameterSpecException
  {
    // Succeeds when specClass is RSASSAPSSParameterImpl or one of its supertypes, for example
    // AlgorithmParameterSpec.class. It returns the stored object, which is null if no init has
    // run.
    if (specClass.isAssignableFrom(
        implClass != null ? implClass : (implClass = classForName("iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl")) ))
      return parameters;
    else throw new InvalidParameterSpecException();
  }

  protected byte[] engineGetEncoded() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The held parameters are marshalled into a new document and serialized. The three checked
    // failures become IOExceptions that keep the cause.
    try { Document RSASSAPSSParamsDoc = DOMUtils.newDocument(Boolean.TRUE, null, null); DOMCryptoContext context = new DOMCryptoContext(); parameters.marshal(context, RSASSAPSSParamsDoc, null); DOMUtils.serialize(RSASSAPSSParamsDoc, baos); }
    catch (final ParserConfigurationException e) { throw new IOException(e.getMessage()) { private final ParserConfigurationException cause = e; public Throwable getCause() { return cause; } }; }
    catch (final MarshalException e) { throw new IOException(e.getMessage()) { private final MarshalException cause = e; public Throwable getCause() { return cause; } }; }
    catch (final TransformerException e) { throw new IOException(e.getMessage()) { private final TransformerException cause = e; public Throwable getCause() { return cause; } }; }
    byte[] encoded = baos.toByteArray();
    // Drops every byte up to and including the first "?>". For example, <?xml
    // version="1.0"?>\n<RSAPSSParams… keeps \n<RSAPSSParams…, so whitespace after the declaration
    // stays. If there is no "?>", the bytes are returned unchanged.
    for (int i = 1; i < encoded.length; i++) // Strip off the XML declaration and return only the RSAPSSParams Element
      if (encoded[i-1] == '?' && encoded[i] == '>') {
        byte[] temp = new byte[encoded.length - (i+1)];
        System.arraycopy(encoded, i+1, temp, 0, temp.length);
        encoded = temp;
        break;
      }
    return encoded;
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    if ("XML".equalsIgnoreCase(format)) {
      return engineGetEncoded();
    } else throw new IOException("Encoding format '" + format + "' is not supported.");
  }

  protected String engineToString() {
    // The bytes are decoded with the platform default charset. An encoding failure is turned into
    // a RuntimeException that keeps the cause.
    try { return new String(engineGetEncoded()); }
    catch (final IOException e) { throw new RuntimeException("Problem encoding RSAPSSParams, this should never happen."+ e.getMessage()) { private final IOException cause = e; public Throwable getCause() { return cause; } }; }
  }
  /**
   * A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no throws
   * clause.
   */
  static Class classForName(String className) {
    try { return Class.forName(className); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

}
