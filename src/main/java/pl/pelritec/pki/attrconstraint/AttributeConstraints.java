/*
 * Holds two optional parts: a list of attribute type OIDs under tag [0] and a list of type/value
 * pairs under tag [1]. toASN1Object writes whichever parts are set, in that order, explicitly
 * tagged. decode picks the first component by its tag. When there are exactly two components, it
 * treats the second as the value list without looking at its tag, which matches the order
 * toASN1Object produces.
 */
package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

public class AttributeConstraints extends Asn1Structure {
	private AttributeTypes attributeTypeConstraints = null;
	private AttributeTypeAndValues attributeValueConstraints = null;
	
	/**
	 * Constructor.
	 */
	public AttributeConstraints() {
	}
	
	/**
	 * Constructor.
	 */
	public AttributeConstraints(ASN1Object object) {
		decode(object);
	}
	

	
	/**
	 * Return attributeTypeConstraints, may be null. 
	 */
	public AttributeTypes getAttributeTypeConstraints() {
		return attributeTypeConstraints;
	}
	
	/**
	 * Return attributeValueConstraints, may be null. 
	 * Every item is an AttributeTypeAndValue.
	 */
	public AttributeTypeAndValues getAttributeValueConstraints() {
		return attributeValueConstraints;
	}
	
	/**
	 * Setter.
	 */
	public void setAttributeTypeConstraints(AttributeTypes constraints){
		this.attributeTypeConstraints = constraints;
	}
	
	
	/**
	 * Setter.
	 */
	public void setAttributeValueConstraints(AttributeTypeAndValues constraints) {
		this.attributeValueConstraints = constraints;
	}

	
	@Override
	public void decode(ASN1Object object) {
		int size = object.countComponents();
		
		// An empty SEQUENCE leaves both fields null, and it encodes back to an empty SEQUENCE.
		if (size>0){
			// The first component must be a CON_SPEC, or the cast throws. A tag other than 0 or 1
			// leaves both fields untouched.
			CON_SPEC constSpec = (CON_SPEC) object.getComponentAt(0);
			
			if (constSpec.getAsnType().getTag() == 0){
				attributeTypeConstraints = new AttributeTypes((ASN1Object) constSpec.getValue());
			}else if (constSpec.getAsnType().getTag() == 1){
				attributeValueConstraints = new AttributeTypeAndValues((ASN1Object) constSpec.getValue());
			}
			
			// Example: the input [0] types then [1] values sets both fields. With three or more
			// components, only the first is read.
			if (size == 2){
				constSpec = (CON_SPEC) object.getComponentAt(1);
				
				attributeValueConstraints = new AttributeTypeAndValues((ASN1Object) constSpec.getValue());
			}
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		
		if (attributeTypeConstraints != null){
			sequence.addComponent(new CON_SPEC(0, attributeTypeConstraints.toASN1Object(), false));
		}
		
		if (attributeValueConstraints != null){
			sequence.addComponent(new CON_SPEC(1, attributeValueConstraints.toASN1Object(), false));
		}
		
		return sequence;	
	}

	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\nAttributeTypeConstraints: ");
		if (attributeTypeConstraints != null)
			text.append(attributeTypeConstraints.toString());
		else
			text.append("null");
		text.append("\tattributeValueConstraints: ");
		if (attributeValueConstraints != null)
			text.append(attributeValueConstraints.toString());
		else
			text.append("null");
		return text.toString();
	}
}
