/*
 * Pairs an attribute type OID with an ASN.1 value of any type. decode takes component 0 as the OID
 * and component 1 as the value, by position. toASN1Object writes the same two objects back in that
 * order without re-encoding the value.
 */
package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * SEQUENCE ObjectIdentifier, ANY 
 * 
 * === ASN1 ===
 * AttributeTypeAndValue ::= SEQUENCE {
 * type OBJECT IDENTIFIER,
 * value ANY }	
 * 
 * 
 */
public class AttributeTypeAndValue extends Asn1Structure {

	/**
	 * type OBJECT IDENTIFIER, REQUIRED
	 */
	private ObjectID type;
	
	/**
	 * any REQUIRED
	 */
	private ASN1Object any;
	
	
	public AttributeTypeAndValue(ObjectID type, ASN1Object any){
		this.type = type;
		this.any = any;
	}
	
	public AttributeTypeAndValue(ASN1Object object){
		decode(object);
	}
	
	public ObjectID getType () {
		return type;
	}
	
	public ASN1Object getAny() {
		return any;
	}
	
	@Override
	public void decode(ASN1Object object) {
			// Component 0 must be an ObjectID or the cast throws. Components after index 1 are not
			// read.
			type = (ObjectID) object.getComponentAt(0);
			any = object.getComponentAt(1);
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();

		sequence.addComponent(type);
		// Both fields must be non-null here and in toString. The constructor that takes the two
		// values does not check them.
		sequence.addComponent(any);
		
		return sequence;
	}
	
	@Override
	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("\ntype: ");
		text.append(type.toString());
		text.append("\nany: ");
		text.append(any.toString());
		return text.toString();
	}
}
