// Stand-in for IAIK's iaik.xml.crypto.alg.transform.TransformServiceImpl: called members only, written from the
// callers; a DOM TransformService for one algorithm URI that hands the work on to the JDK's XMLDSig TransformService
// of that URI, and parses octet input into an XPath node set for subclasses.
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

public abstract class TransformServiceImpl extends TransformService {
  private final String algorithm_;
  private TransformService delegate_;
  /** The ds:Transform element this service belongs to, once known. */
  protected org.w3c.dom.Element transformElement_;

  protected TransformServiceImpl(String algorithm) {
    algorithm_ = algorithm;
  }

  protected TransformService delegate() {
    if (delegate_ == null) {
      try {
        try {
          delegate_ = TransformService.getInstance(algorithm_, "DOM", "XMLDSig");
        } catch (java.security.NoSuchProviderException e) {
          delegate_ = TransformService.getInstance(algorithm_, "DOM");
        }
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException("No TransformService for " + algorithm_, e);
      }
    }
    return delegate_;
  }

  /** The parameter structures marshalled into the Transform element (none are kept apart here). */
  public List getAlgorithmParameters() {
    return new ArrayList();
  }

  /** Parses octets into the node set (without comments) of the document they hold. */
  protected Iterator parse(OctetStreamData data) throws TransformException {
    try {
      return new Traverser(DOMUtils.parse(data.getOctetStream()), false, false);
    } catch (Exception e) {
      throw new TransformException("Cannot parse the transform input.", e);
    }
  }

  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    delegate().init(params);
  }

  public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
    remember(parent);
    delegate().init(parent, context);
  }

  private void remember(XMLStructure parent) {
    if (parent instanceof javax.xml.crypto.dom.DOMStructure)
      transformElement_ = (org.w3c.dom.Element) ((javax.xml.crypto.dom.DOMStructure) parent).getNode();
  }

  /** The input as an iterator over nodes (octets are parsed). */
  protected Iterator nodes(Data data) throws TransformException {
    if (data instanceof OctetStreamData) return parse((OctetStreamData) data);
    if (data instanceof javax.xml.crypto.NodeSetData) return ((javax.xml.crypto.NodeSetData) data).iterator();
    throw new TransformException("NodeSetData or OctetStreamData expected: " + data);
  }

  public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    remember(parent);
    delegate().marshalParams(parent, context);
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return delegate().getParameterSpec();
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    return delegate().transform(data, context);
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    return delegate().transform(data, context, os);
  }

  public boolean isFeatureSupported(String feature) {
    return delegate().isFeatureSupported(feature);
  }
}
