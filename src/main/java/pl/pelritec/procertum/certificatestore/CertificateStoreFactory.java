/*
 * Lazily creates one shared CertificateStoreManager and calls reset on it before the first caller
 * receives it, so every caller shares the same store instance.
 */
package pl.pelritec.procertum.certificatestore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.CodedException;

/**
 * <p>
 * <b>Specyfikacja klasy:</b><br/>
 * Fabryka magazynów certyfikatów
 * </p>
 * 
 */
public class CertificateStoreFactory {

	private static final Logger log = LoggerFactory.getLogger(CertificateStoreFactory.class);

	private static CertificateStore instance = null;

	/**
	 * Synchronized so that concurrent first calls create and reset only one instance. If reset
	 * throws, the error is logged and the half-initialised instance is still kept and returned,
	 * and later calls do not retry reset.
	 */
	public static synchronized CertificateStore getInstance() {
		if (null == instance) {
			instance = new CertificateStoreManager();
			try {
				instance.reset();
			} catch (CodedException e) {
				log.error("Nie udało się wczytać standardowych magazynów certyfikatów", e);
			}
		}
		return instance;
	}
}
