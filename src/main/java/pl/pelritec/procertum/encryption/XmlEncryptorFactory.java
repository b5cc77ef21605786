/*
 * Returns a new DefaultEncryptionService on every call; nothing is cached.
 */
package pl.pelritec.procertum.encryption;

public class XmlEncryptorFactory {

	public static XmlEncryptor getInstance() {
		return new DefaultEncryptionService();
	}

}
