/*
 * Reads rules out of a parsed ASN.1 signature policy by walking signPolicyInfo to the signature
 * validation policy, then to its common rules. The common rules hold the signer and time-stamp
 * trust conditions and the signer rules. Every lookup re-walks this chain from the held policy, so
 * no derived value is kept between calls. Absent optional branches give null, an empty collection
 * or false. The four revocation getters are the only methods that turn an absent branch into a
 * CodedException naming the missing field.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.pelritec.pki.cms.attr.SignerRules;
import pl.pelritec.pki.cms.signer.SignerRequest;
import pl.pelritec.pki.constraints.CertificateTrustTree;
import pl.pelritec.pki.constraints.CertificateTrustTrees;
import pl.pelritec.pki.revocation.RevocationRequest;
import pl.pelritec.pki.revocation.RevocationRequirement;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.signpolicy.SignatureValidationPolicy;
import pl.pelritec.pki.signpolicy2.SignPolicy;
import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.pki.timestamp.TtsInfo;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * The rules of an ASN.1 (ETSI TR 102 272) signature policy, read through PolicyConfig.
 * A missing mandatory element raises SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD with its name.
 */
public class PolicyRules implements PolicyConfig {

	private final SignPolicyHash policy;

	public PolicyRules(SignPolicyHash policy) {
		this.policy = policy;
	}

	private SignatureValidationPolicy validationPolicy() {
		return policy.getSignPolicyInfo().getSignatureValidationPolicy();
	}

	/**
	 * Null when the policy has no signature validation policy; the has… methods and signerRules
	 * check for this before going further.
	 */
	private SignPolicy commonRules() {
		SignatureValidationPolicy svp = validationPolicy();
		return svp == null ? null : svp.getCommonRules();
	}

	/**
	 * Null unless both the common rules and their signer-and-verifier rules are present.
	 */
	private SignerRules signerRules() {
		SignPolicy rules = commonRules();
		if (rules == null || rules.getSignerAndVerifierRules() == null) {
			return null;
		}
		return rules.getSignerAndVerifierRules().getSignerRules();
	}

	/**
	 * The URL the policy is published at: the configured "pl.pelritec.procertum.etsi.policy.&lt;oid&gt;",
	 * as the verifier downloads it; null when none is configured.
	 */
	@Override
	public String getPolicyURL() {
		// For a policy whose identifier is 1.2.3, the key read is
		// pl.pelritec.procertum.etsi.policy.1.2.3.
		return ConfigManager.getInstance().getProperty("pl.pelritec.procertum.etsi.policy." + getPolicyId());
	}

	@Override
	public String getPolicyId() {
		return policy.getSignPolicyInfo().getSignPolicyIdentifier().getID();
	}

	/**
	 * Picks the end-certificate or the CA requirement from request. A null request (no trust
	 * condition) and a missing requirement both throw, with field as the reported name; for
	 * example, getEndEnuRevReqSigner on a policy without a signing-cert trust condition throws
	 * naming SignerRevReq::endCertRevReq.
	 */
	private static int enuRevReq(RevocationRequest request, boolean endCert, String field) throws CodedException {
		RevocationRequirement req = request == null ? null : (endCert ? request.getEndCertRevReq() : request.getCACerts());
		if (req == null) {
			throw new CodedException(ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, field);
		}
		return req.getEnuRevReqValue();
	}

	private RevocationRequest signerRevReq() {
		// The has… check guards the chained call, so commonRules() is non-null whenever it is
		// dereferenced here; the same holds for the time-stamp variant below.
		return hasSigningCertTrustCondition() ? commonRules().getSigningCertTrustCondition().getSignerRevReq() : null;
	}

	private RevocationRequest ttsRevReq() {
		return hasTimeStampTrustCondition() ? commonRules().getTimestampTrustCondition().getTTSRevReq() : null;
	}

	@Override
	public int getCAEnuRevReqTTS() throws CodedException {
		return enuRevReq(ttsRevReq(), false, "TTSRevReq::caCerts");
	}

	@Override
	public int getEndEnuRevReqTTS() throws CodedException {
		return enuRevReq(ttsRevReq(), true, "TTSRevReq::endCertRevReq");
	}

