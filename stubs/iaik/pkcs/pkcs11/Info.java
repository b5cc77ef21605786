// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Info: called members only; reads the JDK's CK_INFO.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_INFO;

public class Info {
  private final CK_INFO info;

  Info(CK_INFO info) {
    this.info = info;
  }

  public String getLibraryDescription() {
    return new String(info.libraryDescription).trim();
  }

  public String toString() {
    return info.toString();
  }
}
