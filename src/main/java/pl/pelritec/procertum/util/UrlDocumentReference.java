/*
 * Describes a document to be signed that is read from a URL: it wraps URLDataSource and adds the
 * reference data a signer reads through SignableDataSource. One constructor pair sets a reference
 * URI and the other a reference ID, leaving the other field null, and the signature type may be
 * null. The elements to sign and the binary flag are set through setters after construction.
 */
package pl.pelritec.procertum.util;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import javax.activation.URLDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class UrlDocumentReference extends URLDataSource implements SignableDataSource {

	/**
	 * binarySearch needs this array sorted, which it is alphabetically. Matching is
	 * case-sensitive, so "HTTP" is not supported.
	 */
	private final static String[] supportedSchemes = {"ftp", "http", "https"};
	
	private String referenceID;
	private String referenceURI;
	private SignatureType signatureType;
	private String elementsToSign;
	private boolean binary;
	
	public static boolean supportsProtocol(String schemeName) {
		return Arrays.binarySearch(supportedSchemes, schemeName) >= 0;
	}
	
	public static boolean supportsProtocol(URI uriObj) {
		// A relative URI has no scheme and is rejected.
		if (null == uriObj.getScheme()) {
			return false;
		}
		return Arrays.binarySearch(supportedSchemes, uriObj.getScheme()) >= 0;
	}
	
	public UrlDocumentReference(URL url, String referenceURI) {
		this(url, referenceURI, null);
	}

	/**
	 * referenceID stays null on this path.
	 */
	public UrlDocumentReference(URL url, String referenceURI, SignatureType signatureType) {
		super(url);
		if (null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}
	
	public UrlDocumentReference(String referenceID, URL url) {
		this(referenceID, url, null);
	}
	
	/**
	 * referenceURI stays null on this path.
	 */
	public UrlDocumentReference(String referenceID, URL url, SignatureType signatureType) {
		super(url);
		if (null == referenceID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}
		if (null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		this.referenceID = referenceID;
		this.signatureType = signatureType;
	}
	
	@Override
	public DataSourceType getType() {
		return DataSourceType.URLDataSource;
	}
	
	@Override
	public String getReferenceURI() {
		return this.referenceURI;
	}
	
	@Override
	public String getReferenceID() {
		return this.referenceID;
	}
	
	@Override
	public SignatureType getSignatureType() {
		return signatureType;
	}

	
	@Override
	public void setElementsToSign(String elementsToSign) {
		this.elementsToSign = elementsToSign;
	}
	
	@Override
	public String getElementsToSign() {
		return this.elementsToSign;
	}

	@Override
	public void setBinary(boolean isBinary) {
		this.binary = isBinary;		
	}
	
	@Override
	public boolean isBinary() {
		return binary;
	}

	
}
