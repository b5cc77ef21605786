package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Wyjątek reprezentujący błąd wynikający z nieudanej weryfikacji podpisu w formacie XAdES.
 *
 */
public class UniXAdESVerifyException extends UniXAdESException {
	
	/**
	 * Konstruktor wyjątku.
	 * @param e wygenerowany poza biblioteką
	 */
	public UniXAdESVerifyException(Exception e) {
		// Each constructor only delegates to UniXAdESException. This subclass adds no state and
		// marks verification failures by type.
		super(e);
	}

	/**
	 * Konstruktor wyjątku.
	 * @param e wygenerowany poza biblioteką
	 * @param errorCode kod błędu
	 */
	public UniXAdESVerifyException(Exception e, ErrorCode errorCode, String...params) {
		super(e, errorCode,params);
	}
	
	/**
	 * Konstruktor wyjątku.
	 * @param errorCode kod błędu
	 */
	public UniXAdESVerifyException(ErrorCode errorCode, String...params) {
		super(errorCode,params);
	}

}
