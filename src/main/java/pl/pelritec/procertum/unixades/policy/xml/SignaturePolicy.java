/*
 * Root of the JAXB-bound policy tree: the unmarshaller builds this object, and each rule is
 * reached from it through SignPolicyInfo, then the validation policy, then its common and
 * commitment rules. Unlike the nested classes it has setters, so a policy can also be built in
 * code and marshalled, with propOrder fixing the element order.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Root element of an XML signature policy. */
@XmlRootElement(name = "SignaturePolicy")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"signPolicyDigestAlg", "transforms", "signPolicyDigest", "signPolicyInfo"})
public class SignaturePolicy {
	/** Algorithm URI of the digest over the policy. */
	@XmlElement(name = "SignPolicyDigestAlg")
	protected String signPolicyDigestAlg;
	/** Transforms applied before digesting (kept as read). */
	@XmlElement(name = "Transforms")
	protected Object transforms;
	// Base64 text decoded into bytes; the getter and setter share the array without copying it.
	@XmlElement(name = "SignPolicyDigest")
	protected byte[] signPolicyDigest;
	// The required flag only affects a generated schema, so a document without this element still
	// unmarshals with the field null.
	@XmlElement(name = "SignPolicyInfo", required = true)
	protected SignPolicyInfoType signPolicyInfo;

	public String getSignPolicyDigestAlg() { return signPolicyDigestAlg; }
	public void setSignPolicyDigestAlg(String value) { signPolicyDigestAlg = value; }
	public Object getTransforms() { return transforms; }
	public void setTransforms(Object value) { transforms = value; }
	public byte[] getSignPolicyDigest() { return signPolicyDigest; }
	public void setSignPolicyDigest(byte[] value) { signPolicyDigest = value; }
	public SignPolicyInfoType getSignPolicyInfo() { return signPolicyInfo; }
	public void setSignPolicyInfo(SignPolicyInfoType value) { signPolicyInfo = value; }
}