	@Override
	public int getCAEnuRevReqSigner() throws CodedException {
		return enuRevReq(signerRevReq(), false, "SignerRevReq::caCerts");
	}

	@Override
	public int getEndEnuRevReqSigner() throws CodedException {
		return enuRevReq(signerRevReq(), true, "SignerRevReq::endCertRevReq");
	}

	@Override
	public boolean isSignedPropertyRequired(ObjectID attrID) {
		// The mandated list is rebuilt on every call and matched with ObjectID equals, so an
		// absent signer-rules branch simply yields false.
		return getMandatedSignedAttr().contains(attrID);
	}

	@Override
	public boolean isUnsignedPropertyRequired(ObjectID attrID) {
		return getMandatedUnsignedAttr().contains(attrID);
	}

	/**
	 * Adds each tree's trust-point certificate in order and skips trees without one; a null trees
	 * object or tree list yields an empty list, never null.
	 */
	private static Collection<X509Certificate> trustPoints(CertificateTrustTrees trees) {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		if (trees != null && trees.getCertificateTrustPoints() != null) {
			for (CertificateTrustTree tree : trees.getCertificateTrustPoints()) {
				if (tree.getTrustPoint() != null) {
					result.add(tree.getTrustPoint());
				}
			}
		}
		return result;
	}

	@Override
	public Collection<X509Certificate> getSignerTrustPoints() {
		SignerRequest condition = hasSigningCertTrustCondition() ? commonRules().getSigningCertTrustCondition() : null;
		return trustPoints(condition == null ? null : condition.getSignerTrustTrees());
	}

	@Override
	public Collection<X509Certificate> getTtsTrustPoints() {
		TtsInfo condition = hasTimeStampTrustCondition() ? commonRules().getTimestampTrustCondition() : null;
		return trustPoints(condition == null ? null : condition.getTTSCertifcateTrustTrees());
	}

	@Override
	public byte[] getContent() {
		// Encodes the whole SignPolicyHash, whereas PolicyHashValidator hashes only the DER of
		// signPolicyInfo.
		return DerCoder.encode(policy.toASN1Object());
	}

	@Override
	public DeltaTime getCautionPeriodTTS() {
		// Null when the policy has no time-stamp trust condition.
		return hasTimeStampTrustCondition() ? commonRules().getTimestampTrustCondition().getCautionPeriod() : null;
	}

	@Override
	public Collection<ObjectID> getMandatedSignedAttr() {
		SignerRules rules = signerRules();
		List<ObjectID> result = new ArrayList<ObjectID>();
		// The identifiers are copied into a new list, so callers can change the result without
		// touching the policy.
		if (rules != null && rules.getMandatedSignedAttr() != null) {
			result.addAll(rules.getMandatedSignedAttr().getObjectsIDs());
		}
		return result;
	}

	@Override
	public Collection<ObjectID> getMandatedUnsignedAttr() {
		SignerRules rules = signerRules();
		List<ObjectID> result = new ArrayList<ObjectID>();
		if (rules != null && rules.getMandatedUnsignedAttr() != null) {
			result.addAll(rules.getMandatedUnsignedAttr().getObjectsIDs());
		}
		return result;
	}

	@Override
	public boolean hasSigningCertTrustCondition() {
		// Short-circuiting stops the second commonRules() call from dereferencing null; each call
		// re-walks the chain.
		return commonRules() != null && commonRules().getSigningCertTrustCondition() != null;
	}

	@Override
	public boolean hasTimeStampTrustCondition() {
		return commonRules() != null && commonRules().getTimestampTrustCondition() != null;
	}

	@Override
	public boolean hasNonEmptyCommitmentRules() {
		SignatureValidationPolicy svp = validationPolicy();
		// False when the commitment rules are absent at any level, as well as when the list is
		// empty.
		return svp != null && svp.getCommitmentRules() != null
				&& svp.getCommitmentRules().getCommitmentRules() != null
				&& !svp.getCommitmentRules().getCommitmentRules().isEmpty();
	}
}
