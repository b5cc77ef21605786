/*
 * Loads localized message resource bundles, by default the "Bundle" base name under the messages
 * directory; the class is static-only, since its private constructor blocks instantiation.
 */
package pl.pelritec.socrates.cryptoagent.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Publiczna klasa do uzyskiwania pliku z kompletem komunikatów.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class MessageBundles {
	
	private static final String BUNDLE_DIRECTORY = "pl/pelritec/socrates/cryptoagent/messages/";
	private static final String BUNDLE_BASE_NAME = "Bundle";
	
	public static final String BUNDLE_FILE_PATH = BUNDLE_DIRECTORY + BUNDLE_BASE_NAME;
	
	public static ResourceBundle getBundle(Locale question) {
		return getBundle(BUNDLE_FILE_PATH, question);
	}
	
	public static ResourceBundle getBundle(String resourcePath, Locale question) {
		// The lookup falls back through the locale's candidates and throws
		// MissingResourceException when no bundle exists for the path.
		return ResourceBundle.getBundle(resourcePath, question);
	}
	
	private MessageBundles() {
	}
}
