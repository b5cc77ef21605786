/*
 * JAXB binding of the rules shared by all commitment types: signer rules, signing-certificate
 * trust and time-stamp trust. It uses the same three condition classes as a commitment rule, so
 * code that reads one can read the other. Each getter returns null when its element is absent.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Rules common to all commitment types. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonRulesType", propOrder = {"signerAndVerifierRules", "signingCertTrustCondition", "timeStampTrustCondition"})
public class CommonRulesType {
	@XmlElement(name = "SignerAndVerifierRules")
	protected SignerAndVerifierRulesType signerAndVerifierRules;
	@XmlElement(name = "SigningCertTrustCondition")
	protected SigningCertTrustConditionType signingCertTrustCondition;
	@XmlElement(name = "TimeStampTrustCondition")
	protected TimeStampTrustConditionType timeStampTrustCondition;

	public SignerAndVerifierRulesType getSignerAndVerifierRules() { return signerAndVerifierRules; }
	public SigningCertTrustConditionType getSigningCertTrustCondition() { return signingCertTrustCondition; }
	public TimeStampTrustConditionType getTimeStampTrustCondition() { return timeStampTrustCondition; }
}
