// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.SessionInfo: called members only; reads the JDK's CK_SESSION_INFO.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class SessionInfo {
  private final CK_SESSION_INFO info;

  SessionInfo(CK_SESSION_INFO info) {
    this.info = info;
  }

  public State getState() {
    return new State(info.state);
  }

  public long getDeviceError() {
    return info.ulDeviceError;
  }

  public boolean isRwSession() {
    return (info.flags & PKCS11Constants.CKF_RW_SESSION) != 0;
  }

  public String toString() {
    return info.toString();
  }
}
