package pl.pelritec.procertum.xades;

import java.io.InputStream;
import java.net.URI;

/**
 * One piece of data to be covered by a multi-reference signature (UniXAdES.sign).
 */
public class Reference {

	private final boolean binary;
	private final SignatureType type;
	private final URI fileToSignURI;
	private final InputStream dataToSign;

	/**
	 * @param binary true when the data is signed as binary rather than as XML
	 * @param type where the data sits relative to the signature
	 * @param fileToSignURI location of the data, or its name when dataToSign is given
	 * @param dataToSign the data itself, or null to read it from fileToSignURI
	 */
	public Reference(boolean binary, SignatureType type, URI fileToSignURI, InputStream dataToSign) {
		this.binary = binary;
		this.type = type;
		this.fileToSignURI = fileToSignURI;
		this.dataToSign = dataToSign;
	}

	public boolean isBinary() { return binary; }

	public SignatureType getType() { return type; }

	public URI getFileToSignURI() { return fileToSignURI; }

	public InputStream getDataToSign() { return dataToSign; }

	/** A reference covers its whole document: no element filter. */
	public String getElementsToSign() { return null; }
}
