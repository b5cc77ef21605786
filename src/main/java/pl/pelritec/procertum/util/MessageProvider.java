package pl.pelritec.procertum.util;

/**
 * Interfejs definiujący metody dostępu do komunikatów.
 * @see ResourceMessages
 * 
 */
public interface MessageProvider {
	/**
	 * Zwraca właściwy dla wskazanego klucza komunikat. W komunikacie można umieścić zbiór tagów w dowolnej ilości.
	 * W miejsce <code>*n*</code> gdzie <em>n</em> jest liczbą porządkową należy wstawić argument.
	 * @param key klucz komunikatu
	 * @param args argumenty, które będą być wstawione do kolejnych tagów w treści komunikatu.
	 * @return komunikat
	 */
	public abstract String getMessage(String key, String[] args);

	/**
	 * Zwraca właściwy dla wskazanego klucza komunikat. W komunikacie można umieścić zbiór tagów w dowolnej ilości.
	 * W miejsce <code>*n*</code> gdzie <em>n</em> jest liczbą porządkową należy wstawić argument.
	 * @param key klucz komunikatu
	 * @param args argument, który będzie być wstawiony do pierwszego tagów w treści komunikatu.
	 * @return komunikat
	 */
	public abstract String getMessage(String key, String args);

	/**
	 * Zwraca właściwy dla wskazanego klucza komunikat.
	 * @param key klucz komunikatu
	 * @return komunikat
	 */
	String getMessage(String key);
	
	/**
	 * Zwraca właściwy dla wskazanego klucza komunikat. W komunikacie można umieścić zbiór tagów w dowolnej ilości.
	 * W miejsce <code>*n*</code> gdzie <em>n</em> jest liczbą porządkową należy wstawić argument.
	 * @param key klucz komunikatu
	 * @param arg pierwszy argument komunikatu.
	 * @param args argumenty, które będą być wstawione do kolejnych tagów w treści komunikatu.
	 * @return komunikat
	 */
	String getMessage(String key, String arg, String[] args);
}
