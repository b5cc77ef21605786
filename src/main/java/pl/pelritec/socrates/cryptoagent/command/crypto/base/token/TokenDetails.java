/*
 * Snapshot of a token's state for building GUI views, filled from a PKCS#11 TokenInfo and,
 * optionally, the request's CardInfo. Label, PIN length limits, manufacturer, serial number and
 * the three PIN-status flags come from the token. Type and a localized certificate-profile text
 * come from CardInfo, and stay null when CardInfo or the locale is null. Public setters let
 * callers overwrite any field after construction. equals and hashCode ignore the PIN length
 * limits.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.token;

import iaik.pkcs.pkcs11.TokenInfo;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.CardInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.view.TokenView;

/**
 * Reprezentuje aktualny stan karty w sytuacji gdy wymagane jest wygenerowanie
 * interfejsu graficznego.
 */
public class TokenDetails implements TokenView {
  /** Etykieta karty podana przez producenta. */
  private String label;
  /** Typ karty */
  private String type;
  /** Typ profilu certyfikatu */
  private String qualifiedProfile;
  /** Identyfikator producenta karty. */
  private String manufacturerId;
  /** Serial number karty. */
  private String serialNumber;
  /** Minimalna wielkość pinu karty */
  private long minPinLen;
  /** Maksymalna wielkość pinu karty */
  private long maxPinLen;
  /** Karta została zablokowana przy wielokrotnym wprowadzeniu zlego pinu */
  private boolean userPinLocked;
  /**  Pozostała ostatnia próba wprowadzenia kodu PIN */
  private boolean userPinFinalTry;
  /** Pozostało mało prób wprowadzenia kodu PIN */
  private boolean userPinCountLow;

  /**
   * serialNumber here is the token's own serial from TokenInfo, not the serial number carried by
   * CardInfo.
   */
  public TokenDetails(TokenInfo tokenInfo, CardInfo cardInfo, Locale locale) {
    label = tokenInfo.getLabel();
    minPinLen = tokenInfo.getMinPinLen();
    maxPinLen = tokenInfo.getMaxPinLen();
    
    // Without CardInfo, type and qualifiedProfile stay null.
    if(null != cardInfo){
      // CardType.toString yields the JSON form, e.g. "3.0" rather than V_3_0.
      type = null != cardInfo.getType() ? cardInfo.getType().toString() : null;
      resolveProfileMessage(cardInfo, locale);
    }
    
    manufacturerId = tokenInfo.getManufacturerID();
    serialNumber = tokenInfo.getSerialNumber();
    userPinCountLow = tokenInfo.isUserPinCountLow();
    userPinLocked = tokenInfo.isUserPinLocked();
    userPinFinalTry = tokenInfo.isUserPinFinalTry();
  }

  /**
   * With a null locale the profile stays null. Otherwise the qualified flag picks a
   * CertificateType, whose localized message becomes the profile text.
   */
  private void resolveProfileMessage(CardInfo cardInfo, Locale locale) {
    if(null != locale){
      CertificateType certProfile = cardInfo.getQualifiedProfile();
      qualifiedProfile = null;
      
      if(null != certProfile){
        qualifiedProfile = certProfile.getMessage(locale);
      }
    }
  }

  @Override
  public boolean isUserPinCountLow() {
    return userPinCountLow;
  }

  public void setUserPinCountLow(boolean userPinCountLow) {
    this.userPinCountLow = userPinCountLow;
  }

  @Override
  public boolean isUserPinFinalTry() {
    return userPinFinalTry;
  }

  public void setUserPinFinalTry(boolean userPinFinalTry) {
    this.userPinFinalTry = userPinFinalTry;
  }

  @Override
  public boolean isUserPinLocked() {
    return userPinLocked;
  }

  public void setUserPinLocked(boolean userPinLocked) {
    this.userPinLocked = userPinLocked;
  }

  @Override
  public String getSerialNumber() {
    return serialNumber;
  }

  @Override
  public long getMinPinLen() {
    return minPinLen;
  }

  public void setMinPinLen(long minPinLen) {
    this.minPinLen = minPinLen;
  }

  @Override
  public long getMaxPinLen() {
    return maxPinLen;
  }

  public void setMaxPinLen(long maxPinLen) {
    this.maxPinLen = maxPinLen;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  @Override
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String getQualifiedProfile() {
    return qualifiedProfile;
  }

  public void setQualifiedProfile(String qualifiedProfile) {
    this.qualifiedProfile = qualifiedProfile;
  }

  @Override
  public String getManufacturerID() {
    return manufacturerId;
  }

  public void setManufacturerID(String manufacturerID) {
    this.manufacturerId = manufacturerID;
  }

  
  /**
   * instanceof lets subclass instances compare equal. Compares the three PIN flags first, then
   * label, type, profile, manufacturer and serial null-safely, and never the PIN lengths.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TokenDetails)) return false;

    TokenDetails details = (TokenDetails) o;

    if (userPinCountLow != details.userPinCountLow) return false;
    if (userPinLocked != details.userPinLocked) return false;
    if (userPinFinalTry != details.userPinFinalTry) return false;
    if(differsInLabel(details)) return false;
    if(differsInType(details)) return false;
    if(differsInQualifiedProfile(details)) return false;
    if(differsInManufacturerId(details)) return false;
    if(differsInSerialNumber(details)) return false;

    return true;
  }

  /**
   * Two nulls count as equal. A null on only one side counts as a difference.
   */
  private boolean differsInLabel(TokenDetails details) {
    return label != null ? !label.equals(details.label) : details.label != null;
  }

  private boolean differsInType(TokenDetails details) {
    return type != null ? !type.equals(details.type) : details.type != null;
  }

  private boolean differsInQualifiedProfile(TokenDetails details) {
    return qualifiedProfile != null ? !qualifiedProfile.equals(details.qualifiedProfile) : details.qualifiedProfile != null;
  }

  private boolean differsInManufacturerId(TokenDetails details) {
    return manufacturerId != null ? !manufacturerId.equals(details.manufacturerId) : details.manufacturerId != null;
  }

  private boolean differsInSerialNumber(TokenDetails details) {
    return serialNumber != null ? !serialNumber.equals(details.serialNumber) : details.serialNumber != null;
  }

  /**
   * Combines label, type, profile, serial and the three flags with multiplier 31. manufacturerId
   * is left out, which stays consistent with equals since it hashes a subset of the compared
   * fields. With everything null and false the result is 0. With only userPinFinalTry true the
   * last step gives 31*0+1 = 1.
   */
  @Override
  public int hashCode() {
    int result = label != null ? label.hashCode() : 0;
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (qualifiedProfile != null ? qualifiedProfile.hashCode() : 0);
    result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
    result = 31 * result + (userPinCountLow ? 1 : 0);
    result = 31 * result + (userPinLocked ? 1 : 0);
    result = 31 * result + (userPinFinalTry ? 1 : 0);
    return result;
  }
}
