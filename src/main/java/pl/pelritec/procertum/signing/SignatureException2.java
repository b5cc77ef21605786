/*
 * Signature-related CodedException that forwards its cause, error code and parameters unchanged to
 * the parent constructors. CadesUtils throws it when CMS parsing fails or when a recomputed digest
 * differs.
 */
package pl.pelritec.procertum.signing;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class SignatureException2 extends CodedException {
    public SignatureException2(CodedException cause) {
        super(cause);
    }

    public SignatureException2(Exception cause) {
        super(cause);
    }

    public SignatureException2(Exception cause, ErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public SignatureException2(ErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
