package pl.pelritec.procertum.crl;

import iaik.x509.extensions.ReasonCode;

/**
 * Typ wyliczeniowy <code>RevocationReason</code> reprezentuje przyczyny unieważnienia
 * certyfikatu oraz kilka stanów pośrednich (<code>UNREVOKED</code> i <code>UNDETERMINED</code>)
 * używanych w procesie weryfikacji. Wartość <code>RevocationReason.UNREVOKED</code> oznacza,
 * że certyfikat nie został unieważniony. <code>RevocationReason.UNDETERMINED</code> oznacza,
 * iż na podstawie zadanych wymagań nie udało się ustalić, czy certyfikat jest unieważniony.
 */
public enum RevocationReason {

  /**
   * Przyczyna nieokreślona (także w razie braku kodu ReasonCode).
   */
  unspecified,

  /**
   * Klucz prywatny został przejęty.
   */
  keyCompromise,

  /**
   * Klucz urzędu certyfikacji został przejęty.
   */
  caCompromise,

  /**
   * Zmiana przynależności właściciela certyfikatu.
   */
  affiliationChanged,

  /**
   * Certyfikat został zastąpiony innym.
   */
  superseded,

  /**
   * Zaprzestanie działalności.
   */
  cessationOfOperation,

  /**
   * Zawieszenie certyfikatu.
   */
  certificateHold,

  /**
   * Usunięcie z listy CRL.
   */
  removeFromCRL,

  /**
   * Odebranie uprawnień.
   */
  privilegeWithdrawn,

  /**
   * Klucz urzędu atrybutów został przejęty.
   */
  aACompromise,

  /**
   * Certyfikat nie został unieważniony.
   */
  UNREVOKED,

  /**
   * Nie udało się ustalić, czy certyfikat jest unieważniony.
   */
  UNDETERMINED;

  /**
   * Tworzy obiekt <code>RevocationReason</code> na bazie kodu <code>ReasonCode</code>
   * z zadanej listy CRL.
   * @param reason Kod <code>ReasonCode</code>
   * @return Odpowiednik w postaci obiektu <code>RevocationReason</code>
   */
  static RevocationReason fromReasonCode(final ReasonCode reason)
  {
    // A CRL entry without a reason code is treated like code 0.
    if (null == reason) {
      return unspecified;
    }
    // The cases follow X.509 CRL reason code numbering. Value 7 is unassigned there, so it reaches
    // default and throws like any unknown code.
    switch (reason.getReasonCode()) {
    case 0:
      return RevocationReason.unspecified;

    case 1:
      return RevocationReason.keyCompromise;

    case 2:
      return RevocationReason.caCompromise;

    case 3:
      return RevocationReason.affiliationChanged;

    case 4:
      return RevocationReason.superseded;

    case 5:
      return RevocationReason.cessationOfOperation;

    case 6:
      return RevocationReason.certificateHold;

    case 8:
      return RevocationReason.removeFromCRL;

    case 9:
      return RevocationReason.privilegeWithdrawn;

    case 10:
      return RevocationReason.aACompromise;

    // UNREVOKED and UNDETERMINED are never produced here. They are only results of the
    // verification process.
    default:
      throw new IllegalArgumentException(
          "Nieprawidłowy kod ReasonCode na liście CRL (" + reason + ")");
    }
  }
}
