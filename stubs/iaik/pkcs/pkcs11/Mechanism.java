// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Mechanism: called members only; a CKM_* code with optional
// parameters, turned into the JDK's CK_MECHANISM for each call.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Mechanism implements Cloneable {
  public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
  public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
  public static final Mechanism RSA_9796 = new Mechanism(PKCS11Constants.CKM_RSA_9796);
  public static final Mechanism RSA_X_509 = new Mechanism(PKCS11Constants.CKM_RSA_X_509);
  public static final Mechanism MD2_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_MD2_RSA_PKCS);
  public static final Mechanism MD5_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_MD5_RSA_PKCS);
  public static final Mechanism SHA1_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA1_RSA_PKCS);
  public static final Mechanism RIPEMD128_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RIPEMD128_RSA_PKCS);
  public static final Mechanism RIPEMD160_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RIPEMD160_RSA_PKCS);
  public static final Mechanism RSA_PKCS_OAEP = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_OAEP);
  public static final Mechanism RSA_X9_31 = new Mechanism(PKCS11Constants.CKM_RSA_X9_31);
  public static final Mechanism DSA = new Mechanism(PKCS11Constants.CKM_DSA);
  public static final Mechanism DSA_SHA1 = new Mechanism(PKCS11Constants.CKM_DSA_SHA1);
  public static final Mechanism DH_PKCS_DERIVE = new Mechanism(PKCS11Constants.CKM_DH_PKCS_DERIVE);
  public static final Mechanism RC2_MAC = new Mechanism(PKCS11Constants.CKM_RC2_MAC);
  public static final Mechanism RC5_MAC = new Mechanism(PKCS11Constants.CKM_RC5_MAC);
  public static final Mechanism KEA_KEY_DERIVE = new Mechanism(PKCS11Constants.CKM_KEA_KEY_DERIVE);
  public static final Mechanism ECDSA = new Mechanism(PKCS11Constants.CKM_ECDSA);
  public static final Mechanism ECDSA_SHA1 = new Mechanism(PKCS11Constants.CKM_ECDSA_SHA1);
  public static final Mechanism ECDH1_DERIVE = new Mechanism(PKCS11Constants.CKM_ECDH1_DERIVE);
  public static final Mechanism ECDH1_COFACTOR_DERIVE = new Mechanism(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE);
  public static final Mechanism ECMQV_DERIVE = new Mechanism(PKCS11Constants.CKM_ECMQV_DERIVE);

  private static final long[] DIGESTS = {PKCS11Constants.CKM_MD2, PKCS11Constants.CKM_MD5,
      PKCS11Constants.CKM_SHA_1, PKCS11Constants.CKM_RIPEMD128, PKCS11Constants.CKM_RIPEMD160,
      PKCS11Constants.CKM_SHA224, PKCS11Constants.CKM_SHA256, PKCS11Constants.CKM_SHA384,
      PKCS11Constants.CKM_SHA512};

  private final long code;
  private Parameters parameters;

  public Mechanism(long code) {
    this.code = code;
  }

  public long getMechanismCode() {
    return code;
  }

  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  public boolean isDigestMechanism() {
    for (long d : DIGESTS) {
      if (d == code) {
        return true;
      }
    }
    return false;
  }

  /** The JDK's form of this mechanism and its parameters. */
  public CK_MECHANISM toCkMechanism() {
    // The result is the JDK's sun.security.pkcs11.wrapper.CK_MECHANISM, where the IAIK wrapper
    // uses its own iaik.pkcs.pkcs11.wrapper classes; only the mechanism code and, when parameters
    // are set, their PKCS#11 parameter object are carried over.
    CK_MECHANISM m = new CK_MECHANISM(code);
    if (parameters != null) {
      m.pParameter = parameters.getPKCS11ParamsObject();
    }
    return m;
  }

  public boolean equals(Object o) {
    return o instanceof Mechanism && ((Mechanism) o).code == code;
  }

  public int hashCode() {
    return Long.hashCode(code);
  }

  public String toString() {
    return "CKM 0x" + Long.toHexString(code);
  }

  /** A copy whose parameters can be set apart from this one's. */
  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
