package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Klasa odpowiedzialna za przechowywanie kluczy
 * i certyfikatów w standardzie PKCS#12.
 */
public class Pkcs12Store {

	/**
	 * Plik PKCS#12.
	 */
	private File file;

	/**
	 * Has³o dostêpu do klucza prywatnego.
	 */
	private char[] password;

	/**
	 * Odwo³anie do obiektu PKCS#12.
	 */
	private PKCS12 pkcs12;

	/**
	 * Strumieñ wejœciowy.
	 */
	private InputStream is;

	/**
	 * Strumieñ wyjœciowy.
	 */
	private OutputStream os; 


	/**
	 * Konstruktor. Wczytuje z pliku certyfikaty i klucze.
	 * 
	 * @param file plik PKCS#12.
	 * @param password has³o dostêpu do klucza prywatnego.
	 * @throws PKCSException gdy wyst¹pi³ problem z zawarto¹ci¹ pliku PKCS#12.
	 * @throws IOException gdy wyst¹pi³ problem z odczytaniem pliku PKCS#12.
	 * @throws PasswordException gdy has³o dostêpu jest niepoprawne.
	 */
	public Pkcs12Store( File file, char[]password ) throws PKCSException, IOException, PasswordException {
		this.file = file;
		this.password = password;

	    // Input Stream.
	    is = new FileInputStream( file );
	    try {

	    // Wczytaj magazyn.
	    pkcs12 = new PKCS12( is );

	    // Zamknij strumieñ.
	    } finally {
	    is.close();
	    }

	    // Sprawdzenie has³a.
		if( !pkcs12.verify( password ) )
			throw new PasswordException( "Incorrecte password." );

	    pkcs12.decrypt( password );
	}


	/**
	 * Stawdza czy podany plik zawiera w sobie plik PKCS#12.
	 * Metoda nie sprawdza has³a dostêpu.
	 * 
	 * file plik.
	 * return <b>true</b> jeœli dany plik jest prawid³ow¹ magazyn PKCS#12,
	 * <b>false</b> jeœli dany plik nie jest magazynem PKCS#12.
	 */
	public static boolean verifyPKCS12( File file ) {
		try {
			FileInputStream is = new FileInputStream( file );
			try {
				PKCS12 pkcs12 = new PKCS12( is );
			}
			finally {
				is.close();
			}
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}


	/**
	 * Konstruktor. Tworzy magazyn PKCS#12.
	 * 
	 * @param file plik PKCS#12 do stworzenia.
	 * @param password has³o dostêpu do klucza prywatnego
	 * @param privateKey klucz prywatny do umieszczenia w magazynie mazyn PKCS#12.
	 * @param certificate certyfikat do umieszczenia w magazynie magazyn PKCS#12.
	 * @throws PKCSException gdy wyst¹pi³ problem z zawartoœci¹ pliku PKCS#12.
	 * @throws IOException gdy wyst¹pi³ problem z zapisem magazynu PKCS#12 do pliku.
	 */
	public Pkcs12Store( File file, char[] password, PrivateKey privateKey, X509Certificate[] certificate ) throws PKCSException, IOException {
		this.file = file;
		this.password = password;
	    
	    byte keyId[] = null;
	    if( certificate.length > 0 )
	    	keyId = certificate[0].getSerialNumber().toByteArray();

	    CertificateBag[] certs = new CertificateBag[certificate.length];
	    for( int i = 0; i < certificate.length; i++ )
	      certs[i] = new CertificateBag( (iaik.x509.X509Certificate)certificate[i], null, certificate[i].getSerialNumber().toByteArray() );

	    pkcs12 = new iaik.pkcs.pkcs12.PKCS12( new iaik.pkcs.pkcs12.KeyBag( privateKey, null, keyId ), certs );

	    // Output Stream.
	    os = new FileOutputStream( file );

	    try {
	    pkcs12.encrypt( password );
	    pkcs12.writeTo( os );
	    } finally {
	    os.close();
	    }
	}


	/**
	 * Zwraca certyfikaty znajduj¹ce siê w magazynie.
	 * 
	 * @return Tablica certyfikaÛw.
	 */
	public X509Certificate[] getCertificate() {
    	return iaik.pkcs.pkcs12.CertificateBag.getCertificates( pkcs12.getCertificateBags() );
	}


	/**
	 * Zwraca klucz prywatny znajduj¹cy siê w magazynie.
	 * 
	 * @return Klucz prywatny.
	 */
	public PrivateKey getPrivateKey() {
		return pkcs12.getKeyBag().getPrivateKey();
	}


	/**
	 * Zwraca parê kluczy znajduj¹cych siê w magazynie.
	 * Metoda pobiera certyfikat na ostatniej pozycji w tablicy (podmiot i urz¹d te¿
	 * mog¹ siê znaleŸæ), dlatego par klucz prywatny-certyfikat to nie zawsze
     * para klucz prywatny-klucz publiczny.
     *
	 * @return Para kluczy.
	 * @throws CryptoException gdy wyst¹pi³ problem z utworzeniem pary kluczy.
	 */
	public KeyPair getKeyPair() throws CryptoException {
		PrivateKey privateKey = getPrivateKey();
		X509Certificate certificate[] = getCertificate();

		// Gdy nie ma certyfikatu w magazynie PKCS#12.
		if (certificate == null)
			throw new CryptoException( "PKCS12 has no certificate." );

		PublicKey publicKey = certificate[certificate.length - 1].getPublicKey();
	    return new KeyPair( publicKey, privateKey );
	}


	/**
	 * Zapisuje certyfikat.
	 * 
	 * @param certificate certyfikat do umieszczenia na magazynie mazyn PKCS#12.
	 * @throws PKCSException gdy wyst¹pi³ problem z zawartoœci¹ pliku PKCS#12.
	 * @throws IOException gdy wyst¹pi³ problem z zapisem magazynu PKCS#12 do pliku.
	 */
	public void setCerticicate( X509Certificate[] certificate ) throws PKCSException, IOException {
		// Zbuduj tablice CertificateBag.
	    CertificateBag[] certs = new CertificateBag[certificate.length];
	    for( int i = 0; i < certificate.length; i++ )
	      certs[i] = new CertificateBag( (iaik.x509.X509Certificate)certificate[i] );

		PKCS12 pkcs12Tmp = new iaik.pkcs.pkcs12.PKCS12( pkcs12.getKeyBag(), certs );

	    os = new FileOutputStream( file );
	    try {
	    pkcs12Tmp.encrypt( password );
	    pkcs12Tmp.writeTo( os );
	    } finally {
	    os.close();
	    }

	    pkcs12 = pkcs12Tmp;
	}


	/**
	 * Zapisuje klucz prywatny.
	 * 
	 * @param key klucz prywatny do umieszczenia w magazynie mazyn PKCS#12.
	 * @throws PKCSException gdy wyst¹pi³ problem z zawartoœci¹ pliku PKCS#12.
	 * @throws IOException gdy wyst¹pi³ problem z zapisem magazynu PKCS#12 do pliku.
	 */
	public void setPrivateKey( PrivateKey key ) throws PKCSException, IOException {
		// Klucz.
		KeyBag keyBag = new KeyBag( key );

	    PKCS12 pkcs12Tmp = new PKCS12( keyBag, pkcs12.getCertificateBags() );

	    os = new FileOutputStream( file );
	    try {
	    pkcs12Tmp.encrypt( password );
	    pkcs12Tmp.writeTo( os );
	    } finally {
	    os.close();
	    }

	    pkcs12 = pkcs12Tmp;
	}
}
