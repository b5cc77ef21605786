/*
 * Chooses the verifier class from a validation-data format. Null gives XAdESSignatureVerifier;
 * each listed XAdES form gives XAdesArchiveVerifier with that format. The stream and properties
 * are passed on unchanged.
 */
package pl.pelritec.procertum.xades;

import java.io.InputStream;

import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;

class ValidationDataFactory {

    /**
     * Tworzy weryfikator dla podanego formatu danych walidacyjnych.
     *
     * @param format null oznacza weryfikator XAdESSignatureVerifier
     *
     */
    public static AbstractXAdESVerifier create(ValidationDataFormat format, InputStream is, VerificationProperties vp) throws CodedException {
        AbstractXAdESVerifier verifier = null;
        if (null == format) {
            verifier = new XAdESSignatureVerifier(is, vp);
        } else {

            // All nine listed forms share one branch; any value not listed throws
            // IllegalArgumentException.
            switch (format) {

                case XADES:
                case XADES_T:
                case XADES_C:
                case XADES_X_TYPE_1:
                case XADES_X_TYPE_2:
                case XADES_X_LONG:
                case XADES_X_LONG_TYPE_1:
                case XADES_X_LONG_TYPE_2:
                case XADES_A: {
                    verifier = new XAdesArchiveVerifier(is, vp, format);
                    break;
                }default: {
                    throw new IllegalArgumentException("Incorrect format parameter value");
                }
            }
        }
        // Never null here: each branch either assigns a verifier or throws.
        return verifier;
    }
}
