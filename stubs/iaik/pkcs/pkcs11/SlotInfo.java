// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.SlotInfo: called members only; reads the JDK's CK_SLOT_INFO.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class SlotInfo {
  private final CK_SLOT_INFO info;

  SlotInfo(CK_SLOT_INFO info) {
    this.info = info;
  }

  public String getSlotDescription() {
    return new String(info.slotDescription).trim();
  }

  public boolean isTokenPresent() {
    return (info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
  }

  public boolean isRemovableDevice() {
    return (info.flags & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0;
  }

  public String toString() {
    return info.toString();
  }
}
