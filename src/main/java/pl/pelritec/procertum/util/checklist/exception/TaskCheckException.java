/*
 * Checked exception reporting that a checklist task is missing or has the wrong status.
 */
package pl.pelritec.procertum.util.checklist.exception;

public class TaskCheckException extends Exception{

	public TaskCheckException(String message) {
		super(message);
	}
	
	public TaskCheckException(String message, Exception cause) {
		super(message, cause);
	}

}
