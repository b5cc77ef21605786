// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.wrapper.PKCS11: called members only; the loaded native module,
// handing each call on to the JDK's sun.security.pkcs11.wrapper.PKCS11.
package iaik.pkcs.pkcs11.wrapper;

public class PKCS11 {
  /** The JDK's wrapper of the loaded library; the other stand-ins call it directly. */
  public final sun.security.pkcs11.wrapper.PKCS11 jdk;

  public PKCS11(sun.security.pkcs11.wrapper.PKCS11 jdk) {
    this.jdk = jdk;
  }

  public long[] C_FindObjects(long hSession, long maxCount) throws PKCS11Exception {
    try {
      return jdk.C_FindObjects(hSession, maxCount);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
    try {
      jdk.C_DestroyObject(hSession, hObject);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }
}
