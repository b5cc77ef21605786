package iaik.xml.filter.impl.dsig;

/**
 * An exception that provides information on an XPath error. It wraps the original exception, which may be available through the getCause() method
 */
public class XPathException extends Exception {
	
	/**
	 * The original exception that caused this exception, or null, if not available
	 */
	protected Throwable cause_;

	/**
	 * Create an empty XPathException
	 */
	public XPathException() {
		super();
	}

	/**
	 * Create an XPathException with the given detail message
	 * @param message the detailed message
	 */
	public XPathException(String message) {
		super(message);
	}

	/**
	 * Create an XPathException with the given original cause
	 * @param cause the cause 
	 */
	public XPathException(Throwable cause) {
		// The message is copied from the cause. A null cause gives a null message.
		super(cause != null ? cause.getMessage() : null);
		this.cause_ = cause;
	}

	/**
	 * Create an XPathException with the given detail message and the original cause
	 * @param message the detailed message
	 * @param cause the cause 
	 */
	public XPathException(String message, Throwable cause) {
		super(message);
		this.cause_ = cause;
	}

	/**
	 * Returns the cause stored by these constructors, not the one held by Throwable.
	 */
	public Throwable getCause() {
		return cause_;
	}

}
