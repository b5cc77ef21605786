/*
 * JAXB binding that pairs the policy's identifier with its validation rules, in that document
 * order. Both are optional and return null when absent. The identifier text sits two levels down,
 * in ObjectIdentifierType and then IdentifierType.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Identity and rules of the policy. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignPolicyInfoType", propOrder = {"signPolicyIdentifier", "signatureValidationPolicy"})
public class SignPolicyInfoType {
	@XmlElement(name = "SignPolicyIdentifier")
	protected ObjectIdentifierType signPolicyIdentifier;
	@XmlElement(name = "SignatureValidationPolicy")
	protected SignatureValidationPolicyType signatureValidationPolicy;

	public ObjectIdentifierType getSignPolicyIdentifier() { return signPolicyIdentifier; }
	public SignatureValidationPolicyType getSignatureValidationPolicy() { return signatureValidationPolicy; }
}
