package pl.pelritec.pki.cryptomanager;

import iaik.security.random.MD5Random;
import iaik.security.random.SHA1Random;

/**
 * Klasa odpowiedzialna za generowanie losowych ci¹gów bajtów.
 */
public class RandomByteGenerator {

	/**
	 * Identyfikator algorytmu MD5.
	 */
	public final static int MD5_ALGORITHM = 1;
	
	/**
	 * Identyfikator algorytmu SHA1.
	 */
	public final static int SHA1_ALGORITHM = 2; 

	
	/**
	 * Iloœæ bajtów do wygenerowania.
	 */
	private int numBytes = 0;

	/**
	 * Wygenerowane bajty.
	 */
	private byte[] randomBytes = null;

	/**
	 * Identyfikator algorymu.
	 */
	private int algorithmId = 0;

	
	/**
	 * Konstruktor. Generuje ci¹g losowych bajtów.
	 * 
	 * @param numBytes iloœæ bajtów do wygenerowania.
	 * @param algorithmId identyfikator algorytmu MD5 lub SHA1.
	 * @throws CryptoException gdy podano niepoprawny identyfikator algorytmu.
	 */
	public RandomByteGenerator( int numBytes, int algorithmId ) throws CryptoException {
		this.numBytes = numBytes;
		this.algorithmId = algorithmId;
		randomBytes = new byte[numBytes];

		switch( algorithmId ) {
			case MD5_ALGORITHM :
			case SHA1_ALGORITHM :
				generate();
				break;
			default :
				throw new CryptoException( "Unknow algorithm ID." );
		}
	}


	/**
	 * Metoda dokonuje generacji losowych bajtów.
	 */
	public void generate() {
		switch( algorithmId ) {
			case MD5_ALGORITHM :
				new MD5Random().nextBytes( randomBytes );
				break;

			case SHA1_ALGORITHM :
				new SHA1Random().nextBytes( randomBytes );
				break;

			default : break;
		}	
	}


	/**
	 * Zwraca wygenerowany ci¹g losowych bajtów.
	 * 
	 * @return Wygenerowane ci¹g losowych bajtów.
	 */
	public byte[] getRandomByteString() {
		return randomBytes;
	}
}
