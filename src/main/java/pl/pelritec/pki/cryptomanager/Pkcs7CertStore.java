package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

/**
 * Klasa odpowiedzialna za przechowywanie listy certyfikatów
 * w standardzie PKCS#7.
 */
public class Pkcs7CertStore {

	/**
	 * Plik PKCS#7.
	 */
	private File file;

	/**
	 * Odwo³anie do obiektu PKCS#7.
	 */
	private PKCS7CertList certList;

	/**
	 * Strumieñ wejœciowy.
	 */
	private InputStream is;

	/**
	 * Strumieñ wyjœciowy.
	 */
	private OutputStream os; 


	/**
	 * Konstruktor. Wczytuje certyfikaty z pliku.
	 * 
	 * @param file plik z magazynem PKCS#7.
	 * @throws PKCSParsingException gdy wyst¹pi³ b³¹d podczas parsowania listy certyfikatów PKCS#7.
	 * @throws IOException gdy wyst¹pi³ b³¹d podczas odczytywania pliku.
	 */
	public Pkcs7CertStore( File file ) throws PKCSParsingException, IOException {
		this.file = file;

		// Input Stream.
		is = new FileInputStream( file );
		try {

		// Wczytaj magazyn.
		certList = new PKCS7CertList( is );

		// Zamknij strumieñ.
		} finally {
			is.close();
		}
	}


	/**
	 * Konstruktor. Tworzy magazyn PKCS#7.
	 * 
	 * @param file plik do umieszczenia certyfikatów PKCS#7.
	 * @param certificate certyfikaty do umieszczenia w magazynie magazyn PKCS#7.
	 * @throws IOException gdy wyst¹pi³ problem z zapisem magazynu PKCS#7 do pliku.
	 */
	public Pkcs7CertStore( File file, X509Certificate[] certificate ) throws IOException {
		this.file = file;

		// Pocieranie certyfikatów iaik.x509.X509Certificate do tablicy.
		iaik.x509.X509Certificate[] iaikCert = new iaik.x509.X509Certificate[certificate.length];
		for( int i = 0; i < certificate.length; i++ )
			iaikCert[i] = (iaik.x509.X509Certificate)certificate[i];

		certList = new PKCS7CertList();
		certList.setCertificateList( iaikCert );

		// Zapis do pliku.
		os = new FileOutputStream( file );
		try {
			certList.writeTo( os );
		} finally {
			os.close();
		}
	}


	/**
	 * Zwraca certyfikaty znajduj¹ce siê w magazynie.
	 * UWAGA: nie jest pewne czy w magazynie oprócz certyfikatów nie znajd¹ siê inne
	 * dane, ani czy nie bêd¹ œci¹gane z pliku do pamiêci jakieœ dodatkowe informacje
	 * poza certyfikatami, ale obecna implementacja tego nie wykona.
	 * 
	 * @return Tablica certyfikaÛw.
	 */
	public X509Certificate[] getCertificate() {
		return certList.getCertificateList();
	}


	/**
	 * Zapisuje certyfikaty.
	 * 
	 * @param certificate certyfikaty do umieszczenia na magazynie PKCS#7.
	 * @throws IOException gdy wyst¹pi³ problem z zapisem magazynu PKCS#7 do pliku.
	 */
	public void setCerticicate( X509Certificate[] certificate ) throws IOException {
		// Pocieranie certyfikatów iaik.x509.X509Certificate do tablicy.
		iaik.x509.X509Certificate[] iaikCert = new iaik.x509.X509Certificate[certificate.length];
		for( int i = 0; i < certificate.length; i++ )
			iaikCert[i] = (iaik.x509.X509Certificate)certificate[i];

	    certList.setCertificateList( iaikCert );

	    // Zapis do pliku.
	    os = new FileOutputStream( file );
	    try {
	    	certList.writeTo( os );
	    } finally {
	    	os.close();
	    }
	}
}
