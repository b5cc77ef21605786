/*
 * Represents a sequence of selected commitment types. Each entry is either a CommitmentType or the
 * EMPTY choice, which is kept in the list as null. decode turns ASN.1 NULL components into null
 * entries and SEQUENCE components into CommitmentType objects. toASN1Object maps them back the
 * same way, so the order and position of entries are preserved.
 */
package pl.pelritec.pki.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.util.Vector;

public class SelectedCommitmentTypes extends Asn1Structure {

	/**
	 * EMPTY is null, so callers detect the empty choice by finding a null entry in the returned
	 * vector.
	 */
	public static final CommitmentType EMPTY = null;
	private Vector<CommitmentType> selectedCommitmentTypes = null;
	
	public SelectedCommitmentTypes() {
		this.selectedCommitmentTypes = new Vector<CommitmentType>();
	}
	
	public SelectedCommitmentTypes(ASN1Object asn1object) {
		this.selectedCommitmentTypes = new Vector<CommitmentType>();
		decode(asn1object);
	}

	public void addEMPTY() {
		this.selectedCommitmentTypes.add(EMPTY);
	}
	
	public void addRecognizedComitmentType(CommitmentType type) {
		this.selectedCommitmentTypes.add(type);
	}

	public Vector<CommitmentType> getSelectedCommitmentTypes() {
		return selectedCommitmentTypes;
	}

	@Override
	public void decode(ASN1Object asn1object) {
		int count = asn1object.countComponents();
		if( count > 0 ) {
			for(int i=0; i<count; i++) {
				// Components that are neither NULL nor SEQUENCE are dropped. For example, SEQUENCE
				// { NULL, SEQUENCE { oid } } decodes to [null, CommitmentType].
				if( asn1object.getComponentAt(i) instanceof NULL ) {
					selectedCommitmentTypes.add(EMPTY);
				}
				else if( asn1object.getComponentAt(i) instanceof SEQUENCE ){
					selectedCommitmentTypes.add(new CommitmentType(asn1object.getComponentAt(i)));
				}
			}
		}
		
	}

	@Override
	public ASN1Object toASN1Object() {
	SEQUENCE sequence = new SEQUENCE();
	for( Object entry : selectedCommitmentTypes ) {
		// a null entry stands for the EMPTY choice and is encoded as ASN.1 NULL
		if( entry == null )
			sequence.addComponent(new NULL());
		else if( entry instanceof CommitmentType )
			sequence.addComponent(((CommitmentType)entry).toASN1Object());
	}
	return sequence;
	}


	@Override
	public String toString() {
		StringBuffer description = new StringBuffer();
		description.append("\nSelectedCommitmentTypes: ");
		for( Object entry : selectedCommitmentTypes ) {
			if( entry == null )
				description.append("\nnull");
			else if( entry instanceof CommitmentType )
				description.append("\n" + ((CommitmentType)entry).toString());
		}
		
		return description.toString();
	}
}
