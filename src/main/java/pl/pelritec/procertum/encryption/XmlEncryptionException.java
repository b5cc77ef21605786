/*
 * Coded exception for XML encryption failures; each constructor passes its arguments unchanged to
 * CodedException, so the error code and arguments reach it as given.
 */
package pl.pelritec.procertum.encryption;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class XmlEncryptionException extends CodedException {

	public XmlEncryptionException(CodedException exception) {
		super(exception);
	}
	
	public XmlEncryptionException(Exception exception) {
		super(exception);
	}
	
	public XmlEncryptionException(Exception exception, ErrorCode errorCode, String... args) {
		super(exception, errorCode, args);
	}
	
	public XmlEncryptionException(ErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

}
