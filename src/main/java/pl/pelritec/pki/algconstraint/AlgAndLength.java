package pl.pelritec.pki.algconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.asn1.Asn1Structure;
import pl.pelritec.pki.signpolext.SignPolExtensions;

/**
 * OID algId, INTEGER minKeyLength OPTIONAL,
 * SignPolExtensions other OPTIONAL
 * 
 * === ASN === 
 * AlgAndLength ::= SEQUENCE { algID OBJECT IDENTIFIER,
 * minKeyLength INTEGER OPTIONAL,
 * ...,
 * other SignPolExtensions OPTIONAL }
 * 
 */
public class AlgAndLength extends Asn1Structure {
	/** OID algId, REQUIRED. */
	private ObjectID algId;
	/** minKeyLength, OPTIONAL. */
	private BigInteger minKeyLength = null;
	/** other SignPolExtensions, OPTIONAL. */
	private SignPolExtensions signPolExtensions = null;

	/**
	 * Constructor.
	 */
	public AlgAndLength(ObjectID algId) {
		// algId is the one required field. toASN1Object always writes it first and toString reads
		// it without a null check.
		this.algId = algId;
	}

	/**
	 * Constructor.
	 */
	public AlgAndLength(ASN1Object object) {
		decode(object);
	}

	/**
	 * Return algID.
	 * 
	 * @return algID.
	 */
	public ObjectID getAlgID() {
		return algId;
	}

	/**
	 * Return minKeyLength, may be null.
	 * 
	 * @return minKeyLength, may be null.
	 */
	public BigInteger getMinKeyLength() {
		return minKeyLength;
	}

	/**
	 * Return signPolExtensions, may be null.
	 * 
	 * @return signPolExtensions, may be null.
	 */
	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}

	/**
	 * Set minKeyLength.
	 */
	public void setMinKeyLength(BigInteger minKeyLength) {
		this.minKeyLength = minKeyLength;
	}

	/**
	 * Set SignPolExtensions.
	 */
	public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
		this.signPolExtensions = signPolExtensions;
	}

	/**
	 * Add SignPolExtensions.
	 */
	public void addSignPolExtensions(ObjectID algId, byte[] parameters) {
		// The extensions holder is created only on the first add. A structure with no extensions
		// keeps it null and leaves the field out of the encoding.
		if (this.signPolExtensions == null)
			signPolExtensions = new SignPolExtensions();

		this.signPolExtensions.addSignPolExtn(algId, parameters);
	}

	/**
	 * Decode method.
	 */
	@Override
	public void decode(ASN1Object object) {
		int size = object.countComponents();

		algId = (ObjectID) object.getComponentAt(0);
		// Component 1 is identified by type, because minKeyLength is optional. An INTEGER becomes
		// minKeyLength; anything else is taken as the extensions.
		if (size > 1) {
			ASN1Object extensions = object.getComponentAt(1);
			if (extensions instanceof INTEGER) {
				minKeyLength = (BigInteger) ((INTEGER) extensions).getValue();
			} else {
				signPolExtensions = new SignPolExtensions(extensions);
			}
		}
		// A third component is always read as the extensions and replaces any set from component
		// 1.
		if (size > 2) {
			signPolExtensions = new SignPolExtensions(object
					.getComponentAt(2));
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();

		sequence.addComponent(algId);
		// Fields are written in schema order and omitted when null, so decode can recover them
		// from the count and types alone.
		if (minKeyLength != null) {
			sequence.addComponent(new INTEGER(minKeyLength));
		}
		if (signPolExtensions != null) {
			sequence.addComponent(signPolExtensions.toASN1Object());
		}
		return sequence;
	}

	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nalgID: ");
		text.append(algId.toString());
		text.append("\tminKeyLength: ");
		if (minKeyLength != null)
			text.append(minKeyLength.toString());
		else 
			text.append("null");
		text.append("\tother: ");
		if (signPolExtensions != null)
			text.append(signPolExtensions.toString());
		else
			text.append("null");
		
		return text.toString();
	}
}
