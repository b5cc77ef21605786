/*
 * Checked exception with the four usual constructors, each passing its message and cause straight
 * to Exception.
 */
package pl.pelritec.exception;

public class CryptoException extends Exception{

	public CryptoException() {
		super();
	}
	
	public CryptoException(String message, Throwable cause){
		super(message, cause);
	}
	
	public CryptoException(String message){
		super(message);
	}
	
	public CryptoException(Throwable cause){
		super(cause);
	}
}
