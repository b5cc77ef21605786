// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.DefaultInitializeArgs: called members only; the C_Initialize
// arguments (see Module.initialize for why the JDK-loaded library does not take them).
package iaik.pkcs.pkcs11;

public class DefaultInitializeArgs {
  private final boolean libraryCantCreateOsThreads;
  private final boolean osLockingOk;
  private byte[] reserved;

  public DefaultInitializeArgs() {
    this(null, false, false);
  }

  public DefaultInitializeArgs(Object mutexHandler, boolean libraryCantCreateOsThreads, boolean osLockingOk) {
    this.libraryCantCreateOsThreads = libraryCantCreateOsThreads;
    this.osLockingOk = osLockingOk;
  }

  public void setReserved(byte[] reserved) {
    this.reserved = reserved;
  }

  public String toString() {
    return "libraryCantCreateOsThreads=" + libraryCantCreateOsThreads + ", osLockingOk=" + osLockingOk
        + ", reserved=" + (reserved == null ? 0 : reserved.length) + " bytes";
  }
}
