// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.MechanismInfo: called members only; key sizes and CKF_* flags
// of a mechanism (from the JDK's CK_MECHANISM_INFO) or a set of required features.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class MechanismInfo {
  private long minKeySize;
  private long maxKeySize;
  private long flags;

  public MechanismInfo() {
  }

  MechanismInfo(CK_MECHANISM_INFO info) {
    minKeySize = info.ulMinKeySize;
    maxKeySize = info.ulMaxKeySize;
    flags = info.flags;
  }

  private boolean has(long flag) {
    return (flags & flag) != 0;
  }

  private void set(long flag, boolean on) {
    flags = on ? flags | flag : flags & ~flag;
  }

  public void setMinKeySize(int size) { minKeySize = size; }
  public void setMaxKeySize(int size) { maxKeySize = size; }
  public boolean isEncrypt() { return has(CKF_ENCRYPT); }
  public boolean isDecrypt() { return has(CKF_DECRYPT); }
  public boolean isDigest() { return has(CKF_DIGEST); }
  public void setDigest(boolean on) { set(CKF_DIGEST, on); }
  public boolean isSign() { return has(CKF_SIGN); }
  public void setSign(boolean on) { set(CKF_SIGN, on); }
  public boolean isSignRecover() { return has(CKF_SIGN_RECOVER); }
  public boolean isVerify() { return has(CKF_VERIFY); }
  public void setVerify(boolean on) { set(CKF_VERIFY, on); }
  public boolean isVerifyRecover() { return has(CKF_VERIFY_RECOVER); }
  public void setGenerate(boolean on) { set(CKF_GENERATE, on); }
  public void setGenerateKeyPair(boolean on) { set(CKF_GENERATE_KEY_PAIR, on); }
  public boolean isWrap() { return has(CKF_WRAP); }
  public boolean isUnwrap() { return has(CKF_UNWRAP); }
  public boolean isDerive() { return has(CKF_DERIVE); }
  public void setDerive(boolean on) { set(CKF_DERIVE, on); }

  /** True if this has every flag of required and, when required names key sizes, covers them. */
  public boolean supports(MechanismInfo required) {
    if ((flags & required.flags) != required.flags) {
      return false;
    }
    if (required.minKeySize == 0 && required.maxKeySize == 0) {
      return true;
    }
    return minKeySize <= required.minKeySize && required.maxKeySize <= maxKeySize;
  }

  /** The union: all flags of both, the widest key size range. */
  public MechanismInfo or(MechanismInfo other) {
    MechanismInfo union = new MechanismInfo();
    union.flags = flags | other.flags;
    union.minKeySize = Math.min(minKeySize, other.minKeySize);
    union.maxKeySize = Math.max(maxKeySize, other.maxKeySize);
    return union;
  }

  public String toString() {
    return "minKeySize=" + minKeySize + ", maxKeySize=" + maxKeySize + ", flags=0x" + Long.toHexString(flags);
  }
}
