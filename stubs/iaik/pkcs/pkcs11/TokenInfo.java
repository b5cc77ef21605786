// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.TokenInfo: called members only; reads the JDK's CK_TOKEN_INFO
// (strings as the token gives them, blank-padded).
package iaik.pkcs.pkcs11;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {
  private final CK_TOKEN_INFO info;

  TokenInfo(CK_TOKEN_INFO info) {
    this.info = info;
  }

  public String getLabel() {
    return new String(info.label);
  }

  public String getManufacturerID() {
    return new String(info.manufacturerID);
  }

  public String getModel() {
    return new String(info.model);
  }

  public String getSerialNumber() {
    return new String(info.serialNumber);
  }

  public long getMaxPinLen() {
    return info.ulMaxPinLen;
  }

  public long getMinPinLen() {
    return info.ulMinPinLen;
  }

  public long getFreePublicMemory() {
    return info.ulFreePublicMemory;
  }

  public long getFreePrivateMemory() {
    return info.ulFreePrivateMemory;
  }

  public Version getHardwareVersion() {
    return new Version(info.hardwareVersion);
  }

  public Version getFirmwareVersion() {
    return new Version(info.firmwareVersion);
  }

  /** The token's clock (CK_TOKEN_INFO.utcTime, YYYYMMDDhhmmss plus two digits, in UTC); null when unreadable. */
  public Date getTime() {
    if (info.utcTime == null || info.utcTime.length < 14) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(new String(info.utcTime, 0, 14));
    } catch (ParseException e) {
      return null;
    }
  }

  public boolean isRNG() {
    return (info.flags & PKCS11Constants.CKF_RNG) != 0;
  }

  public boolean isLoginRequired() {
    return (info.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
  }

  public boolean isProtectedAuthenticationPath() {
    return (info.flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
  }

  public boolean isClockOnToken() {
    return (info.flags & PKCS11Constants.CKF_CLOCK_ON_TOKEN) != 0;
  }

  public boolean isUserPinCountLow() {
    return (info.flags & PKCS11Constants.CKF_USER_PIN_COUNT_LOW) != 0;
  }

  public boolean isUserPinFinalTry() {
    return (info.flags & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0;
  }

  public boolean isUserPinLocked() {
    return (info.flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
  }

  public boolean isSoPinFinalTry() {
    return (info.flags & PKCS11Constants.CKF_SO_PIN_FINAL_TRY) != 0;
  }

  public boolean isSoPinLocked() {
    return (info.flags & PKCS11Constants.CKF_SO_PIN_LOCKED) != 0;
  }

  public String toString() {
    return info.toString();
  }
}
