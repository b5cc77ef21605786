/*
 * Abstract base for SDS encode listeners. It holds the content bytes and signing properties that
 * callers set before encoding, and it exposes through getException any exception that a subclass
 * stores while encoding.
 */
package pl.pelritec.procertum.signing;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.procertum.SigningProperties;

abstract class SignatureEncodeListener extends SDSEncodeListener
{
	protected Exception exception = null;
	protected byte[] content;
	protected SigningProperties properties = null;

	public Exception getException() {
		return exception;
	}

	public SigningProperties getProperties() {
		return properties;
	}

	public void setProperties(SigningProperties properties) {
		this.properties = properties;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
	
}
