// Stand-in for IAIK's XML security provider iaik.xml.crypto.XSecProvider: called members only, written from the callers.
// Its services hand on to the JDK's XMLDSig provider (org.jcp.xml.dsig.internal.dom.XMLDSigRI: XMLSignatureFactory,
// KeyInfoFactory, TransformService); the static helpers are the settings and lookups the callers ask of it.
package iaik.xml.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class XSecProvider extends Provider {
  private static final String PREFIX = "iaik.xml.crypto.XSecProvider.";

  public XSecProvider() {
    super("IAIK_XSECT", "1.0", "Stand-in for the IAIK XML security provider (the JDK's XMLDSig underneath)");
    Provider xmldsig = Security.getProvider("XMLDSig");
    if (xmldsig == null) throw new IllegalStateException("The JDK's XMLDSig provider is not installed");
    for (Provider.Service s : xmldsig.getServices()) {
      if ("TransformService".equals(s.getType()) && OWN_TRANSFORMS.containsKey(s.getAlgorithm())) continue;
      putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null) {
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
          return s.newInstance(constructorParameter);
        }
      });
      String mechanism = s.getAttribute("MechanismType");
      if (mechanism != null) put(s.getType() + "." + s.getAlgorithm() + " MechanismType", mechanism);
    }
    // Transforms done here (on any node set; legacy entries, so that put() of a caller can replace them).
    for (java.util.Map.Entry<String, String> t : OWN_TRANSFORMS.entrySet()) {
      put("TransformService." + t.getKey(), t.getValue());
      put("TransformService." + t.getKey() + " MechanismType", "DOM");
    }
    // The first commit's own XMLDSig implementation (iaik.xml.crypto.dsig) and the XAdES factory, where present.
    putOwn("XMLSignatureFactory", "DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
    putOwn("QualifyingPropertiesFactory", "DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactoryImpl");
    try {
      // the XAdES structures register themselves for unmarshalling when loaded
      Class.forName("iaik.xml.crypto.xades.dom.XadesDOMStructure", true, XSecProvider.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      // XAdES not compiled in
    }
    // Message digests named by their XMLDSig URIs (DigestMethodImpl asks for them so), served by the JCA.
    String[][] digests = {
        {"http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1"},
        {"http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224"},
        {"http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256"},
        {"http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384"},
        {"http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512"},
        {"http://www.w3.org/2007/05/xmldsig-more#sha3-256", "SHA3-256"},
        {"http://www.w3.org/2007/05/xmldsig-more#sha3-384", "SHA3-384"},
        {"http://www.w3.org/2007/05/xmldsig-more#sha3-512", "SHA3-512"},
        {"http://www.w3.org/2001/04/xmldsig-more#md5", "MD5"}};
    for (String[] d : digests) {
      final String jca = d[1];
      putService(new Service(this, "MessageDigest", d[0], java.security.MessageDigest.class.getName(), null, null) {
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
          for (Provider p : Security.getProviders())
            if (!(p instanceof XSecProvider) && p.getService("MessageDigest", jca) != null)
              return java.security.MessageDigest.getInstance(jca, p);
          throw new NoSuchAlgorithmException(jca);
        }
      });
    }
  }

  private static final java.util.Map<String, String> OWN_TRANSFORMS = new java.util.HashMap<>();
  static {
    OWN_TRANSFORMS.put("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
        "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
    OWN_TRANSFORMS.put("http://www.w3.org/TR/1999/REC-xpath-19991116", "iaik.xml.crypto.alg.transform.XPathTransformService");
  }
  private static Provider default_;

  private static synchronized Provider defaultInstance() {
    if (default_ == null) default_ = new XSecProvider();
    return default_;
  }

  private void putOwn(String type, String algorithm, String className) {
    try {
      Class.forName(className, false, XSecProvider.class.getClassLoader());
      putService(new Service(this, type, algorithm, className, null, null));
    } catch (ClassNotFoundException | LinkageError e) {
      // not compiled in: the JDK's service copied above stays
    }
  }

  /** The default dereferencer of this provider's XMLSignatureFactory. */
  public javax.xml.crypto.URIDereferencer getURIDereferencer() {
    return new iaik.xml.crypto.utils.URIDereferencerImpl();
  }

  /** What an algorithm instance is wanted for; passed to getDelegationProvider. */
  public static class Purpose {
    public static final class SignaturePurpose extends Purpose {
      public static final SignaturePurpose SIGN = new SignaturePurpose();
      public static final SignaturePurpose VERIFY = new SignaturePurpose();
    }
  }

  /**
   * The provider that serves the JCA key "Type.algorithm": the first installed provider other than this one offering it,
   * or null, so the caller falls back on the default lookup.
   */
  public static Provider getDelegationProvider(String serviceKey, Purpose purpose) {
    int dot = serviceKey.indexOf('.');
    String type = serviceKey.substring(0, dot), algorithm = serviceKey.substring(dot + 1);
    // services this provider does itself (not copies of the JDK's XMLDSig ones) come from the installed instance
    Provider self = null;
    for (Provider p : Security.getProviders())
      if (p instanceof XSecProvider) {
        self = p;
        break;
      }
    if (self == null) self = defaultInstance();
    Provider.Service own = self.getService(type, algorithm);
    if (own != null && !own.getClassName().startsWith("org.jcp.")) return self;
    for (Provider p : Security.getProviders())
      if (!(p instanceof XSecProvider) && p.getService(type, algorithm) != null) return p;
    return null;
  }

  public static Class classForName(String name) throws ClassNotFoundException {
    return Class.forName(name);
  }

  /** The package under which a library is found; no library is relocated here. */
  public static String getPackageName(String name) {
    return name;
  }

  public static String getSysProperty(String name) {
    return System.getProperty(name);
  }

  public static void setSysProperty(String name, String value) {
    System.setProperty(name, value);
  }

  /** Algorithms are looked up when first used (system property iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation). */
  public static boolean lateAlgorithmInstantiation() {
    return Boolean.parseBoolean(System.getProperty(PREFIX + "lateAlgorithmInstantiation", "false"));
  }

  public static boolean lateAlgorithmProxyInstantiation() {
    return Boolean.parseBoolean(System.getProperty(PREFIX + "lateAlgorithmProxyInstantiation", "true"));
  }

  /** Optional classes (ECC, DH key values) are loaded when present. */
  public static boolean optionalClassLoading() {
    return Boolean.parseBoolean(System.getProperty(PREFIX + "optionalClassLoading", "true"));
  }
}
