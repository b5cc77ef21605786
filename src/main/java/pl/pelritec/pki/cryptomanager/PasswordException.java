package pl.pelritec.pki.cryptomanager;

/**
 * Klasa wyj¹tków zwi¹zanych z nieodpowiednim has³em.
 */
public class PasswordException extends Exception {

	/**
	 * Konstruktor
	 */
	public PasswordException() {
		super();
	}


	/**
	 * Konstruktor.
	 * 
	 * @param msg komunikat z opisem wyj¹tku.
	 */
	public PasswordException( String msg ) {
		super( msg );
	}
}
