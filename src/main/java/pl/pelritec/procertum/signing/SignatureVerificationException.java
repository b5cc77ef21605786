/*
 * SignatureException2 subclass for verification failures. Its constructors forward cause, error
 * code and parameters unchanged, so handlers catching SignatureException2 or CodedException also
 * catch it.
 */
package pl.pelritec.procertum.signing;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class SignatureVerificationException extends SignatureException2 {
    public SignatureVerificationException(CodedException cause) {
        super(cause);
    }

    public SignatureVerificationException(Exception cause) {
        super(cause);
    }

    public SignatureVerificationException(Exception cause, ErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public SignatureVerificationException(ErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
