/*
 * Holds the bytes to be signed in memory as a ByteArrayDataSource with no content type. Alongside
 * them it keeps the reference data a signer reads through SignableDataSource. Each constructor
 * sets either a reference URI or a reference ID and leaves the other null. It may also record a
 * SignatureType, which otherwise stays null. The elementsToSign string and the binary flag are set
 * only through their setters; they start as null and true.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.util.ByteArrayDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class SignatureReferenceDataSource extends ByteArrayDataSource implements SignableDataSource {

	/**
	 * Set only by the URI constructors; stays null for every ID-based constructor.
	 */
	private String referenceURI = null;
    
	/**
	 * Set only by the ID-based constructors, including the empty-string default used by the
	 * single-argument ones.
	 */
	private String referenceID = null;

	private SignatureType signatureType;

	/**
	 * Stored exactly as given; no parsing or validation happens here.
	 */
	private String elementsToSign;

    /**
     * Defaults to true until setBinary changes it.
     */
    private boolean binary = true;

    /**
     * Konstruktor.
     * 
     * @param is
     * @param URI
     * @throws IOException
     */
    public SignatureReferenceDataSource(InputStream is, String URI) throws IOException {
        this(is, URI, null);
    }          
    
    /**
     * Konstruktor z określeniem typu podpisu.
     * 
     * @param is
     * @param URI
     * @throws IOException
     */
    public SignatureReferenceDataSource(InputStream is, String URI, SignatureType type) throws IOException {
        // The superclass reads the stream before these checks run, so the argument checks come
        // after the data has been taken in.
        super(is, null);
        if (null == is) throw new IllegalArgumentException("Parameter stream is null");
        if (null == URI) throw new IllegalArgumentException("Parameter referenceURI is null");
        referenceURI = URI;        
        signatureType = type;
    }

    /**
     * Konstruktor.
     * 
     * @param buf
     * @param URI
     */
    public SignatureReferenceDataSource(byte[] buf, String URI) {
        this(buf, URI, null);
    }       
    
    /**
     * Konstruktor z określeniem typu podpisu.
     * 
     * @param buf
     * @param URI
     */
    public SignatureReferenceDataSource(byte[] buf, String URI, SignatureType type) {
        // Same rules as the stream variant, but the data comes from an existing array instead of
        // being read from a stream.
        super(buf,null);
        if (null == buf) throw new IllegalArgumentException("Parameter buffer is null");
        if (null == URI) throw new IllegalArgumentException("Parameter referenceURI is null");
        referenceURI = URI; 
        signatureType = type;
    }
    
    /**
     * Konstruktor.
     * 
     * @param id
     * @param is
     * @throws IOException
     */
    public SignatureReferenceDataSource(String id, InputStream is) throws IOException {
        this(id, is, null);
    }          
    
    /**
     * Konstruktor z określeniem typu podpisu.
     * 
     * @param id
     * @param is
     * @throws IOException
     */
    public SignatureReferenceDataSource(String id, InputStream is, SignatureType type) throws IOException {
        // The ID-based form checks the id before the stream, so a missing id is reported first.
        super(is, null);
        if (null == id) throw new IllegalArgumentException("Parameter referenceID is null");
        if (null == is) throw new IllegalArgumentException("Parameter stream is null");
        referenceID = id;
        signatureType = type;
    }

    /**
     * Konstruktor.
     * 
     * @param id
     * @param buf
     */
    public SignatureReferenceDataSource(String id, byte[] buf) {
        this(id, buf, null);
    }       
    
    /**
     * Konstruktor z określeniem typu podpisu.
     * 
     * @param id
     * @param buf
     */
    public SignatureReferenceDataSource(String id, byte[] buf, SignatureType type) {
        super(buf,null);
        if (null == id) throw new IllegalArgumentException("Parameter referenceID is null");
        if (null == buf) throw new IllegalArgumentException("Parameter buffer is null");
        referenceID = id; 
        signatureType = type;
    }
    
    /**
     * Konstruktor.
     * 
     * @param is
     * @throws IOException
     */
    public SignatureReferenceDataSource(InputStream is) throws IOException {
        // Uses "" as the reference ID, so referenceID is non-null while referenceURI stays null.
        this("", is);
    }       
    
    /**
     * Konstruktor.
     * 
     * @param buf
     */
    public SignatureReferenceDataSource(byte[] buf) {
        this("", buf);
    } 
    
	@Override
	public DataSourceType getType() {
		// Reports the byte-array type for every constructor, because the data is always held in
		// memory.
		return DataSourceType.ByteArrayDataSource; 
	}

	@Override
	public String getReferenceID() {
		return referenceID;
	}

	@Override
	public String getReferenceURI() {
		return referenceURI;
	}
	
	@Override
	public SignatureType getSignatureType() {
		// Null unless one of the constructors that take a type was given a non-null value.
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
    public void setBinary(boolean flag) {
        // The flag is only stored here; this class itself never reads it.
        this.binary = flag;
    }
    
    @Override
    public boolean isBinary() {
        return this.binary;
    }
    
}
