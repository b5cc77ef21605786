package pl.pelritec.procertum.util.policy;

import pl.pelritec.pki.signpolicy.SignPolicyHash;

/**
 * An ASN.1 signature policy seen as a PolicyConfig (the time-stamp verifiers' name for PolicyRules).
 */
public class SignPolicyWrapper extends PolicyRules {

	public SignPolicyWrapper(SignPolicyHash policy) {
		super(policy);
	}
}
