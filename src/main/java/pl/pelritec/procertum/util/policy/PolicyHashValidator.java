package pl.pelritec.procertum.util.policy;

import iaik.asn1.DerCoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.signing.SignatureException2;

/**
 * Checks that a (downloaded) signature policy is the one a signature names: the hash of the DER
 * encoding of its signPolicyInfo, under the policy's own hash algorithm, must equal the given hash.
 */
public final class PolicyHashValidator {

	private PolicyHashValidator() {
	}

	public static void validateSignaturePolicyHash(SignPolicyHash policy, byte[] expectedHash)
			throws SignatureException2, NoSuchAlgorithmException {
		byte[] info = DerCoder.encode(policy.getSignPolicyInfo().toASN1Object());
		byte[] actual = policy.getSignPolicyHashAlg().getMessageDigestInstance().digest(info);
		if (expectedHash == null || !MessageDigest.isEqual(actual, expectedHash)) {
			throw new SignatureException2(ErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT,
					policy.getSignPolicyInfo().getSignPolicyIdentifier().getID());
		}
	}
}
