package pl.pelritec.procertum.util.policy;

import pl.pelritec.pki.signpolicy.SignPolicyHash;

/**
 * An ASN.1 signature policy seen as a PolicyConfig (the caution-period check's name for PolicyRules).
 */
public class SignaturePolicyReader extends PolicyRules {

	public SignaturePolicyReader(SignPolicyHash policy) {
		super(policy);
	}
}
