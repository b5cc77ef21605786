package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * A subclass of OcspException, so it is also caught by any catch for OcspException or
 * CodedException.
 */
public class OcspFailureException extends OcspException {
    /**
     * Konstruktor zagnieżdżający ze zdefiniowanym kodem błędu.
     *
     * @param cause    wyjatek przyczynowy
     * @param errorCode kod błędu
     * @param params   ewentualne parametry komunikatu błędu
     */
    public OcspFailureException(Exception cause, ErrorCode errorCode, String... params) {
        // params are passed on as varargs. Calling without them passes an empty array, not null.
        super(cause, errorCode, params);
    }

    /**
     * Konstruktor zagnieżdzający
     *
     * @param cause oryginalny wyjątek
     */
    public OcspFailureException(Exception cause) {
        super(cause);
    }

    /**
     * Konstruktor bazujący na kodzie błedu
     *
     * @param errorCode kod blędu
     * @param params    parametry wiadomości
     */
    public OcspFailureException(ErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

    /**
     * Konstruktor zagnieżdżający
     *
     * @param cause oryginalny typ wyjątku
     */
    public OcspFailureException(CodedException cause) {
        // Chosen only when the argument's static type is CodedException. Otherwise the Exception
        // constructor is used.
        super(cause);
    }

}
