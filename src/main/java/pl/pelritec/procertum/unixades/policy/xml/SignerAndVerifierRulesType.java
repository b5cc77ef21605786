/*
 * JAXB binding in which only the signer rules are bound; the getter returns null when SignerRules
 * is absent. Both the common rules and each commitment rule reach the signer rules through this
 * class.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Rules for the signer and the verifier. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerAndVerifierRulesType", propOrder = {"signerRules"})
public class SignerAndVerifierRulesType {
	@XmlElement(name = "SignerRules")
	protected SignerRulesType signerRules;

	public SignerRulesType getSignerRules() { return signerRules; }
}
