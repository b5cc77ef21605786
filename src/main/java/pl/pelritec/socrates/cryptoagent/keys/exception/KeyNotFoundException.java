package pl.pelritec.socrates.cryptoagent.keys.exception;

/** No stored private key belongs to the given public key. */
public class KeyNotFoundException extends CryptoException {

	public KeyNotFoundException(String message) {
		super(message);
	}
}
