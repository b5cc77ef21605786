/*
 * Holds a mandatory BOOLEAN flag, a CertAttributeSource enumeration and up to three optional parts
 * under context tags 0 to 2: trust trees, a revocation request and attribute constraints. decode
 * reads the first two components by position and then dispatches the rest on their tags.
 * toASN1Object writes the flag and the enumeration first and then the non-null optional parts in
 * tag order with explicit tagging. That fixed order is exactly what decode's positional reading
 * depends on.
 */
package pl.pelritec.pki.attrconstraint;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.asn1.Asn1Structure;

/**
 * attributeMandated BOOL,
 * howCertAttribute ClaimedOrCertifiedAttribute,
 * attrCertificateTrustTrees [0] CertificateTrustTrees OPT,
 * attrRevReq [1] RevocationRequest OPT,
 * attributeConstraints [2] AttributeConstraints OPT
 * 
 * === ASN ===
 * AttributeCertificateRules ::= SEQUENCE {
 * attributeMandated BOOLEAN,
 * howCertAttribute ClaimedOrCertifiedAttribute,
 * attrCertificateTrustTrees [0] CertificateTrustTrees OPTIONAL,
 * attrRevReq [1] RevocationRequest OPTIONAL,
 * attributeConstraints [2] AttributeConstraints OPTIONAL
 * }
 * 
 */
public class AttributeCertificateRules extends Asn1Structure {
	private boolean attributeMandated;
	private CertAttributeSource howCertAttribute; 
	
	private pl.pelritec.pki.constraints.CertificateTrustTrees attrCertificateTrustTrees = null;
	private pl.pelritec.pki.revocation.RevocationRequest attrRevReq = null;
	private AttributeConstraints attributeConstraints = null;
	
	
	/**
	 * howCertAttribute must not be null, because toASN1Object and toString call methods on it
	 * without a check.
	 */
	public AttributeCertificateRules(boolean attributeMandated, CertAttributeSource howCertAttribute){
		this.attributeMandated = attributeMandated;
		this.howCertAttribute = howCertAttribute;
	}
	
	public AttributeCertificateRules(ASN1Object object){
		decode(object);
	}
	
	
	/**
	 * Return attributeMandated. 
	 */
	public boolean getAttributeMandated() {
		return attributeMandated;
	}
	
	/**
	 * Returns howCertattribute. 
	 */
	public CertAttributeSource getHowCertattribute() {
		return howCertAttribute;
	}
	
	/**
	 * Return attrCertificateTrustTrees, may be null. 
	 */
	public pl.pelritec.pki.constraints.CertificateTrustTrees getAttrCertificateTrustTrees() {
		return attrCertificateTrustTrees;
	}
	
	/**
	 * Return attrRevReq, may be null. 
	 */
	public pl.pelritec.pki.revocation.RevocationRequest getAttrRevReq() {
		return attrRevReq;
	}
	
	/**
	 * Return attributeConstraints, may be null. 
	 */
	public AttributeConstraints getAttributeConstraints() {
		return attributeConstraints;
	}
	
	/**
	 * Setter.
	 */
	public void setAttrCertificateTrustTrees(pl.pelritec.pki.constraints.CertificateTrustTrees trees){
		this.attrCertificateTrustTrees = trees;
	}
	
	/**
	 * Setter.
	 */
	public void setAttrRevReq(pl.pelritec.pki.revocation.RevocationRequest revReq){
		this.attrRevReq = revReq;
	}
	
	/**
	 * Setter.
	 */
	public void setAttributeConstraints(AttributeConstraints constraints){
		this.attributeConstraints = constraints;
	}
	
	@Override
	public void decode(ASN1Object object) {
		int size = object.countComponents();
		
		// Component 0 must be a BOOLEAN and component 1 an ENUMERATED, the latter decoded by
		// CertAttributeSource; any other type throws ClassCastException.
		attributeMandated = ((Boolean) ((BOOLEAN) object.getComponentAt(0)).getValue()).booleanValue();
		howCertAttribute = new CertAttributeSource(object.getComponentAt(1));
		
		if (size>2){
			CON_SPEC constSpec = null; 
			// Every component from index 2 on must be a CON_SPEC, or the cast throws. Unknown tags
			// are ignored, and a repeated tag overwrites the earlier value.
			for (int idx=2; idx<size; idx++){
				constSpec = (CON_SPEC) object.getComponentAt(idx);
				
				if (constSpec.getAsnType().getTag() == 0){
					// The inner object carried by the explicit tag is passed to the part's own
					// decoding constructor.
					attrCertificateTrustTrees = new pl.pelritec.pki.constraints.CertificateTrustTrees((ASN1Object) constSpec.getValue());
				}else if (constSpec.getAsnType().getTag() == 1){
					attrRevReq = new pl.pelritec.pki.revocation.RevocationRequest((ASN1Object) constSpec.getValue());
				}else if (constSpec.getAsnType().getTag() == 2){
					attributeConstraints = new AttributeConstraints((ASN1Object) constSpec.getValue());
				}
			}
		}
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE sequence = new SEQUENCE();
		
		// This position must come first, because decode reads index 0 as the flag and index 1 as
		// the enumeration.
		sequence.addComponent(new BOOLEAN(attributeMandated));
		sequence.addComponent(howCertAttribute.toASN1Object());
		
		if (attrCertificateTrustTrees != null){
			sequence.addComponent(new CON_SPEC(0, attrCertificateTrustTrees.toASN1Object(), false));
		}
		if (attrRevReq != null){
			sequence.addComponent(new CON_SPEC(1, attrRevReq.toASN1Object(), false));
		}
		if (attributeConstraints != null){
			sequence.addComponent(new CON_SPEC(2, attributeConstraints.toASN1Object(), false));
		}

		return sequence;
		
	}

	@Override
	public String toString() {
		// Absent optional parts print as null, so all labels always appear.
		StringBuffer text = new StringBuffer();
		text.append("\nattributeMandated: ");
		text.append(attributeMandated);
		text.append("\nhowCertAttribute: ");
		text.append(howCertAttribute.toString());
		text.append("\nattrCertificateTrustTrees: ");
		if (attrCertificateTrustTrees != null)
			text.append(attrCertificateTrustTrees.toString());
		else
			text.append("null");
		text.append("\tattrRevReq: ");
		if (attrRevReq != null)
			text.append(attrRevReq.toString());
		else
			text.append("null");
		text.append("\tattributeConstraints: ");
		if (attributeConstraints != null)
			text.append(attributeConstraints.toString());
		else
			text.append("null");	
		return text.toString();
	}
}
