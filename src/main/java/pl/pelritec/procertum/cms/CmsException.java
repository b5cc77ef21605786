/*
 * CmsException is a CodedException subtype for CMS processing; each constructor passes its
 * arguments unchanged to the matching superclass constructor, so codes, parameters and causes are
 * handled in CodedException.
 */
package pl.pelritec.procertum.cms;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

@SuppressWarnings("serial")
public class CmsException extends CodedException  {

	public CmsException(CodedException cause)  {
		super(cause);
	}

	public CmsException(Exception cause) {
		super(cause);
	}

	public CmsException(Exception cause, ErrorCode errorCode, String... params) {
		super(cause, errorCode, params);
	}

	public CmsException(ErrorCode errorCode, String... params) {
		super(errorCode, params);
	}
}
