package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Abstrakcyjna klasa bazowa dla wyjątków związanych z weryfikacją list CRL.
 * @see CrlException
 */
public abstract class AbstractCrlException
    extends CrlException {

  /**
   * Konstruuje nowy wyjątek z zadanym kodem błędu i opcjonalnymi parametrami
   * formatowania komunikatu.
   * @param cause Wyjątek przyczyna
   * @param errorCode Unikatowy kod błędu
   * @param errorCodeParams Opcjonalne parametry formatowania komunikatu
   */
  public AbstractCrlException(final Exception cause, final ErrorCode errorCode,
      final String... errorCodeParams) {
    // Stores the code and parameters for getMessage, and also keeps the cause.
    super(cause, errorCode, errorCodeParams);
  }

  /**
   * Konstruuje nowy wyjątek z zadaną przyczyną.
   * @param cause Wyjątek przyczyna
   */
  public AbstractCrlException(final Exception cause) {
    // No error code is set, so getMessage returns the cause-derived message.
    super(cause);
  }

  /**
   * Konstruuje nowy wyjątek z zadanym kodem błędu i opcjonalnymi parametrami
   * formatowania komunikatu.
   * @param errorCode Unikatowy kod błędu
   * @param errorCodeParams Opcjonalne parametry formatowania komunikatu
   */
  public AbstractCrlException(final ErrorCode errorCode, final String... errorCodeParams) {
    // No cause. The message comes only from the code and parameters.
    super(errorCode, errorCodeParams);
  }

  /**
   * Tworzy nową instancję wyjątku na podstawie innego wyjątku <code>CodedException</code>
   * @see CrlException#CrlException(CodedException)
   */
  public AbstractCrlException(CodedException other) {
    // Inherits the code and parameters of other, so both exceptions format the same message.
    super(other);
  }
}
