package pl.pelritec.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

/**
 * Klasa reprezentująca rozszerzenie 1.2.616.1.113527.2.4.101
 * (QualifiedCertificatePositionNumber) przechowujące numer pozycji.
 */
public class QualifiedPositionNumberExtension extends V3Extension {

    /* OID */
    public final static ObjectID oid = new ObjectID("1.2.616.1.113527.2.4.101", "QualifiedCertificatePositionNumber");

	/**
	 * Numer pozycji
	 */
	private String positionNumber;


    /**
	 * Konstruktor 
     */
    public QualifiedPositionNumberExtension() {
        // Every construction registers this class for its OID, so extensions with this OID decode
        // into this type.
        X509Extensions.register(oid, QualifiedPositionNumberExtension.class);
    }

	/**
	 * Konstruktor 
	 * 
	 * @param positionNumber numer pozycji
     */
    public QualifiedPositionNumberExtension(String positionNumber) {
        // this() must run first so registration happens. Null is rejected here and in
        // setPositionNumber; only the no-argument constructor leaves the field null.
        this();
		if (positionNumber == null) throw new IllegalArgumentException("positionNumber can't be null");
        this.positionNumber = positionNumber;
    }


    /**
	 * Metoda zwracająca Extension w postaci łancucha znakowego
	 * 
	 * @return String numer pozycji
     */
    public String toString() {
        return this.positionNumber;
    }


    /**
	 * Metoda zwracająca ASN.1 object reprezentujący numer pozycji.
	 * Obiekt należacy do extensiona.
	 * 
	 * @return objekt ASN.1
     */
    public ASN1Object toASN1Object() {
		// Encoded as a PrintableString; init reads it back through getValue.
		return (new PrintableString(positionNumber));
    }


	/** Initializes the extension from the given ASN.1 object.
	  * @param value the ASN.1 object that belongs to this extension.
	  */
	public void init(ASN1Object value) {
		// The cast assumes the object's value is a String, as a PrintableString's is.
		this.positionNumber = (String)value.getValue();		
	}


	/** Returns the hash code of the extension, derived from its object ID.
	  * @return the hash code of this extension.
	  */
	public int hashCode() {
		// Depends only on the OID, so every instance hashes alike whatever its number.
		return oid.hashCode();
	}


	/** Returns the object ID related to this extension.
	  * @return the object ID related to this extension.
	  */
	public ObjectID getObjectID() {
		return oid;
	}


	/**
	 * Pobiera numer pozycji
	 * 
	 * @return numer pozycji
	 */
	public String getPositionNumber() {
		return positionNumber;
	}


	/**
	 * Ustawia numer pozycji
	 * 
	 * @param positionNumber numer pozycji
	 */
	public void setPositionNumber(String positionNumber) {
		if (positionNumber == null) throw new IllegalArgumentException("positionNumber can't be null");
		this.positionNumber = positionNumber;
	}


}
