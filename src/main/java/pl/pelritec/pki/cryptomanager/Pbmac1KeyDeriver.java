package pl.pelritec.pki.cryptomanager;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.SecretKey;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import pl.pelritec.asn1.Pbmac1Parameters;
import pl.pelritec.pki.asn12.OidRegistry;

/**
 * Klasa s³u¿¹ca do uzyskiwania klucza na podstawie has³a i PBMAC1.
 */
public class Pbmac1KeyDeriver {

	/**
	 * Identyfikator algorytmu OWF.
	 */
	private int owfAlgorithmId = 0;

	/**
	 * Identyfikator algorytmu MAC.
	 */
	private int macAlgorithmId = 0;

	/**
	 * Nazwa algorytmu klucza wynikowego.
	 */
	private String keyAlgorithmName = "";

	/**
	 * Ilosc iteracji.
	 */
	private int iterationCount = 0;

	/**
	 * Parametry PBMAC1 BER (PbmacParameters)
	 */
	private Pbmac1Parameters pbmacParams = null;

	/**
	 * Klucz pochodny.
	 */
	private byte[] derivedKey = null;

	/**
	 * Has³o u¿ytkownika.
	 */
	private byte[] password = null;

	/**
	 * Has³o + Salt.
	 */
	private byte[] workingBytes = null;


	/**
	 * Konstruktor. Uzyskuje klucz na podstawie podanego has³a i parametrów
	 * PBE BER (PBMAC1Parameters).
	 * 
	 * @param password has³o.
	 * @param pbmacParams parametry PBE BER.
	 * @throws CryptoException gdy wyst¹pi³ b³¹d podczas rozkodowaywania
	 * parametrów PBE BER.
	 */
	public Pbmac1KeyDeriver( byte[] password, Pbmac1Parameters pbmacParams ) throws CryptoException, java.io.IOException {
		this.password = password;
		this.pbmacParams = pbmacParams;

		// MD2
		if( pbmacParams.getOwf().equals( AlgorithmID.md2 ) )
			owfAlgorithmId = 1;

		// MD5
		if( pbmacParams.getOwf().equals( AlgorithmID.md5 ) )
			owfAlgorithmId = 2;

		// SHA
		if( pbmacParams.getOwf().equals( AlgorithmID.sha ) )
			owfAlgorithmId = 3;

		// SHA-1
		if( pbmacParams.getOwf().equals( AlgorithmID.sha1 ) )
			owfAlgorithmId = 4;

		if( owfAlgorithmId == 0 )
			throw new CryptoException( "Unknow owf algorithm ID." );

	    iterationCount = ((BigInteger)pbmacParams.getIterationCount().getValue()).intValue();

	    if( iterationCount <= 0 )
	    	throw new CryptoException( "IterationCount is less than or equal to zero." );

	    // Algorytm MAC.
	    String macAlgorithmName = OidRegistry.getOIDName( pbmacParams.getMac().getAlgorithm().getID() );

	    if( macAlgorithmName.equals( "HMAC-MD5" ) )
	    	macAlgorithmId = 5;

	    if( macAlgorithmName.equals( "HMAC-SHA1" ) )
	    	macAlgorithmId = 6;

		if( macAlgorithmId == 0 )
			throw new CryptoException( "Unknow mac algorithm ID." );

	    // Salt.
	    byte[] salt = pbmacParams.getSalt().getWholeValue();

		// Konkatenacja has³a i salta.
		workingBytes = new byte[password.length + salt.length];
		System.arraycopy( password, 0, workingBytes, 0, password.length );
		System.arraycopy( salt, 0, workingBytes, password.length, salt.length );

		generate();

		if( derivedKey == null )
			throw new CryptoException( "Key derivation failed." );
	}


	/**
	 * Uzyskuje klucz na podstawie podanego has³a i parametrów
	 * PBE BER (PBMAC1Parameters). Metoda jest uruchamiana wewn¹trz konstruktora.
	 */
	public void generate() {
		String owfAlgorithmIdStr = "";
		switch( owfAlgorithmId ) {
			case 1 :
				owfAlgorithmIdStr = "MD2";
				break;

			case 2 :
				owfAlgorithmIdStr = "MD5";
				break;

			case 3 :
			case 4 :
				owfAlgorithmIdStr = "SHA";
				break;
		}
		
		// Obliczenie "iterationCount" razy klucz produkowany przez funkcje OWF.
		// counter = 0
		// ile_iteracji > 1 ?
		// T0 = h(P || S)
		// ti = h(Ti-1)
		// klucz wynikowy K=T(ile_iteracji)
		// DK = dk = klucz wynikowy obciêty do d = "MAC length"
		try {
			MessageDigest msgDigest = null;
			msgDigest = MessageDigest.getInstance( owfAlgorithmIdStr, "IAIK" );
			for( int i = 0; i < iterationCount; i++ ) 
				workingBytes = msgDigest.digest( workingBytes );
		}
		catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return;
		}
		catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			return;
		}

		// Obciêcie do d=MAC length.
	    // Jeœli dk to d pierwszych bitów klucza wynikowego.

		// Nazwa algorytmu szyfrowania i d.
		int d = 0;
		switch( macAlgorithmId ) {
			case 5 :
				d = 16;
				keyAlgorithmName = "HMAC-MD5";
				break;

			case 6 :
				d = 20;
				keyAlgorithmName = "HMAC-SHA1";
				break;
		}

		if( workingBytes.length >= d ) {
			derivedKey = new byte[d];
			System.arraycopy( workingBytes, 0, derivedKey, 0, d );
		}
	}


	/**
	 * Zwraca klucz tajny.
	 * 
	 * @return Obiekt klucza tajnego.
	 */
	public SecretKey getSecretSymmetricalKey() {
		if( derivedKey == null )
			return null;
		return new SecretKey( derivedKey, keyAlgorithmName );
	}
}
