package pl.pelritec.procertum.util;

import javax.activation.DataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Rozszerzony interfejs DataSource z dodatkowymi atrybutami potrzebnymi przy podpisie
 * 
 */
public interface SignableDataSource extends DataSource {
	
	/**
	 * Obsługiwane typy DataSource 
	 */
	public static enum DataSourceType {
		/**
		 * Values returned by getType.
		 */
		ByteArrayDataSource,
		URLDataSource,
		FileDataSource,
		InputStreamDataSource
	}
	
	/**
	 * Zwraca typ DataSource 
	 */
	public DataSourceType getType();
	
	/**
	 * Zwraca referrenceID źródła danych do podpisania
	 */
	public String getReferenceID();

	/**
	 * Zwraca URI źródła danych do podpisania
	 */
	public String getReferenceURI();

	/**
	 * Zwraca typ podpisu
	 */
	public SignatureType getSignatureType();

	/**
	 * Ustawia identyfikator obiektu do podpisu użyty w podpisie XMLowym lub
	 * NULL w przypadku obsługi innych podpisów
	 */
	public void setElementsToSign(String elementsToSign);

	/**
	 * Zwraca identyfikator obiektu do podpisu użyty w podpisie XMLowym lub NULL
	 * w przypadku obsługi innych podpisów
	 */
	public String getElementsToSign();
	
	/**
	 * Ustawia, czy przetwarzane dokumenty są binarne
	 */
	public void setBinary(boolean binary);

	/**
	 * Zwraca, czy przetwarzane dokumenty są binarne
	 */
	public boolean isBinary();

}
