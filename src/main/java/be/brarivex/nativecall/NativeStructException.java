package be.brarivex.nativecall;

/**
 * A native structure or buffer could not be laid out or read.
 */
public class NativeStructException extends Exception {

	public NativeStructException(String message) {
		super(message);
	}
}
