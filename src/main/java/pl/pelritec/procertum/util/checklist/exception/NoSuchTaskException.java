/*
 * Unchecked exception raised when a looked-up task is absent from the registry.
 */
package pl.pelritec.procertum.util.checklist.exception;

public class NoSuchTaskException extends RuntimeException {
	public NoSuchTaskException(Object task){
		super("No such task on the checkList (task: " + task + ")");
	}

}
