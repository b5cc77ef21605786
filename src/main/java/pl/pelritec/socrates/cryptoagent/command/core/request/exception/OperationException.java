package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * Failure of a user-interface operation, such as showing a dialog.
 */
public class OperationException extends CommandException {

    private static final long serialVersionUID = 1L;

    public OperationException(Throwable cause) {
        super(cause);
    }
}
