/*
 * Wraps an already open InputStream as a SignableDataSource for signing, identified either by a
 * reference URI or by a reference ID depending on which constructor is used. Only the read side is
 * exposed: getOutputStream, getName and getContentType return null. The elementsToSign and binary
 * values are plain holders that can be set after construction and read back through the interface.
 */
package pl.pelritec.procertum.util;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Klasa implementująca interfejs DataSource
 * 
 */
public class InputStreamDataSource implements SignableDataSource {

	/**
	 * Each constructor path sets exactly one of referenceURI and referenceID; the other stays
	 * null, so callers must check which one is present.
	 */
	private String referenceURI = null;
	private String referenceID = null;
	private InputStream stream;
	/**
	 * Has package access, so classes in this package can change it after construction; it is null
	 * when a constructor without a signature type is used.
	 */
	SignatureType signatureType;
	private String elementsToSign;
	/**
	 * Stays true until setBinary is called.
	 */
	private boolean binary = true;

	public InputStreamDataSource(InputStream stream, String referenceURI) {
		this(stream, referenceURI, null);
	}

	/**
	 * A null stream or URI is rejected before any field is set, while a null signatureType is
	 * accepted. The stream is stored as given and not read here, so it must still be readable when
	 * getInputStream is used.
	 */
	public InputStreamDataSource(InputStream stream, String referenceURI,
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
	 * Delegates to the referenceID constructor with an empty ID, so referenceURI stays null.
	 */
	public InputStreamDataSource(InputStream stream) {
		this("", stream);
	}

	public InputStreamDataSource(String referenceID, InputStream stream) {
		this(referenceID, stream, null);
	}

	public InputStreamDataSource(String referenceID, InputStream stream,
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
		// Returns the same stream instance on every call, so a second reader only sees what the
		// first left unread.
		return stream;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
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
