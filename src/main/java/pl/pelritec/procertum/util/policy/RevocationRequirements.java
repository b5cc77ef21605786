package pl.pelritec.procertum.util.policy;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.verification.RevocationCheckMode;

/**
 * The revocation checks a policy asks for (its EnuRevReq values). Qualified and non-qualified
 * verification read them the same way: the two modes differ by the policy they load, so the flag the
 * callers pass (qualified, test mode) does not change the requirement.
 */
public final class RevocationRequirements {

	private RevocationRequirements() {
	}

	public static String getPolicyURL(SignPolicyHash policy) {
		return new PolicyRules(policy).getPolicyURL();
	}

	/** EnuRevReq: clrCheck(0), ocspCheck(1), bothCheck(2), eitherCheck(3), noCheck(4), other(5). */
	private static RevocationCheckMode mode(int enuRevReq) throws CodedException {
		if (enuRevReq < 0 || enuRevReq >= RevocationCheckMode.values().length) {
			throw new CodedException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "EnuRevReq=" + enuRevReq);
		}
		return RevocationCheckMode.values()[enuRevReq];
	}

	public static RevocationCheckMode getApplicableEndEnuRevReqSigner(PolicyConfig policy, boolean apply) throws CodedException {
		return mode(policy.getEndEnuRevReqSigner());
	}

	public static RevocationCheckMode getApplicableCAEnuRevReqSigner(PolicyConfig policy, boolean apply) throws CodedException {
		return mode(policy.getCAEnuRevReqSigner());
	}

	public static RevocationCheckMode getApplicableEndEnuRevReqTTS(PolicyConfig policy, boolean apply) throws CodedException {
		return mode(policy.getEndEnuRevReqTTS());
	}

	public static RevocationCheckMode getApplicableCAEnuRevReqTTS(PolicyConfig policy, boolean apply) throws CodedException {
		return mode(policy.getCAEnuRevReqTTS());
	}
}
