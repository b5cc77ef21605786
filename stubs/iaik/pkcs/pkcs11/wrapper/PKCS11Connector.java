// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.wrapper.PKCS11Connector: called members only; loads the
// native module through the JDK's sun.security.pkcs11.wrapper.PKCS11.
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

public class PKCS11Connector {
  public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
    try {
      // The JDK keeps one initialized instance per library path for the whole process.
      return new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(pkcs11ModulePath, "C_GetFunctionList", null, false));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
