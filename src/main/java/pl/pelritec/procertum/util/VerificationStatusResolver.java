package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Klasa przy użyciu metod statycznych wylicza status negatywny lub
 * niepełny w przypadku wystąpienia błędu. Na podstawie ErrorCode, który
 * prezentuje błąd. Status niepełny zwracany jest dla kodów:
 * 
 * {@link ErrorCode#UNI_X509_STATUS_UNDETERMINED}
 * {@link ErrorCode#UNI_X509_CRL_STATUS_ON_HOLD}
 * {@link ErrorCode#UNI_X509_CRL_STATUS_UNDETERMINED}
 * {@link ErrorCode#UNI_X509_OCSP_STATUS_UNKNOWN}
 * {@link ErrorCode#SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED}
 * {@link ErrorCode#UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED} 
 * {@link ErrorCode#UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD}
 * 
 */
public class VerificationStatusResolver {

	/**
	 * Obliczanie statusu weryfikacji na podstawie błędu exception.
	 * 
	 * @param exception
	 *            błąd podstawa podjęcia decyzji o wynikach weryfikacji.
	 * @return INCOMPLETELY dla wymienionych kodów błędów, w przeciwnym razie NEGATIVE
	 */
	public static VerificationResult getVerificationStatus(
			CodedException exception) {
		
		// Each constant is compared against the code, so a null error code yields NEGATIVE. A null
		// exception throws NullPointerException. This list must match the codes in the class
		// comment, and their order does not matter.
		if (ErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(exception.getErrorCode())
				|| ErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(exception.getErrorCode())
				|| ErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(exception.getErrorCode())
				|| ErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(exception.getErrorCode())
				|| ErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(exception.getErrorCode())
				|| ErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(exception.getErrorCode())
				|| ErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(exception.getErrorCode()))
			return VerificationResult.INCOMPLETELY;

		// Every other code, including ones added later, counts as a negative verification.
		return VerificationResult.NEGATIVE;
	}

}
