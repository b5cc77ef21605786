package pl.pelritec.procertum.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.MessageProvider;
import pl.pelritec.procertum.util.MessageProviderFactory;

/**
 * Klasa bazowa dla wyjątków wykorzystujących jednolity {@link ErrorCode}.
 * Dodatkowe parametry (<code>errorCodeParams</code>) mogą zostać wykorzystane w razie próby
 * uzyskania czytelnego dla człowieka opisu błędu (zob {@link #getMessage}).
 */
public class CodedException
    extends Exception {

  private static final Logger log = LoggerFactory.getLogger(CodedException.class);

  /**
   * Parametry przekazywane podczas formatowania komunikatu błędu.
   */
  protected String[] errorCodeParams;

  /**
   * Kod błędu - wykorzystywany w {@link #getMessage()} podczas próby formatowania
   * komunikatu błędu.
   */
  protected ErrorCode errorCode;

  /**
   * Konstruuje nowy obiekt.
   * @param cause Wyjątek przyczyna
   */
  public CodedException(final Throwable cause) {
    super(cause);
  }

  /**
   * Konstruuje nowy obiekt na podstawie istniejącego wyjątku <code>CodedException</code>.
   * Wykorzystywany jest zarówno <code>cause</code>, jak i kod błędu, wraz z parametrami.
   * @param cause Wyjątek przyczyna
   */
  public CodedException(final CodedException cause) {
    super(cause);
    // Take over the code and parameters so that a wrapping exception formats the same message as
    // the one it wraps. The parameter array is shared, not copied.
    errorCode = cause.getErrorCode();
    errorCodeParams = cause.getErrorCodeParams();
  }

  /**
   * Konstruuje nowy obiekt z zadanym kodem błędu oraz opcjonalnymi parametrami formatowania
   * komunikatu.
   * @param cause Wyjątek przyczyna
   * @param errorCode Kod błędu
   * @param errorCodeParams Opcjonalne parametry formatowania komunikatu błędu
   */
  public CodedException(final Throwable cause, final ErrorCode errorCode,
      final String... errorCodeParams) {
    super(cause);
    this.errorCode = errorCode;
    this.errorCodeParams = errorCodeParams;
  }

  /**
   * Konstruuje nowy obiekt z zadanym kodem błędu oraz opcjonalnymi parametrami formatowania
   * komunikatu.
   * @param errorCode Kod błędu
   * @param errorCodeParams Opcjonalne parametry formatowania komunikatu błędu
   */
  public CodedException(final ErrorCode errorCode, final String... errorCodeParams) {
    this.errorCode = errorCode;
    this.errorCodeParams = errorCodeParams;
  }

  /**
   * Zwraca nazwę kodu błędu.
   * @return Nazwa kodu błędu
   */
  public String getErrorCodeName() {
    // Needs errorCode to be set. The constructors that take only a cause leave it null, and this
    // call then throws NullPointerException.
    return errorCode.name();
  }

  /**
   * Zwraca jednolity identyfikator błędu.
   * @return Jednolity identyfikator błędu
   */
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Zwraca opcjonalne parametry formatowania komunikatu błędu.
   * @return Parametry formatowania komunikatu błędu
   */
  public String[] getErrorCodeParams() {
    return errorCodeParams;
  }

  /**
   * Próbuje zwrócić zrozumiały dla użytkownika opis błędu generowany na podstawie
   * <code>errorCode</code> oraz parametrów formatowania (zob {@link #errorCodeParams}).
   * <p>
   * Jeżeli kod błędu nie jest ustawiony lub jest równy <code>EXTERNAL_EXCEPTION</code>,
   * zwracana jest oryginalna wiadomość wyjątku (jakby klasa bazowa <code>Exception</code>
   * nie została przeciążona).
   * <p>
   * W razie braku <code>MessageProvider</code> metoda zwraca nazwę kodu błędu.
   * <p>
   * @return Zrozumiały dla użytkownika opis błędu
   */
  @Override
  public String getMessage() {
    // With no code, or with EXTERNAL_EXCEPTION, use the plain Exception message. For the
    // cause-only constructors, Throwable builds that message from the cause's toString().
    if (null == errorCode || errorCode.equals(ErrorCode.EXTERNAL_EXCEPTION)) {
      return super.getMessage();
    } else {
      MessageProvider messageProvider = null;
      // Any Throwable from the factory is caught and logged, so getMessage itself never fails
      // because the provider lookup failed.
      try {
      	messageProvider = MessageProviderFactory.getInstance();
      } catch (Throwable e) {
      	// jak się nie uda uzyskać instancji, to nie zgłaszamy wyjątku
      	log.error("Błąd podczas pobierania instancji MessageProvider", e);
      }
      if (messageProvider != null) {
        // The lookup key is the enum constant name, and the stored parameters fill in the message.
        return messageProvider.getMessage(errorCode.name(), errorCodeParams);
      }
      // Reached only when no provider could be obtained.
      return errorCode.name();
    }
  }

}
