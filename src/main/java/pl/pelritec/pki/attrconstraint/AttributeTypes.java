/*
 * Keeps an ordered list of attribute type OIDs for a SEQUENCE OF. decode appends each component,
 * and toASN1Object writes the same ObjectID objects back in list order.
 */
package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.asn1.Asn1Structure;

public class AttributeTypes extends Asn1Structure {

	/**
	 * Sequence of attribute type OIDs.
	 */
	private Vector<ObjectID> attributeTypes = new Vector<ObjectID>();
	
	
	/**
	 * Constructor.
	 */
	public AttributeTypes() {
	}

	/**
	 * Constructor.
	 */
	public AttributeTypes(ASN1Object object) {
		decode(object);
	}
	
	public void addAttributeType(ObjectID attributeType){
		attributeTypes.add(attributeType);
	}
		
	/**
	 * Returns the live Vector, not a copy.
	 */
	public Vector<ObjectID> getAttributeTypes() {
		return attributeTypes;
	}
	
	@Override
	public void decode(ASN1Object object) {
		int size = object.countComponents();
		for (int idx = 0; idx < size; idx++) {
			// Every component must be an ObjectID, or the cast throws ClassCastException. Decoding
			// appends to any entries already present.
			attributeTypes.add((ObjectID)object.getComponentAt(idx));
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		
		for (ObjectID objID : attributeTypes){
			sequence.addComponent(objID);
		}
		
		return sequence;
	}

	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nAttributeTypeConstraints: ");

		Iterator<ObjectID> iterator = attributeTypes.iterator();
		while (iterator.hasNext()) {
			text.append("\tcertPolicyId: ");
			// Each OID is appended in its string form after the fixed label, with one label per
			// entry.
			text.append(iterator.next()).toString();
		}
		return text.toString();
	}
}
