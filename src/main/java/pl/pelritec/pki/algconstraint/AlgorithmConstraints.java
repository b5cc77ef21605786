/*
 * Keeps an ordered list of AlgAndLength entries for a SEQUENCE OF. decode appends one entry per
 * component, building each through the AlgAndLength decoding constructor. toASN1Object re-encodes
 * the entries in list order, so order survives a round trip.
 */
package pl.pelritec.pki.algconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * SEQUENCE OF AlgAndLength.
 * 
 * === ASN ===
 * AlgorithmConstraints ::= SEQUENCE OF AlgAndLength
 * 
 */
public class AlgorithmConstraints extends Asn1Structure {

	/**
	 * Sequence of AlgAndLength.
	 */
	private Vector<AlgAndLength> algorithmConstraints = new Vector<AlgAndLength>();

	/**
	 * Constructor.
	 */
	public AlgorithmConstraints() {
	}

	/**
	 * Constructor.
	 */
	public AlgorithmConstraints(ASN1Object object) {
		decode(object);
	}

	public void addAlgAndLength(AlgAndLength algAndLength) {
		algorithmConstraints.add(algAndLength);
	}

	/**
	 * Returns the live Vector rather than a copy, so changes made through it show up in the next
	 * toASN1Object call.
	 */
	public Vector<AlgAndLength> getAlgorithmConstraints() {
		return algorithmConstraints;
	}

	@Override
	public void decode(ASN1Object object) {
		// Appends without clearing, so a second decode on the same object adds to the existing
		// entries. An empty SEQUENCE leaves the list empty.
		int size = object.countComponents();
		for (int idx = 0; idx < size; idx++) {
			algorithmConstraints.add(new AlgAndLength(object.getComponentAt(idx)));
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();

		Iterator<AlgAndLength> iterator = algorithmConstraints.iterator();
		while (iterator.hasNext()) {
			sequence.addComponent(iterator.next().toASN1Object());
		}
		return sequence;
	}

	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nAlgorithm constraints: ");

		Iterator<AlgAndLength> iterator = algorithmConstraints.iterator();
		while (iterator.hasNext()) {
			text.append("\tAlgAndLength: ");
			text.append(iterator.next().toString());
		}
		return text.toString();
	}
}
