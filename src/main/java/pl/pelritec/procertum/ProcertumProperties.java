package pl.pelritec.procertum;

import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.config.ConfigurationDefaults;

/**
 * Klasa odpowiedzialna za przechowywanie parametrów konfiguracyjnych
 * programu. W przypadku braku klucza, dostęp do niego odbywa się
 * za pośrednictwem obiektu typu ConfigManager.
 */
public class ProcertumProperties extends java.util.Properties {

    /**
     * Obiekt licencji.
     */
	private static License license = new License();

    /**
     * Obiekt klasy odpowiedzialnej za udostępnianie różnych parametrów
     * konfiguracyjnych.
     */
	private static ConfigurationDefaults defaultsSource = new ConfigurationDefaults();
	
    /**
     * Konstruktor.
     */
	public ProcertumProperties() {
		super();
	}


    /**
     * Konstruktor.
     */
	public ProcertumProperties( java.util.Properties properties) {
		super( properties );
	}


    /**
     * Zwraca wartosc klucza o podanej nazwie.
     *
     * @param key klucz.
     * @param defaultValue wartość domyślna.
     * @return wartość klucza o podanym id lub wartość domyślną podaną w przypadku nie znalezienia żadnej wartości.
     */
	@Override
    public String getProperty( String key, String defaultValue ) {
		String value = null;
		value = super.getProperty( key );
		if( null == value )
			value = ConfigManager.getInstance().getProperty( key, defaultValue );
		return( value );
	}


    /**
     * Zwraca wartosc klucza o podanej nazwie.
     *
     * @param key nazwa klucza.
     * @return wartość klucza o podanym id (jeżeli klucz o podanej nazwie nie istnieje, zwracane jest null).
     */
	@Override
    public String getProperty( String key ) {
		String value = null;
		value = super.getProperty( key );
		if( null == value )
			value = ConfigManager.getInstance().getProperty( key );
		return( value );
	}


    /**
     * Zwraca wartosc klucza o podanej nazwie.
     *
     * @param key nazwa klucza.
     * @return wartość klucza o podanym id (jeżeli klucz o podanej nazwie nie istnieje, zwracane jest null).
     */
	public Object get(String key) {
		Object value = null;
		value = super.get( key );
		if( null == value )
			value = ConfigManager.getInstance().getProperty( key );
		return( value );
	}


    /**
     * Ustawia wartość o podanej nazwie na podaną.
     *
     * @param key nazwa klucza.
     * @param value wartość.
     */
	public void set( String key, Object value ) {
		put( key, value );
	}
}
