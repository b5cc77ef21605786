package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * This class represents the CommitmentTypeIndication attribute.
 * Only the commitment type identifier is encoded.
 * 
 * <pre>
 * CommitmentTypeIndication::= SEQUENCE {
 * 	commitmentTypeId CommitmentTypeIdentifier,
 * 	commitmentTypeQualifier SEQUENCE SIZE (1..MAX) OF CommitmentTypeQualifier OPTIONAL
 * }
 * </pre>
 * 
 */
@SuppressWarnings("serial")
public class CommitmentType implements ASN1Type {

	/** CommitmentType object identifier */
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.16", "commitmentType");

	/**  Type of commitment: proofOfOrigin */
	public static ObjectID proofOfOrigin = new ObjectID("1.2.840.113549.1.9.16.6.1", "proofOfOrigin");

	/** Type of commitment: proofOfReceipt */
	public static ObjectID proofOfReceipt = new ObjectID("1.2.840.113549.1.9.16.6.2", "proofOfReceipt");

	/** Type of commitment: proofOfDelivery*/
	public static ObjectID proofOfDelivery = new ObjectID("1.2.840.113549.1.9.16.6.3", "proofOfDelivery");

	/** Type of commitment: proofOfSender */
	public static ObjectID proofOfSender = new ObjectID("1.2.840.113549.1.9.16.6.4", "proofOfSender");

	/** Type of commitment: proofOfApproval */
	public static ObjectID proofOfApproval = new ObjectID("1.2.840.113549.1.9.16.6.5", "proofOfApproval");

	/** Type of commitment: proofOfCreation */
	public static ObjectID proofOfCreation = new ObjectID("1.2.840.113549.1.9.16.6.6", "proofOfCreation");


	/**
	 * Only commitmentTypeId is kept. commitmentTypeQualifier is neither read nor written.
	 */
	private ObjectID commitmentType;

	/**
	 * Constructs a CommitmentType object by the given objectID.
	 * @param type one of the valid types: proofOfOrigin, proofOfReceipt,
	 * proofOfDelivery, proofOfSender, proofOfApproval or proofOfCreation
	 */
	public CommitmentType(ObjectID type) {
		// The value is stored as given and is not checked against the six constants above.
		commitmentType = type;
	}

	/**
	 * Reads the commitment type identifier from the given ASN.1 object
	 * and sets it as member field of this class. A previously set
	 * identifier is overwritten.
	 * 
	 * @param asn1Object
	 *            The CommitmentType as ASN.1 object.
	 */
	public void decode(ASN1Object asn1Object) {
		// Only the first component is read, so qualifiers in a decoded value are dropped. A
		// non-SEQUENCE input, or a first component that is not an ObjectID, throws
		// ClassCastException.
		commitmentType = (ObjectID) ((SEQUENCE) asn1Object).getComponentAt(0);
	}

    /**
     * Decode the given ASN.1 structure into a CommitmentType.
     * @param o ASN.1 structure to decode
     */
	public CommitmentType(ASN1Object o) {
		this.decode(o);
	}

    /**
     * Returns the objectID representing the commitment type
     * @return objectID representing the commitment type
     */
	public ObjectID getCommitmentTypeIdentifier() {
		return commitmentType;
	}

	/**
	 * Builds the ASN.1 representation of the objectID.
	 * @return the ASN.1 representation of the CommitmentType object.
	 */
	public ASN1Object toASN1Object() {
		 // A new one-element SEQUENCE is built on each call, which is the form decode reads back.
		 SEQUENCE commitment = new SEQUENCE();
		 commitment.addComponent(commitmentType);
		 return commitment;

	}
}
