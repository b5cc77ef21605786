/*
 * Lazily created singleton that loads application.properties from the classpath on first use and
 * answers key lookups from it. getInstance is synchronized, so concurrent first calls still create
 * one instance.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentProperties {

	// Logger
    private static final Logger LOG = LoggerFactory.getLogger(AgentProperties.class);
        
    private static AgentProperties instance = null;
    private final static String PROPERTIES_FILE = "application.properties";
    /**
     * Static, but assigned in the constructor before load runs; an IOException while loading is
     * only logged, leaving whatever entries were read, so lookups of missing keys return null.
     */
    private static Properties props;
    
    protected AgentProperties() {
    	
    	try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
			props = new Properties();
    		props.load(in);
		} catch (IOException e) {
			LOG.error("Could not load " + PROPERTIES_FILE, e);
		}
    	
    }
    
    public static synchronized AgentProperties getInstance() {
        if (instance == null) {
            instance = new AgentProperties();
        }
        return instance;
    }

    public String getProperty(String key) {
    	return props.getProperty(key);
    }
}
