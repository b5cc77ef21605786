// Stand-in for IAIK's JCA provider iaik.security.provider.IAIK: called members only, written from the callers. Offers the
// first commit's iaik.security classes as its services (PSS and ISO 9796-2 signatures, MD2/MD5 with RSA, the PSS/OAEP key
// pair generators, ESDH and CCM parameters) and hands the other algorithms the callers ask of "IAIK" on to the JDK's
// providers and Bouncy Castle.
package iaik.security.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK extends Provider {
  public static final double version = 5.0;

  private static final Provider BC = new BouncyCastleProvider();
  private static final List<String> JDK = Arrays.asList("SUN", "SunRsaSign", "SunEC", "SunJCE");

  public IAIK() {
    super("IAIK", String.valueOf(version), "Stand-in for the IAIK JCE provider (JDK and Bouncy Castle underneath)");
    own("Signature", "MD2withRSAandMGF1", () -> new iaik.security.rsa.MD2withRSAandMGF1Signature());
    own("Signature", "MD5withRSAandMGF1", () -> new iaik.security.rsa.MD5withRSAandMGF1Signature());
    own("Signature", "RIPEMD128withRSAandMGF1", () -> new iaik.security.rsa.RIPEMD128withRSAandMGF1Signature());
    own("Signature", "RIPEMD160withRSAandMGF1", () -> new iaik.security.rsa.RIPEMD160withRSAandMGF1Signature());
    own("Signature", "MD2withRSA", () -> new iaik.security.rsa.Md2RSASignature());
    own("Signature", "MD5withRSA", () -> new iaik.security.rsa.Md5RSASignature());
    own("Signature", "RSA-ISO9796-2", () -> new iaik.security.rsa.RSAISO9796P2Signature(), "ISO9796-2", "SHA1withRSAISO9796-2");
    own("KeyPairGenerator", "RSASSA-PSS", () -> new iaik.security.rsa.RSAKeyPairGenerator("RSASSA-PSS"), "RSA-PSS");
    own("KeyPairGenerator", "RSAES-OAEP", () -> new iaik.security.rsa.RSAKeyPairGenerator("RSAES-OAEP"), "RSA-OAEP");
    own("KeyPairGenerator", "DH", () -> {
      try {
        return new iaik.security.dh.DHKeyPairGenerator();
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }, "DiffieHellman");
    own("AlgorithmParameters", "CCM", () -> new iaik.security.cipher.CCMParameters());
    own("MessageDigest", "MD2", () -> new iaik.security.md.Md2());
    own("MessageDigest", "RIPEMD128", () -> new iaik.security.md.RipeMd128(), "RIPEMD-128");
    own("MessageDigest", "RIPEMD160", () -> new iaik.security.md.RipeMd160(), "RIPEMD-160");

    delegate("MessageDigest", "MD5");
    delegate("MessageDigest", "SHA-1", "SHA", "SHA1");
    for (String md : new String[] {"224", "256", "384", "512"}) delegate("MessageDigest", "SHA-" + md, "SHA" + md);
    for (String h : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
      delegate("Signature", h + "withRSA");
      delegate("Signature", h + "withECDSA");
      delegate("Mac", "Hmac" + h);
    }
    delegate("Signature", "SHA1withDSA");
    delegate("Signature", "RSASSA-PSS");
    for (String kpg : new String[] {"RSA", "DSA", "EC"}) {
      delegate("KeyPairGenerator", kpg);
      delegate("KeyFactory", kpg);
    }
    delegate("KeyFactory", "DH");
    delegate("KeyAgreement", "DH");
    delegate("KeyAgreement", "ECDH");
    for (String c : new String[] {"AES", "DESede", "DES", "RC2"}) {
      delegate("KeyGenerator", c);
      delegate("Cipher", c);
    }
    delegate("Cipher", "RSA");
  }

  /** Inserts this provider first (or last) in the JVM's list, unless one named IAIK is there already. */
  public static void addAsProvider(boolean first) {
    if (Security.getProvider("IAIK") != null) return;
    if (first) Security.insertProviderAt(new IAIK(), 1); else Security.addProvider(new IAIK());
  }

  public static MessageDigest getMd5() {
    try {
      return MessageDigest.getInstance("MD5", "SUN");
    } catch (Exception e) {
      throw new IllegalStateException("MD5 not available", e);
    }
  }

  private void own(String type, String algorithm, Supplier<Object> factory, String... aliases) {
    // Service.getClassName() on these services gives the generated class name of the factory
    // lambda rather than a signature or generator class, and newInstance ignores
    // constructorParameter and just calls the factory; the IAIK provider registers each of its
    // services under the name of its implementing class.
    putService(new Service(this, type, algorithm, factory.getClass().getName(), Arrays.asList(aliases), null) {
      public Object newInstance(Object constructorParameter) {
        return factory.get();
      }
    });
  }

  private void delegate(String type, String algorithm, String... aliases) {
    Provider.Service target = null;
    for (String name : JDK) {
      Provider p = Security.getProvider(name);
      if (p != null && (target = p.getService(type, algorithm)) != null) break;
    }
    if (target == null) target = BC.getService(type, algorithm);
    if (target == null) return;
    Provider.Service to = target;
    putService(new Service(this, type, algorithm, to.getClassName(), Arrays.asList(aliases), null) {
      public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        return to.newInstance(constructorParameter);
      }

      public boolean supportsParameter(Object parameter) {
        return to.supportsParameter(parameter);
      }
    });
  }
}
