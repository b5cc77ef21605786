/*
 * Wraps an OutputStream as a SignableDataSource, identified either by a reference URI or by a
 * reference ID depending on the constructor chosen. Only the write side is exposed:
 * getInputStream, getName and getContentType return null, so consumers must go through
 * getOutputStream. The elementsToSign and binary values are mutable holders that can be set after
 * construction.
 */
package pl.pelritec.procertum.util;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * 
 * Klasa implementująca interfejs DataSource
 * 
 */
public class OutputStreamDataSource implements SignableDataSource {

	/**
	 * Each constructor path fills only one of referenceURI and referenceID; the other remains
	 * null.
	 */
	private String referenceURI = null;
	private String referenceID = null;
	private OutputStream stream;
	/**
	 * Package access lets classes in this package replace it after construction; it is null when
	 * no signature type is passed.
	 */
	SignatureType signatureType;
	private String elementsToSign;
	/**
	 * True unless setBinary changes it.
	 */
	private boolean binary = true;

	public OutputStreamDataSource(OutputStream stream, String referenceURI) {
		this(stream, referenceURI, null);
	}

	/**
	 * Rejects a null stream or URI before assigning anything; a null signatureType is allowed. The
	 * stream is kept as given and is not written or closed here.
	 */
	public OutputStreamDataSource(OutputStream stream, String referenceURI,
			SignatureType signatureType) {
		if (null == stream) {
			throw new IllegalArgumentException("Parameter stream is null");
		}
		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;
		this.stream = stream;
		this.signatureType = signatureType;
	}

	/**
	 * Uses the referenceID constructor with an empty ID, leaving referenceURI null.
	 */
	public OutputStreamDataSource(OutputStream stream) {
		this("", stream);
	}

	public OutputStreamDataSource(String referenceID, OutputStream stream) {
		this(referenceID, stream, null);
	}

	public OutputStreamDataSource(String referenceID, OutputStream stream,
			SignatureType signatureType) {
		if (null == referenceID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}
		if (null == stream) {
			throw new IllegalArgumentException("Parameter stream is null");
		}
		this.referenceID = referenceID;
		this.stream = stream;
		this.signatureType = signatureType;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		// The wrapped stream is reachable only through getOutputStream.
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return stream;
	}

	/**
	 * Zwraca referrenceID źródła danych do podpisania
	 */
	@Override
	public String getReferenceID() {
		return referenceID;
	}

	/**
	 * Zwraca URI źródła danych do podpisania
	 */
	@Override
	public String getReferenceURI() {
		return referenceURI;
	}

	/**
	 * Zwraca TYP podpisu
	 */
	@Override
	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Ustawia identyfikator obiektu do podpisu użyty w podpisie XMLowym lub
	 * NULL w przypadku obsługi innych podpisów
	 */
	@Override
	public void setElementsToSign(String elementsToSign) {
		this.elementsToSign = elementsToSign;
	}

	/**
	 * Zwraca identyfikator obiektu do podpisu użyty w podpisie XMLowym lub NULL
	 * w przypadku obsługi innych podpisów
	 */
	@Override
	public String getElementsToSign() {
		return this.elementsToSign;
	}

	@Override
	public DataSourceType getType() {
		return DataSourceType.InputStreamDataSource;
	}

	@Override
	public void setBinary(boolean binary) {
		this.binary = binary;		
	}

	@Override
	public boolean isBinary() {
		return binary;
	}

}
