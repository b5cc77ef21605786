/*
 * Signals that a certificate's policies fail the trusted-policy check; each constructor passes a
 * cause, another coded exception, or an ErrorCode with message parameters straight to
 * CodedException.
 */
package pl.pelritec.procertum.util.certpolicies.exception;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class CertPolicyException extends CodedException {

	public CertPolicyException(final Throwable t) {
		super(t);
	}

	public CertPolicyException(final CodedException e) {
		super(e);
	}

	public CertPolicyException(final Throwable t, final ErrorCode errorCode, final String... params) {
		super(t, errorCode, params);
	}

	public CertPolicyException(final ErrorCode errorCode, final String... params) {
		super(errorCode, params);
	}

}
