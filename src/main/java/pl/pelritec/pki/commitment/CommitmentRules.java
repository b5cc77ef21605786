/*
 * Holds an ordered list of CommitmentRule objects and converts it to and from an ASN.1 SEQUENCE in
 * which each component is one encoded rule.
 */
package pl.pelritec.pki.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import pl.pelritec.pki.asn1.Asn1Structure;

import java.util.Vector;

public class CommitmentRules extends Asn1Structure {

	private Vector<CommitmentRule> commitmentRules = null;

	public CommitmentRules() {
		commitmentRules = new Vector<CommitmentRule>();
	}
	
	public CommitmentRules(ASN1Object asn1object) {
		// The vector is created before decode is called because decode appends to it rather than
		// replacing it.
		commitmentRules = new Vector<CommitmentRule>();
		decode(asn1object);
	}
	
	public void addCommitmentRule(CommitmentRule rule) {
		this.commitmentRules.add(rule);
	}
	
	/**
	 * Returns the internal vector itself, so changes made through it alter what toASN1Object
	 * encodes.
	 */
	public Vector<CommitmentRule> getCommitmentRules() {
		return this.commitmentRules;
	}
	
	@Override
	public void decode(ASN1Object asn1object) {
		// Calling decode again appends the newly read rules after the existing ones.
		int count = asn1object.countComponents();
		for(int i=0; i<count; i++) {
			commitmentRules.add(new CommitmentRule(asn1object.getComponentAt(i)));
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		for( CommitmentRule entry : commitmentRules ) {
			sequence.addComponent(entry.toASN1Object());
		}
		return sequence;
	}

	@Override
	public String toString() {
		StringBuffer description = new StringBuffer();
		description.append("\nCommitmentRules: ");
		for( CommitmentRule entry : commitmentRules ) {
			description.append(entry.toString());
		}
		return description.toString();
	}
}
