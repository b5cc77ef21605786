// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Slot: called members only; a slot of a Module.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Slot {
  private final Module module;
  private final long slotID;

  protected Slot(Module module, long slotID) {
    this.module = module;
    this.slotID = slotID;
  }

  public Module getModule() {
    return module;
  }

  public long getSlotID() {
    return slotID;
  }

  public SlotInfo getSlotInfo() throws TokenException {
    try {
      return new SlotInfo(module.getPKCS11Module().jdk.C_GetSlotInfo(slotID));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** The token in this slot, or null when the slot is empty. */
  public Token getToken() throws TokenException {
    return getSlotInfo().isTokenPresent() ? new Token(this) : null;
  }

  public boolean equals(Object o) {
    return o instanceof Slot && ((Slot) o).slotID == slotID && ((Slot) o).module.equals(module);
  }

  public int hashCode() {
    return Long.hashCode(slotID) ^ module.hashCode();
  }

  public String toString() {
    return "Slot " + slotID + " of " + module;
  }
}
