package pl.pelritec.procertum.timestamp;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.CodedException;

public interface TimeStampService 
{
	/**
	 * Metoda generuje token znacznika czasu (PKCS#7 SignedData z SignerInfo
	 * stanowi¹cym podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i
	 * niepodpisanymi EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ
	 * skrótu, unikalny parametr i datê generacji znacznika czasu) dla przekazanego skrótu.
	 * 
	 * @param _toBeTimeStamped
	 * 		Ci¹g bajtów reprezentuj¹cy zawartoœæ do czasowania lub wartoœæ skrótu z danej zawartoœci
	 * 
	 * @return token znacznika czasu (PKCS#7 SignedData z SignerInfo stanowi¹cym 
	 * podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i niepodpisanymi
	 * EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ skrótu, unikalny
	 * parametr i datê generacji znacznika czasu)
	 * 	
	 * @throws IOException
	 * 		B³¹d wejœcia / wyjœæ
	 * @throws NoSuchAlgorithmException
	 * 		Algorytm podpisu lub skrótu nie jest wspierany przez implementacjê
	 * @throws CodedException
	 * 		Wyj¹tek podczas generacji podpisu znacznika czasu oraz wygenerowanie 
	 * 		informacji o wystawcy podpisu oraz certyfikacie
	 */
	public byte[] getTimeStamp(InputStream _toBeTimeStamped)
		throws IOException, NoSuchAlgorithmException, CodedException;
	
	
	/**
	 * Metoda generuje token znacznika czasu (PKCS#7 SignedData z SignerInfo
	 * stanowi¹cym podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i
	 * niepodpisanymi EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ
	 * skrótu, unikalny parametr i datê generacji znacznika czasu) dla przekazanego skrótu.
	 * 
	 * @param _dataHash tablica bajtów reprezentuj¹ca wartoœæ skrótu
	 * 
	 * @return token znacznika czasu (PKCS#7 SignedData z SignerInfo stanowi¹cym 
	 * podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i niepodpisanymi
	 * EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ skrótu, unikalny
	 * parametr i datê generacji znacznika czasu)
	 * 	
	 * @throws IOException
	 * 		B³¹d wejœcia / wyjœæ
	 * @throws NoSuchAlgorithmException
	 * 		Algorytm podpisu lub skrótu nie jest wspierany przez implementacjê
	 * @throws CodedException
	 * 		Wyj¹tek podczas generacji podpisu znacznika czasu oraz wygenerowanie 
	 * 		informacji o wystawcy podpisu oraz certyfikacie
	 */
	public byte[] getTimeStamp(byte [] _dataHash)
			throws IOException, NoSuchAlgorithmException, CodedException;
	
	
    /**
     * Metoda generuje token znacznika czasu (PKCS#7 SignedData z SignerInfo
     * stanowi¹cym podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i
     * niepodpisanymi EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ
     * skrótu, unikalny parametr i datê generacji znacznika czasu).
     * Dla podpisanej zawartoœci powoduj¹c¹ wystawienie (nakazuj¹c¹ wystawienie)
     * znacznika, przeprowadza autoryzacjê.
     * 
     * @param _dataIS stream danych kapsuowanych dla których nastêpuje wystawianie
     * 			znacznika czasu
     * @param _cert certyfikat u¿ytkownika
     * @param _privKey klucz prywatny u¿ytkownika
     * @return tablica bajtów reprezentuj¹ca wystawiony znacznik czasu
     * 
     * @throws IOException
     * @throws CodedException
     */
    public byte[] getTimeStampTokenAuth(InputStream _dataIS, X509Certificate _cert, PrivateKey _privKey)
    		throws IOException, CodedException;
    
    
	/**
	 * Metoda generuje token znacznika czasu (PKCS#7 SignedData z SignerInfo
	 * stanowi¹cym podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i
	 * niepodpisanymi EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ
	 * skrótu, unikalny parametr i datê generacji znacznika czasu).
	 * Dla podpisanej zawartoœci powoduj¹c¹ wystawienie (nakazuj¹c¹ wystawienie)
	 * znacznika, przeprowadza autoryzacjê.
	 * 
	 * @param _toBeTimeStamped tablica bajtów reprezentuj¹ca skrót danych kapsuowanych dla których nastêpuje wystawianie
	 * 			znacznika czasu
	 * @param _cert certyfikat u¿ytkownika
	 * @param _privKey klucz prywatny u¿ytkownika
	 * @return tablica bajtów reprezentuj¹ca wystawiony znacznik czasu
	 * 
	 * @throws IOException
	 * @throws CodedException
	 */
	public byte[] getTimeStampTokenFromHashAuth(byte[] _toBeTimeStamped, X509Certificate _cert, PrivateKey _privKey)
			throws IOException, CodedException;
	
	
    /**
     * Metoda zwraca token znacznika czasu, ale nie zwraca go jako struktura
     * TimeStampToken. Zwraca go w formie ci¹gu bajtów opakowanych w pusty
     * TimeStampResponse wys³anych przez TSA.
	 * Dla podpisanej zawartoœci powoduj¹c¹ wystawienie (nakazuj¹c¹ wystawienie)
	 * znacznika, przeprowadza autoryzacjê.
	 * 
	 * @param _toBeTimeStamped tablica bajtów reprezentuj¹ca skrót danych kapsuowanych dla których nastêpuje wystawianie
	 * 			znacznika czasu
	 * @param _cert certyfikat u¿ytkownika
	 * @param _privKey klucz prywatny u¿ytkownika
	 * @return tablica bajtów reprezentuj¹ca wystawiony znacznik czasu
	 * 
	 * @throws IOException
	 * @throws CodedException
	 */
	public byte[] getTimeStampResponseFromHashAuth(byte[] _toBeTimeStamped, X509Certificate _cert, PrivateKey _privKey)
			throws IOException, CodedException;
	
	
	/**
	 * Metoda generuje token znacznika czasu (PKCS#7 SignedData z SignerInfo
	 * stanowi¹cym podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i
	 * niepodpisanymi EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ
	 * skrótu, unikalny parametr i datê generacji znacznika czasu) dla przekazanego skrótu.
	 * 
	 * @param _toBeTimeStamped
	 * 		tablica bajtów reprezentuj¹ca skrót danych do znakowania czasem
	 * @return
	 * 		token znacznika czasu (PKCS#7 SignedData z SignerInfo stanowi¹cym 
	 * 		podpis na danymi kapsuowanymi oraz atrybutami podpisanymi i niepodpisanymi
	 * 		EContent to TSTInfo, czyli strukturê zawieraj¹c¹ wartoœæ skrótu, unikalny
	 * 		parametr i datê generacji znacznika czasu)
	 * @throws IOException
	 * 		B³¹d wejœcia / wyjœæ
	 * @throws CodedException
	 * 		Wyj¹tek podczas generacji podpisu znacznika czasu oraz wygenerowanie 
	 * 		informacji o wystawcy podpisu oraz certyfikacie
	 */
	public byte[] getTimeStampFromHash(byte[] _toBeTimeStamped)
		throws IOException, CodedException;
	
	
	/**
	 * Metoda weryfikuje znacznik czasu (TimeStampToken - PKCS#7 SignedData).
	 * Weryfikuje SignerInfo.
	 * @param _timeStamp
	 * @throws IOException
	 * @throws CodedException
	 */
	public void verifyTimeStamp(byte[] _timeStamp) throws IOException, CodedException;
	
	
	/**
	 * Metoda weryfikuje znacznik czasu (TimeStampToken - PKCS#7 SignedData).
	 * Weryfikuje SignerInfo i dane.
	 * @param _timeStamp
	 * 		otrzymany token znacznika (niezakodowane dane)
	 * @param _timeStampedData
	 * 		dane, które podlegaj¹ czasowaniu (niezakodowane dane)
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CodedException
	 */
	public void verifyTimeStamp(byte[] _timeStamp, byte[] _timeStampedData)
		throws IOException, NoSuchAlgorithmException, CodedException;
	
	
	/**
	 * Metoda weryfikuje znacznik czasu (TimeStampToken - PKCS#7 SignedData).
	 * Weryfikuje SignerInfo i dane.
	 * @param _timeStamp
	 * 		otrzymany token znacznika (niezakodowane dane)
	 * @param _timeStampedDataIS
	 * 		dane, które podlegaj¹ czasowaniu (niezakodowane dane) - w postaci strumienia
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CodedException
	 */
	public void verifyTimeStamp(byte[] _timeStamp, InputStream _timeStampedDataIS)
			throws IOException, NoSuchAlgorithmException, CodedException;
	
	
	/**
	 * @param _timeStamp
	 * 		otrzymany token znacznika (niezakodowane dane)
	 * @param _timeStampedDataHash
	 * 		dane, których skrót podlega czasowaniu
	 * @throws IOException
	 * @throws CodedException
	 */
	public void verifyTimeStampHash(byte[] _timeStamp, byte[] _timeStampedDataHash)
			throws IOException, CodedException;
	
	
	/**
	 * Metoda ustawia w Serwisie adres url serwisu znakowania czasem. Adres
	 * mo¿e mieæ format adresu internetowego lub adresu pliku na dysku. 
	 * 
	 * @param _tsaURI
	 * 		adres url w formacie wybranego protoko³u 
	 * 		(np. "https://..."
	 * 			 "uni_file://..."), lub nazwa pliku
	 * 
	 * @throws MalformedURLException
	 * @throws CodedException
	 */
	public void setTSAURL(String _tsaURI)
			throws MalformedURLException, CodedException;
	
	
	/**
	 * Zwraca adres znacznika czasu bazuj¹c na danych, które serwis posiada
	 * w swojej pamiêci.
	 * 
	 * @return
	 * 		String adres URL lub nazwa pliku
	 */
	public String getTSAURL();
	
	
	/**
	 * Metoda ustawia w Serwisie tak¿e Id Polityki znakowania (TSAPolicyID).
	 * 
	 * @param _tsaPolicyID
	 * 		String identyfikator polityki znakowania czasem
	 * 
	 * @throws CodedException
	 */
	public void setTSAPolicyID(String _tsaPolicyID) throws CodedException;
	
	
	/**
	 * Metoda zwraca TSAPolicyIDInfo w postaci Stringu.
	 * 
	 * @return String z identyfikatorem polityki znakowania czasem
	 */
	public String getTSAPolicyID();
	
	
    /**
     * Metoda podpisuje ¿¹danie znacznika czasu.
	 * @param _timeStampRequest byte[] - tablica bajtów reprezentuj¹ca ¿¹danie znacznika
	 * @param _cert używany certyfikat do podpisania żądania
	 * @param _key odpowiadający mu klucz
	 * @return byte[] - tablica bajtów reprezentująca podpisane żądanie znacznika
     * @throws TimeStampException
     */
    public byte[] signTimeStampRequest(byte[] _timeStampRequest, X509Certificate _cert, PrivateKey _key)
    		throws TimeStampException;
}
