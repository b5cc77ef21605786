package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * OcspFailureException extends this class. Put a catch for OcspFailureException before a catch for
 * OcspException, or it will never be reached.
 */
public class OcspException extends CodedException {

    /**
     * Konstruktor zagnieżdzający
     * @param cause oryginalny wyjątek
     */
    public OcspException(CodedException cause) {
        // Overloads are chosen by the static type of the argument. A CodedException held in an
        // Exception variable goes to the Exception constructor.
        super(cause);
    }

    /**
     * Konstruktor zagnieżdżający
     * @param cause oryginalny wyjątek
     */
    public OcspException(Exception cause) {
        super(cause);
    }

    /**
     * Konstruktor zagnieżdżający ze zdefiniowanym kodem błędu.
     *
     * @param cause    wyjatek przyczynowy
     * @param errorcode kod błędu
     * @param params   parametry wiadomosci
     */
    public OcspException(Exception cause, ErrorCode errorcode, String... params) {
        super(cause, errorcode, params);
    }

    /**
     * Konstruktor bazujący na kodzie błedu
     *
     * @param errorCode kod blędu
     * @param params    parametry wiadomości
     */
    public OcspException(ErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

}
