/*
 * Checked exception whose four constructors each hand the message and cause unchanged to the
 * Exception superclass.
 */
package pl.pelritec.exception;

public class ProcessingException extends Exception{

	public ProcessingException() {
		super();
	}
	
	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ProcessingException(String message){
		super(message);
	}
	
	public ProcessingException(Throwable cause){
		super(cause);
	}
}
