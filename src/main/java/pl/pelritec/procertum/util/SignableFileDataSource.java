package pl.pelritec.procertum.util;

import java.io.File;

import javax.activation.FileDataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Klasa implementująca interfejs DataSource dla danych do podpisu
 * przechowywanych w pliku.
 * 
 */
public class SignableFileDataSource extends FileDataSource implements SignableDataSource {

	/** Identyfikator referencji */
	private String referenceID;
	/** URI referencji */
	private String referenceURI;
	/** Typ podpisu */
	private SignatureType signatureType;
	/** Atrybut ustalający element do podpisu */
	private String elementsToSign;
	
	/** Atrybut ustalający czy przetwarzane dokumenty są binarne */
	private boolean binary = true;

	/**
	 * Delegates with no signature type.
	 */
	public SignableFileDataSource(String referenceID, String filename, String referenceURI) {
		this(referenceID, filename, referenceURI, null);
	}

	/**
	 * At least one of referenceID and referenceURI must be non-null. The one left out stays null.
	 */
	public SignableFileDataSource(String referenceID, String filename, String referenceURI, SignatureType signatureType) {
		super(filename);
		if (null == referenceID && null == referenceURI)
			throw new IllegalArgumentException("Parameters referenceID and referenceURI can not be null both");
		if (null == filename)
			throw new IllegalArgumentException("Parameter fileName is null");
		this.referenceID = referenceID;
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}

	/**
	 * The cast selects the SignatureType overload. Otherwise a bare null would match the
	 * referenceURI String overload as well.
	 */
	public SignableFileDataSource(String referenceID, String filename) {
		this(referenceID, filename, (SignatureType)null);
	}

	/**
	 * Only referenceID is set here, so getReferenceURI returns null.
	 */
	public SignableFileDataSource(String referenceID, String filename, SignatureType signatureType) {
		super(filename);
		if (null == referenceID)
			throw new IllegalArgumentException("Parameter referenceID is null");
		if (null == filename)
			throw new IllegalArgumentException("Parameter fileName is null");
		this.referenceID = referenceID;
		this.signatureType = signatureType;
	}


	/**
	 * The cast picks the SignatureType overload over any other three-argument constructor.
	 */
	public SignableFileDataSource(File file, String referenceURI) {
		this(file, referenceURI, (SignatureType)null);
	}

	/**
	 * Only referenceURI is set here, so getReferenceID returns null.
	 */
	public SignableFileDataSource(File file, String referenceURI, SignatureType signatureType) {
		super(file);
		if (null == file) {
			throw new IllegalArgumentException("Parameter file is null");
		}
		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}

	public SignableFileDataSource(String referenceID, File file) {
		this(referenceID, file, (SignatureType)null);
	}

	/**
	 * Only referenceID is set here, so getReferenceURI returns null.
	 */
	public SignableFileDataSource(String referenceID, File file, SignatureType signatureType) {
		super(file);
		if (null == referenceID)
			throw new IllegalArgumentException("Parameter referenceID is null");
		if (null == file)
			throw new IllegalArgumentException("Parameter file is null");
		this.referenceID = referenceID;
		this.signatureType = signatureType;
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

	/**
	 * Always FileDataSource, whichever constructor was used.
	 */
	@Override
	public DataSourceType getType() {
		return DataSourceType.FileDataSource;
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
