/*
 * Keeps an ordered list of AttributeTypeAndValue pairs for a SEQUENCE OF. decode builds one pair
 * per component, and toASN1Object encodes them back in list order. Pairs can be added either
 * ready-made or from a type and a value.
 */
package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.asn1.Asn1Structure;

/** 
 * === ASN ===
 * AttributeValueConstraints ::= SEQUENCE OF AttributeTypeAndValue
 */
public class AttributeTypeAndValues extends Asn1Structure {
	
	/**
	 * Sequence of AttributeTypeAndValue
	 */
	private Vector<AttributeTypeAndValue> attributeTypeAndValues = new Vector<AttributeTypeAndValue>();


	/**
	 * Constructor.
	 */
	public AttributeTypeAndValues() {
	}

	/**
	 * Constructor.
	 */
	public AttributeTypeAndValues(ASN1Object object) {
		decode(object);
	}	
	
	/**
	 * Wraps the type and value in a new pair and appends it. Duplicates are kept.
	 */
	public void addAttributeTypeAndValue(ObjectID type, ASN1Object object){
		this.attributeTypeAndValues.add(new AttributeTypeAndValue(type,object));
	}
	
	public void addAttributeTypeAndValue(AttributeTypeAndValue attrValueConst){
		this.attributeTypeAndValues.add(attrValueConst);
	}
	
	/**
	 * Returns the live Vector, so callers that change it also change what gets encoded.
	 */
	public Vector<AttributeTypeAndValue> getAttributeValueConstraints() {
		return attributeTypeAndValues;
	}
	
	@Override
	public void decode(ASN1Object object) {
		// Appends to the existing list without clearing it. An empty SEQUENCE adds nothing.
		int size = object.countComponents();
		for (int idx = 0; idx < size; idx++) {
			this.attributeTypeAndValues.add(new AttributeTypeAndValue(object.getComponentAt(idx)));
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		
		for (AttributeTypeAndValue attrValueCont : this.attributeTypeAndValues ){
			sequence.addComponent(attrValueCont.toASN1Object());
		}
		
		return sequence;
		
	}
	
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nAttributeValueConstraints: ");
		
		for (AttributeTypeAndValue attrValueCont : this.attributeTypeAndValues ){	
			text.append(attrValueCont.toString());
		}
				
		return text.toString();
	}

	
}
