/*
 * JAXB binding of the validation rules: one set common to all commitment types and one list of
 * per-commitment rules. Either may be absent and return null, and then the list's own lazy getter
 * is never reached.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Rules a signature must meet under the policy. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValidationPolicyType", propOrder = {"commonRules", "commitmentRules"})
public class SignatureValidationPolicyType {
	@XmlElement(name = "CommonRules")
	protected CommonRulesType commonRules;
	@XmlElement(name = "CommitmentRules")
	protected CommitmentRulesListType commitmentRules;

	public CommonRulesType getCommonRules() { return commonRules; }
	public CommitmentRulesListType getCommitmentRules() { return commitmentRules; }
}
