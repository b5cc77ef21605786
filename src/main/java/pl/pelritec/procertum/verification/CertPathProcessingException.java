/*
 * Coded exception for certification path processing; its three constructors forward arguments
 * unchanged to CodedException, and unlike CertPathException none takes a CodedException.
 */
package pl.pelritec.procertum.verification;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class CertPathProcessingException extends CodedException {

    public CertPathProcessingException(Exception exception) {
        super(exception);
    }

    public CertPathProcessingException(Exception exception, ErrorCode errorCode, String... args) {
        super(exception, errorCode, args);
    }

    public CertPathProcessingException(ErrorCode errorCode, String... args) {
        super(errorCode, args);
    }
}
