// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Version: called members only; a CK_VERSION.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_VERSION;

public class Version {
  private final CK_VERSION version;

  Version(CK_VERSION version) {
    this.version = version;
  }

  public String toString() {
    return (version.major & 0xFF) + "." + (version.minor & 0xFF);
  }
}
