/*
 * An unchecked wrapper around CryptoApiException that passes on its message and error code.
 */
package be.brarivex.nativecall.cryptoapi;

public class CryptoApiRuntimeException extends RuntimeException {

	public CryptoApiRuntimeException(CryptoApiException err) {
		super(err);
	}

	public int getErrorCode() {
		// The cast holds because the only constructor takes a CryptoApiException.
		return ((CryptoApiException) this.getCause()).getErrorCode();
	}

	@Override
	public String getMessage() {
		return this.getCause().getMessage();
	}
}
