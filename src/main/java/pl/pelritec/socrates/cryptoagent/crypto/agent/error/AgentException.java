/*
 * Checked exception for agent failures. Each constructor passes its arguments unchanged to
 * Exception, so callers must catch or declare it.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.error;

public class AgentException extends Exception {
    private static final long serialVersionUID = 6258872611619453253L;

    public AgentException() {
		super();
	}

	public AgentException(String message) {
		super(message);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	public AgentException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
