/*
 * Coded exception for certification path checks; each of the four constructors forwards its
 * arguments unchanged to CodedException, one of them taking an existing CodedException.
 */
package pl.pelritec.procertum.verification;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class CertPathException extends CodedException {

    public CertPathException(CodedException codedException) {
        super(codedException);
    }

    public CertPathException(Exception ex) {
        super(ex);
    }

    public CertPathException(Exception ex, ErrorCode errorCode, String... args) {
        super(ex, errorCode, args);
    }

    public CertPathException(ErrorCode errorCode, String... args) {
        super(errorCode, args);
    }
}
