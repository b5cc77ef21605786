package pl.pelritec.procertum.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa pobierja ustawienia z pliku proCertumAPI.properties.
 * Nazwę pliku można podać jako wartość własności systemu
 * "pl.pelritec.procertum.properties.file"; plik jest szukany w classpath, a następnie w systemie plików.
 * Własności można pobierać za pomocą metody getProperty().
 */
public class ConfigManager {
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);
    private static ConfigManager instance = null;
    /**
     * Static and shared by every instance. Each new ConfigManager replaces it, so instances handed
     * out earlier also see reloaded values.
     */
    private static Properties properties;

    protected ConfigManager()
    {
        initProperties();
    }

    protected void initProperties()
    {
        properties = loadProperties(new Properties());
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls build only one instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * pozwala przeładowywać konfigurację gdy plik zasobu został zmieniony
     * w czasie działania programu
     *
     */
    public static synchronized void reloadProperties() {
        // Re-reads the file right away, even if getInstance was never called.
        instance = new ConfigManager();
    }

    protected Properties loadProperties(Properties defaults)
    {
        return staticLoadProperties(this.getClass().getClassLoader(), defaults);
    }

    /**
     * Ładuj Properties z pliku.
     *
     * @param classLoader
     * @param defaults
     * @return
     */
    public static Properties staticLoadProperties(ClassLoader classLoader, Properties defaults) {
        // Init empty Properties with default values
        Properties properties = new Properties(defaults);

        // This default stays in effect when the system property is unset or cannot be read.
        String configResourceName = "proCertumAPI.properties";
        try {
            // Reading inside doPrivileged lets the lookup work under a SecurityManager when only
            // this library holds the property permission.
            configResourceName = AccessController.doPrivileged(new
                    SystemPropertyAction("pl.pelritec.procertum.properties.file"));
            if (configResourceName == null) {
                configResourceName = "proCertumAPI.properties";
            }

        } catch (Exception e) {
            logger.error("", e);
        }

        // A missing or unreadable file is only logged, so the caller gets Properties holding just
        // the defaults.
        loadResourceProperties(classLoader, properties, configResourceName);
        return properties;
    }

    /**
     * Zwraca wartość własności systemu o podanej nazwie, a gdy jej brak - wartość z pliku konfiguracyjnego.
     *
     * @param key nazwa klucza
     * @return wartosc lub null
     */
    public String getProperty(String key) {
        try {
            // A system property of the same name always overrides the file value.
            String prop = AccessController.doPrivileged(new SystemPropertyAction(key));
            if (prop != null)
                return prop;
        } catch (Exception e) {
            logger.error("", e);
        }
        return properties.getProperty(key);
    }

    /**
     * Rozszerzenie sztandarowego zwrotu.
     *
     * @param key klucz
     * @param def dom. wartosc
     * @return wartosc
     */
    public String getProperty(String key, String def) {
        String value = getProperty(key);
        // Blank values count as missing. For example, "  " returns def.
        if (null == value || value.trim().equals(""))
            return def;
        return value;
    }

    protected static void loadResourceProperties(ClassLoader classLoader, Properties properties, String resourcePath)
    {
        try
        {
            // The classpath is searched first. Only then is the name tried as a file path,
            // relative to the working directory unless absolute.
            InputStream inputStream = classLoader.getResourceAsStream(resourcePath);
            if (inputStream == null) {
                inputStream = new FileInputStream(resourcePath);

            }

            if (inputStream != null)
            {
                try {
                    properties.load(inputStream);
                } finally {
                    inputStream.close();
                }

            }
        }
        catch (IOException ioe)
        {
            // FileNotFoundException is an IOException, so a file found in neither place ends up
            // here and is not thrown.
            logger.error("", ioe);
        }
    }

    /**
     * Odczytuje własność systemu w bloku uprzywilejowanym.
     */
    private static class SystemPropertyAction implements PrivilegedAction<String> {
        private String propertyName;

        public SystemPropertyAction(String propertyName) {
            this.propertyName = propertyName;
        }

        public String readSystemProperty() {
            return System.getProperty(propertyName);
        }

        @Override
        public String run()
        {
            return readSystemProperty();
        }
    }
}
