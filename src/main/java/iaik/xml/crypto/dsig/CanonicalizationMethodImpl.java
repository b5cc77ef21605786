/*
 * Canonicalization method element built on TransformImpl that hands the actual canonicalization to
 * a TransformService with mechanism "DOM" found for the algorithm URI. It is built from a URI and
 * parameter spec with an optional provider, from a URI and a DOMStructure handled by the
 * superclass, or unmarshalled from an existing node, after which the service is looked up and
 * initialized from this element. Provider choice runs: explicit provider, then the delegation
 * provider registered for "TransformService.<uri>", then the default lookup.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

  /**
   * The with-comments URI is the inclusive C14N 1.1 URI with "#WithComments" appended.
   */
  public final static String C14n11_INCLUSIVE = "http://www.w3.org/2006/12/xml-c14n11";

  public final static String C14n11_INCLUSIVE_WITH_COMMENTS = C14n11_INCLUSIVE + "#WithComments";

  public CanonicalizationMethodImpl(String algorithm, TransformParameterSpec params, Provider prov) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    }
    catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }

    // The delegation provider is consulted only when the caller passes no provider.
    if (prov == null) {
      prov = XSecProvider.getDelegationProvider("TransformService." + algorithm_.toString(), null);
    }

    if (prov != null) {
      try {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM", prov);
      }
      catch (NoSuchMethodError e) {

        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM", prov.getName());
        }
        catch (final NoSuchProviderException e1) {
          throw new NoSuchAlgorithmException() {
            public Throwable getCause() {
              return e1;
            }
          };
        }
      }
    }
    else {
      service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }
    // The service checks the parameters; an InvalidAlgorithmParameterException reaches the caller
    // unchanged.
    service_.init(params);
  }

  public CanonicalizationMethodImpl(String algorithm, TransformParameterSpec params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    this(algorithm, params, null);
  }

  public CanonicalizationMethodImpl(String algorithm, DOMStructure structure) throws NoSuchAlgorithmException {
    super(algorithm, structure);
    // The superclass may resolve a service that is not a canonicalization method; that case is
    // reported as an unknown algorithm.
    if ((service_ instanceof CanonicalizationMethod) == false) {
      throw new NoSuchAlgorithmException("Cannot find algorithm '" + algorithm_.toString() + "' for mechanism type 'DOM'.");
    }
  }

  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Must run before the lookup, since the service is chosen by the algorithm_ that unmarshal
    // reads.
    unmarshal(context);

    try {
      Provider prov = XSecProvider.getDelegationProvider("TransformService." + algorithm_.toString(), null);
      if (prov != null) {
        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM", prov);
        }
        catch (NoSuchMethodError e) {
          try {
            service_ = TransformService.getInstance(algorithm_.toString(), "DOM", prov.getName());
          }
          catch (final NoSuchProviderException e1) {
            throw new NoSuchAlgorithmException() {
              public Throwable getCause() {
                return e1;
              }
            };
          }
        }
      }
      else {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
      }
      // The service reads its parameters from this structure in the given context; lookup and init
      // failures are rethrown as MarshalException with the original cause.
      service_.init(this, context);
    }
    catch (final NoSuchAlgorithmException e) {
      throw new MarshalException(e) {
        public Throwable getCause() {
          return e;
        }
      };
    }
    catch (final InvalidAlgorithmParameterException e) {
      throw new MarshalException(e) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  public String getLocalName() {
    return "CanonicalizationMethod";
  }
}
