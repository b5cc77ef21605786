package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * The operation was stopped, usually because the user cancelled a dialog.
 */
public class OperationAbortedException extends ProcessingException {

    private static final long serialVersionUID = 1L;

    public OperationAbortedException() {
        super();
    }

    public OperationAbortedException(String message) {
        super(message);
    }
}
