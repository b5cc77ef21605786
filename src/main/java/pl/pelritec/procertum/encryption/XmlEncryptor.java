/*
 * Contract for encrypting and decrypting binary data and XML documents for a list of recipients,
 * and for inspecting encrypted XML. Results go to caller-supplied output streams, except for
 * getDecryptedData and the two listing methods, which return them.
 */
package pl.pelritec.procertum.encryption;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.Key;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.CodedException;

public interface XmlEncryptor {

	/**
	 * Recipients are typed as Object, so the compiler checks nothing about what kind of recipient
	 * is passed.
	 */
	void encryptBinary(InputStream plainData, List<? extends Object> recipients, OutputStream encryptedOutputStream) throws CodedException;
	
	/**
	 * Adds a second output stream; this overload and those taking a URI also declare
	 * MalformedURLException.
	 */
	void encryptBinary(InputStream plainData, List<? extends Object> recipients, OutputStream encryptionOutputStream, OutputStream signedOutputStream) throws MalformedURLException, CodedException;
	
	void encryptBinary(InputStream plainData, List<? extends Object> recipients, URI originalFilenameHeader, OutputStream encryptionOutputStream) throws MalformedURLException, CodedException;
	
	void encryptBinary(InputStream plainData, List<? extends Object> recipients, URI originalFilenameHeader, OutputStream encryptionOutputStream, OutputStream signedOutputStream) throws MalformedURLException, CodedException;
	
	void encryptXML(InputStream plainData, List<? extends Object> recipients, OutputStream encryptedOutputStream) throws CodedException ;
	
	void encryptXML(InputStream plainData, String keyId, List<? extends Object> recipients, OutputStream encryptedOutputStream) throws CodedException;
	
	void decryptXML(InputStream data, Key decryptingKey, OutputStream decryptedOutputStream) throws CodedException;
	
	void decryptXML(InputStream data, String keyId, Key decryptingKey, OutputStream decryptedOutputStream) throws CodedException;

	void decryptBinary(InputStream data, Key decryptingKey, OutputStream decryptedOutputStream) throws CodedException;
	
	void decryptBinary(InputStream data, String keyId, Key decryptingKey, OutputStream decryptedOutputStream) throws CodedException;
	
	/**
	 * Takes the decrypting keys as a separate stream besides the data and the key.
	 */
	void decryptBinary(InputStream data, InputStream decryptingKeys, Key decryptingKey, OutputStream decryptedOutputStream) throws CodedException;
	
	/**
	 * Returns the results as a list of streams; the keyId overload below returns a single stream.
	 */
	List<InputStream> getDecryptedData(InputStream data, Key decryptingKey) throws CodedException;
	
	InputStream getDecryptedData(InputStream data, String keyId, Key decryptingKey) throws CodedException;
	
	/*
	 * Return all Ids
	 * */
	List<String> getEncryptedDataElementIds(InputStream data) throws CodedException;

	/*
	 * return encrypted elements found in "data"
	 */
	List<EncryptedDataInfo> getEncryptedDataElements(InputStream data) throws CloneNotSupportedException, CodedException;

}
