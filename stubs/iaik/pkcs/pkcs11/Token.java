// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Token: called members only; the token in a Slot, called
// through the JDK's sun.security.pkcs11.wrapper.PKCS11.
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Token {
  private final Slot slot;

  protected Token(Slot slot) {
    this.slot = slot;
  }

  /** The ID of the slot the token is in. */
  public long getTokenID() {
    return slot.getSlotID();
  }

  public Slot getSlot() {
    return slot;
  }

  private sun.security.pkcs11.wrapper.PKCS11 p11() {
    return slot.getModule().getPKCS11Module().jdk;
  }

  public TokenInfo getTokenInfo() throws TokenException {
    try {
      return new TokenInfo(p11().C_GetTokenInfo(slot.getSlotID()));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public Mechanism[] getMechanismList() throws TokenException {
    try {
      long[] codes = p11().C_GetMechanismList(slot.getSlotID());
      Mechanism[] mechanisms = new Mechanism[codes.length];
      for (int i = 0; i < codes.length; i++) {
        mechanisms[i] = new Mechanism(codes[i]);
      }
      return mechanisms;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    try {
      return new MechanismInfo(p11().C_GetMechanismInfo(slot.getSlotID(), mechanism.getMechanismCode()));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** serialSession and rwSession true ask for CKF_SERIAL_SESSION and CKF_RW_SESSION. */
  public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
      throws TokenException {
    long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
        | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
    try {
      return new Session(this, p11().C_OpenSession(slot.getSlotID(), flags, application, null));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e);
    }
  }

  /** The JDK's wrapper has no C_CloseAllSessions: the library's own export is called through JNA. */
  public void closeAllSessions() throws TokenException {
    slot.getModule().callNative("C_CloseAllSessions", new NativeLong(slot.getSlotID()));
  }

  public boolean equals(Object o) {
    return o instanceof Token && ((Token) o).slot.equals(slot);
  }

  public int hashCode() {
    return slot.hashCode();
  }

  public String toString() {
    return "Token in " + slot;
  }
}
