package pl.pelritec.socrates.cryptoagent.keys.exception;

/** A key could not be generated, stored or loaded. */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
