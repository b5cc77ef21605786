/*
 * JAXB binding of one commitment rule: the commitment types it selects, and the signer,
 * certificate-trust and time-stamp conditions that apply to them. The typed parts reuse the
 * classes shared with the common rules. Role, algorithm and extension conditions stay untyped
 * objects. Getters return the fields as set, and any absent element leaves its field null.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rules for the commitment types it selects. The conditions the adapter only tests for presence are
 * kept as read (DOM elements).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRuleType", propOrder = {"selCommitmentTypes", "signerAndVerifierRules", "signingCertTrustCondition",
		"timeStampTrustCondition", "roleTrustCondition", "algorithmConstraintSet", "signPolExtension"})
public class CommitmentRuleType {
	// The required flag only affects a generated schema, so a rule without this element still
	// unmarshals with the field null.
	@XmlElement(name = "SelCommitmentTypes", required = true)
	protected SelCommitmentTypes selCommitmentTypes;
	@XmlElement(name = "SignerAndVerifierRules")
	protected SignerAndVerifierRulesType signerAndVerifierRules;
	@XmlElement(name = "SigningCertTrustCondition")
	protected SigningCertTrustConditionType signingCertTrustCondition;
	@XmlElement(name = "TimeStampTrustCondition")
	protected TimeStampTrustConditionType timeStampTrustCondition;
	// Object-typed fields get no typed mapping, so checking for null is the reliable way to tell
	// whether the condition was given.
	@XmlElement(name = "RoleTrustCondition")
	protected Object roleTrustCondition;
	@XmlElement(name = "AlgorithmConstraintSet")
	protected Object algorithmConstraintSet;
	@XmlElement(name = "SignPolExtension")
	protected Object signPolExtension;

	public SelCommitmentTypes getSelCommitmentTypes() { return selCommitmentTypes; }
	public SignerAndVerifierRulesType getSignerAndVerifierRules() { return signerAndVerifierRules; }
	public SigningCertTrustConditionType getSigningCertTrustCondition() { return signingCertTrustCondition; }
	public TimeStampTrustConditionType getTimeStampTrustCondition() { return timeStampTrustCondition; }
	public Object getRoleTrustCondition() { return roleTrustCondition; }
	public Object getAlgorithmConstraintSet() { return algorithmConstraintSet; }
	public Object getSignPolExtension() { return signPolExtension; }

	/** The commitment types a rule applies to; an Empty element means "no commitment type indicated". */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SelCommitmentTypes {
		/**
		 * Non-null only when an Empty child was present; its content is not bound.
		 */
		@XmlElement(name = "Empty")
		protected Object empty;

		public Object getEmpty() { return empty; }
	}
}
